/*
 * Wraps one static, shared JedisPool, so init must run before any call. Each instance method
 * borrows a connection in try-with-resources, which returns it to the pool. No exception reaches
 * the caller: failures are logged and turned into null, false or -1, and a call before init ends
 * the same way. Most key methods pass the key through wrapKey first; publish, subscribe and scan
 * use their arguments as given. subscribeAsync runs the blocking subscribe on its own thread.
 */
package com.garralin.vtile.tools.redis;

import com.garralin.vtile.tools.AbnormalCheck.RedisCheck;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

public class RedisCache {

    private static Logger logger = LoggerFactory.getLogger(RedisCache.class);
    /**
     * Wall-clock limit for one scan call, 60,000 ms; once it is passed, scan returns the keys
     * gathered so far.
     */
    private static long SCAN_TIMEOUT = 60 * 1000;
    /**
     * Shared by all instances and subclasses; init replaces it.
     */
    private static JedisPool _pool = null;

    /**
     * The check runs before the pool is built, so _pool is assigned only after both steps finish
     * without throwing.
     */
    public static void init(String redisUrl){
        //验证是否可以正常使用，不可用时不然启动，快速失败
        RedisCheck.getInst(redisUrl).check();
        JedisPool pool = new JedisPool(redisUrl);

        _pool = pool;
    }

    // subclasses may override to namespace keys
    protected String wrapKey(String key){
        return  key;
    }

    /**
     * A missing key and a failed read both return null, so callers cannot tell them apart.
     */
    public Object get(String key){
        try (Jedis jedis = _pool.getResource()) {
            String realKey = wrapKey(key);
            return jedis.get(realKey);
        } catch (Exception ex){
            logger.error("查询redis失败：" + ex.getMessage(), ex);
            return null;
        }
    }

    public void set(String key, String strval){
        try  (Jedis jedis = _pool.getResource()) {
            String realKey = wrapKey(key);
            jedis.set(realKey, strval);
        } catch (Exception ex){
            logger.error("写入redis失败：" + ex.getMessage(), ex);
        }
    }

    public void publish(String topic, String eventInfo){
        try  (Jedis jedis = _pool.getResource()) {
            jedis.publish(topic, eventInfo);
        } catch (Exception ex){
            logger.error("redis发布消息失败：" + ex.getMessage(), ex);
        }
    }

    /**
     * Blocks the calling thread and holds a pooled connection until the handler unsubscribes or
     * the connection fails.
     */
    public void subscribe(String topic, JedisPubSub handler){
        try {
            try (Jedis jedis = _pool.getResource()) {
                jedis.subscribe(handler, topic);
                logger.info("订阅消息结束");
            }
        } catch (Exception ex){
            logger.error("redis发布消息失败：" + ex.getMessage(), ex);
        }
    }

    public void subscribeAsync(String topic, JedisPubSub handler){
        logger.info("subscribing redis topic: " + topic);
        Thread thd = new Thread(() -> {
            subscribe(topic, handler);
        });
        // As a daemon, the subscriber thread does not keep the JVM alive at shutdown.
        thd.setDaemon(true);
        thd.start();
    }

    public boolean exists(String key){
        try (Jedis jedis = _pool.getResource()) {
            String realKey = wrapKey(key);
            return jedis.exists(realKey);
        } catch (Exception ex){
            logger.error("查询redis失败：" + ex.getMessage(), ex);
            return false;
        }
    }

    public boolean remove(String key){
        try  (Jedis jedis = _pool.getResource()) {
            String realKey = wrapKey(key);
            Long delCount = jedis.del(realKey);
            // del returns the number of keys removed, so this is true only if the key existed.
            return delCount > 0;
        } catch (Exception ex){
            logger.error("redis删除失败：" + ex.getMessage(), ex);
            return false;
        }
    }

    public List<String> scan(String keyWord){
        try (Jedis jedis = _pool.getResource()){
            // The keyword matches as a substring, so "tile" becomes the pattern "*tile*"; a blank
            // keyword applies no MATCH and walks every key. Glob characters in the keyword keep
            // their pattern meaning.
            String pattern = StringUtils.isBlank(keyWord) ? null : "*" + keyWord + "*";
            long startTime = System.currentTimeMillis();
            List<String> allKeys = new ArrayList<>();
            String cursor = "0";
            ScanParams params = new ScanParams();
            if(null != pattern)
                params.match(pattern);
            while(true){
                ScanResult<String> scanResult = jedis.scan(cursor, params);
                cursor = scanResult.getCursor();
                // Redis SCAN can return a key more than once, so allKeys may hold duplicates.
                List reslist = scanResult.getResult();
                if(null != reslist && reslist.size() > 0){
                    allKeys.addAll(reslist);
                }

                long cost = System.currentTimeMillis() - startTime;
                // The time is checked once per batch, so a run can go past the limit by one round
                // trip before it stops.
                if(cost > SCAN_TIMEOUT){
                    logger.error("redis scan 扫描超时");
                    break;
                }
                // Redis returns cursor "0" once the iteration is complete.
                if(cursor.equals("0")){
                    break;
                }
            }

            return allKeys;
        } catch (Exception ex){
            logger.error("redis 查询失败：" + ex.getMessage(), ex);
            return null;
        }
    }

    public boolean listPush(String key, String val){
        try (Jedis jedis = _pool.getResource()){
            String realKey = wrapKey(key);
            long retId = jedis.rpush(realKey, val);
            // rpush returns the list length after the push, so this is true whenever the push
            // succeeds.
            return retId > 0;
        } catch (Exception ex){
            logger.error("redis插入列表失败：" + ex.getMessage(), ex);
            return false;
        }
    }

    public List<String> listDump(String key){
        try (Jedis jedis = _pool.getResource()){
            String realKey = wrapKey(key);
            // MULTI/EXEC makes the read and the delete atomic, so an item pushed by another client
            // cannot land between LRANGE and DEL and be lost. The Response holds data only after
            // exec.
            Transaction tx = jedis.multi();
            Response<List<String>> dataResp = tx.lrange(realKey, 0, -1);
            tx.del(realKey);
            tx.exec();
            List<String> dataList = dataResp.get();
            return dataList;
        } catch (Exception ex){
            logger.error("redis导出列表失败：" + ex.getMessage(), ex);
            return null;
        }
    }

    public long setBatchAdd(String key, List<String> values){
        // A null or empty list returns 0 without borrowing a connection.
        if(null == values || 0 == values.size())
            return 0;
        try (Jedis jedis = _pool.getResource()){
            String realKey = wrapKey(key);
            int total = values.size();
            int batchSize = 1000;
            if(total < batchSize){
                return jedis.sadd(realKey, values.toArray(new String[0]));
            }
            else {
                long totalRet = 0;
                // With 2500 values, the loop sends 0–999, 1000–1999 and 2000–2499 as three SADD
                // calls. The return value sums newly added members, so existing duplicates add 0.
                // On failure it returns -1, but earlier batches stay in the set.
                for(int i=0; i * batchSize < total; i++){
                    List<String> subList = values.subList(i * batchSize, Math.min((i+1) * batchSize, total));
                    totalRet += jedis.sadd(realKey, subList.toArray(new String[0]));
                }

                return totalRet;
            }
        } catch (Exception ex){
            logger.error("redis插入set失败：" + ex.getMessage(), ex);
            return -1;
        }
    }

    public Object setPop(String key){
        try (Jedis jedis = _pool.getResource()){
            String realKey = wrapKey(key);
            // Removes and returns a random member, or null when the set is empty or missing.
            return  jedis.spop(realKey);
        } catch (Exception ex){
            logger.error("查询redis set失败：" + ex.getMessage(), ex);
            return null;
        }
    }

    public long setCount(String key){
        try (Jedis jedis = _pool.getResource()){
            String realKey = wrapKey(key);
            // Returns 0 for a missing key, while -1 marks a failure.
            return  jedis.scard(realKey);
        } catch (Exception ex){
            logger.error("查询redis set失败：" + ex.getMessage(), ex);
            return -1;
        }
    }

    public long incr(String key){
        try (Jedis jedis = _pool.getResource()){
            String realKey = wrapKey(key);
            // A missing key is treated as 0, so the first call returns 1.
            return  jedis.incr(realKey);
        } catch (Exception ex){
            logger.error("incr失败：" + ex.getMessage(), ex);
            return -1;
        }
    }

}
