package com.garralin.vtile.dataschema.datasource.manager;

import com.garralin.vtile.dataschema.datasource.DataSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of pools keyed by pool id "url@user/password". Loading this class starts the
 * collector.
 */
public class DataSourceManager {
	// 缓存对象
	protected static Map<String, DataSource> dsMap = new ConcurrentHashMap<String, DataSource>();

	// 缓存过期时长
	public static long EXPIRED_TIMEOUT=900000L;




	static{
		init();
	}

	public static void init(){
		 // Each call starts another collector thread.
		 DataSourceCollector.start();
	}

	public static DataSource getPool(String key) {
		return dsMap.get(key);
	}

	/**
	 * 获取连接
	 *
	 * @param poolId
	 * @return Connection
	 */
	public static synchronized Connection getConnection(String poolId) throws Exception{
		// poolId must have the form url@user/password; any other form is rejected.
		if (has(poolId)) {
			return getPool(poolId).getConnection();
		}
		String[] paras = parsePoolId(poolId);
		if (paras == null) {
			throw new IllegalArgumentException("invalid pool id");
		}
		DataSource pool = DataSourceFactory.create(paras[0], paras[1], paras[2]);
		putCache(poolId, pool);
		return pool.getConnection();
	}

    /**
     * 方法描述: 从连接池中获取连接
     * @params [url, user, password]
     */
    public static synchronized Connection getConnection(String url, String user, String password) throws Exception{
        String poolId = getPoolId(url, user, password);
        if (has(poolId)) {
            //已经创建连接池
            Connection conn = null;
            try {
                // A cached pool that fails to give a connection is closed and dropped, so the next
                // call builds a new one. The error is still rethrown.
                conn = getPool(poolId).getConnection();
                return conn;
            } catch (Exception e) {
                //关闭旧连接池
                getPool(poolId).close();
                clearOnly(poolId);
                throw e;
            }
        } else {
            //创建新的连接池
            try {
                DataSource pool = DataSourceFactory.create(url, user, password);
                Connection conn = null;
                try {
                    // A new pool is cached only after its first connection succeeds; a failing
                    // pool is closed and never cached.
                    conn = pool.getConnection();
                } catch (Exception e) {
                    pool.close();
                    throw e;
                }
                putCache(poolId, pool);
                return conn;
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * 方法描述: 根据url和user、password三个参数组成连接池id
     * @params [url, user, password]
     */
    private static String getPoolId(String url, String user, String password) {
        return url + "@" + user + "/" + password;
    }

    //根据连接池id解析出db的连接参数
    private static String[] parsePoolId(String poolId) {
        if (poolId == null || "".equals(poolId)) {
           return null;
        }

        // "a@u/p" gives [a, u, p]. The url ends at the last "@", the user at the first "/"
        // after it; an empty password, as in "a@u/", gives "".
        int at = poolId.lastIndexOf('@');
        if (at < 0) {
            return null;
        }

        String[] result = new String[3];
        result[0] = poolId.substring(0, at);
        int slash = poolId.indexOf('/', at + 1);
        if (slash < 0) {
            return null;
        }

        result[1] = poolId.substring(at + 1, slash);
        result[2] = poolId.substring(slash + 1);
        return result;
    }

	public static boolean has(String key) {
		return dsMap.containsKey(key);
	}


	/**
	 *
	 * @description 删除缓存中的全部信息
	 * @return void
	 * @Param []
	 */
	public static void clearAll() {
		// Each pool is closed as its entry is dropped.
		Iterator<DataSource> it = dsMap.values().iterator();
		while (it.hasNext()) {
			DataSource ds = it.next();
			it.remove();
			try {
				ds.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 *
	 * @description 删除特定类型的缓存信息
	 * @return void
	 * @Param [type]
	 */
	public static synchronized void clearAll(String type) {
		Iterator iterator = dsMap.entrySet().iterator();
		ArrayList<String> arr=new ArrayList<String>();
		try {
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				// Keys are matched here by prefix, while getCacheSize(type) and
				// getCacheListkey(type) match any substring.
				if (key.startsWith(type)) {
					arr.add(key);
				}
			}
			for (int k=0;k<arr.size();k++){
				clearOnly(arr.get(k));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 *
	 * @description 移除单个元素
	 * @return void
	 * @Param [key]
	 */
	public static synchronized void clearOnly(String key) {
		dsMap.remove(key);
	}

	/**
	 *
	 * @description 添加元素
	 * @return void
	 * @Param [key, obj]
	 */
	public static synchronized void putCache(String key, DataSource obj) {
		dsMap.put(key, obj);
	}

	/**
	 *
	 * @description 获取缓存元素
	 * @return DataSource
	 * @Param [key]
	 */
	public static DataSource getCacheInfo(String key) {
		if (has(key)) {
			DataSource poor = getPool(key);
			// An expired pool is flagged but still returned.
			if (cacheExpired(poor)) {
				poor.setExpired(true);
			}
			return poor;
		} else {
			return null;
		}
	}
	/**
	 *
	 * @description 添加元素
	 * @return void
	 * @Param [key, obj]
	 */
	public static void putCacheInfo(String key, DataSource obj){
		dsMap.put(key, obj);
	}
	/**
	 *
	 * @description 判断缓存是否过期
	 * @return boolean
	 * @Param [poor]
	 */
	public static boolean cacheExpired(DataSource poor) {
		if (null == poor) {
			return false;
		}
		long nowDt = System.currentTimeMillis();
		// 缓存时间+有效时间 小于等于 当前时间则为过期
		long cacheDt = poor.getUpdateTime() + EXPIRED_TIMEOUT;
		// Expired once now reaches update time + 900000 ms. A non-positive sum is never treated as
		// expired.
		if (cacheDt > 0 && cacheDt <= nowDt) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @description 获取缓存size
	 * @return int
	 * @Param []
	 */
	public static int getCacheSize(){
		return dsMap.size();
	}
	/**
	 *
	 * @description 获取缓存中指定类型的信息
	 * @return int
	 * @Param [type]
	 */
	public static int getCacheSize(String type){
		int count=0;
		Iterator iterator = dsMap.entrySet().iterator();

		try {
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				if(key.indexOf(type)!=-1){
					count++;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 *
	 * @description 获取缓存key的全部信息
	 * @return java.util.ArrayList
	 * @Param []
	 */
	public static ArrayList getCacheAllkey() {

		ArrayList keys = new ArrayList();

		try {
			Iterator iterator = dsMap.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				keys.add((String) entry.getKey());
			}

			return keys;
		} catch (Exception e) {
			return keys;
		} catch (Throwable e) {
			return keys;
		}
	}
	/**
	 *
	 * @description 获取指定类型的缓存key信息
	 * @return java.util.ArrayList
	 * @Param [type]
	 */
	public static ArrayList getCacheListkey(String type) {
		ArrayList keys = new ArrayList();
		try {

			Iterator iterator = dsMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key=(String) entry.getKey();
				if(key.indexOf(type)!=-1){
					keys.add(key);
				}
			}
			return keys;
		} catch (Exception e) {
			return keys;
		} catch (Throwable e) {
			return keys;
		}
	}

}
