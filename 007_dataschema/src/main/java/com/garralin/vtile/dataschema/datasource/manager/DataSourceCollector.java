/*
 * Runs a background daemon thread that, once a minute, scans the pools cached by DataSourceManager
 * and removes and closes each one whose update time is older than DataSourceManager's expiry
 * timeout. start launches a new thread on every call, and run loops with no exit condition.
 */
package com.garralin.vtile.dataschema.datasource.manager;

import com.garralin.vtile.dataschema.datasource.DataSource;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述: DataSourceCollector
 */
public class DataSourceCollector implements Runnable {

  private Logger logger = LoggerFactory.getLogger(DataSourceCollector.class);

  /**
   * Pause between scans, in milliseconds: 60000 ms is one minute.
   */
  private static long IDLE_TIME = 60000L;

  /**
   * 方法描述: 启动收集线程
   * @params []
   */
  protected static void start() {
    Thread t = new Thread(new DataSourceCollector());
    // Daemon, so this endless loop does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }


  /**
   * 方法描述: 收集线程体， 回收过期的数据库连接
   * @params []
   */
  @Override
  public void run() {
    DataSource pool = null;
    String key = null;
    while (true) {
      Map<String, DataSource> pools = DataSourceManager.dsMap;
      // Copies the keys into a new set, so clearOnly can remove map entries during the scan
      // without touching the set being iterated.
      Set<String> poolsKeys = pools.keySet().stream().map(poolKey -> {
        return poolKey;
      }).collect(Collectors.toSet());
      Iterator<String> it = poolsKeys.iterator();
      while (it.hasNext()) {
        key = it.next();
        pool = DataSourceManager.getPool(key);
        // With EXPIRED_TIMEOUT 900000, a pool last updated at time t is reclaimed on the first
        // scan after t + 900000 ms.
        if (pool.getUpdateTime() + DataSourceManager.EXPIRED_TIMEOUT < System.currentTimeMillis()) {
          //当前连接超时
          logger.warn(pool.getUrl()+"\r\n" +"连接池过期，已经回收！");
          // Removing the pool from the map before closing it means later lookups create a new pool
          // rather than reuse the closed one.
          DataSourceManager.clearOnly(key);
          pool.close();
        }
      }
      try {
        Thread.sleep(IDLE_TIME);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
