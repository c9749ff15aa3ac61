/*
 * Holds the process-wide client that wires the tile engine to its PostgreSQL business database,
 * Redis and an optional map-server address, and hands out the manager objects built on top of
 * them. create runs the private constructor once: it applies SSL keystore settings from the
 * environment, starts the CPU check, opens the database pool, initialises Redis, binds the Redis
 * instance to the database address, and then builds every manager through ManagerFactory. Code
 * elsewhere reaches the managers through getInstance, which stays null until that sequence
 * finishes. getPoolMetrics gathers connection-pool and common ForkJoinPool figures for
 * diagnostics.
 */
package com.garralin.vtile.service.client;

import com.garralin.vtile.diagnose.GlobalMetrics;
import com.garralin.vtile.manager.ManagerFactory;
import com.garralin.vtile.manager.cell.ITileDataCellManager;
import com.garralin.vtile.manager.data_service.IDataServiceManager;
import com.garralin.vtile.manager.data_sources.IDataSourcesManager;
import com.garralin.vtile.manager.font.IFontManager;
import com.garralin.vtile.manager.node.INodeManager;
import com.garralin.vtile.manager.style.IStyleManager;
import com.garralin.vtile.manager.task.ITaskManager;
import com.garralin.vtile.manager.texture.ITextureManager;
import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.MongodbDataSourceManager;
import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datasource.db.JDBCPoolManager;
import com.garralin.vtile.service.mapserver.MapServerAccess;
import com.garralin.vtile.tools.AbnormalCheck.CpuCheck;
import com.garralin.vtile.tools.AbnormalCheck.MongoCheck;
import com.garralin.vtile.tools.redis.RedisCache;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端入口类
 */
public class Client {
	private static Logger logger = LoggerFactory.getLogger("Client");
	// 客户端单例
    private static volatile Client client;
    private String pgUrl;
    private String redisUrl;
   
    /**
     * Filled by initPgClient during construction and handed out by getPostgresDB; it is either a
     * Derby pool or a PostgreSQL pool.
     */
    protected DataSource postgresDbPool = null;
    //数据源管理
    protected IDataSourcesManager dataSourcesManager;
    //数据发布管理类
    protected IDataServiceManager dataServiceManager;
    //矢量切片服务管理类
    protected IVectorServiceManager vectorServiceManager;
    //纹理缓存管理类
    protected ITextureManager textureManager;
    //风格管理类
    protected IStyleManager styleManager;
    //字体管理类
    protected IFontManager fontManager;
    //任务管理类
    protected ITaskManager taskManager;
    //任务瓦片数据单元管理类    
    protected ITileDataCellManager tileDataCellManager;
    //协同操作类
    protected INodeManager nodeManager;

    /**
     * Defaults to the processor count, so a 4-core host gives each MapServerAccess a limit of 4.
     */
    private Integer httpMaxTotal=Runtime.getRuntime().availableProcessors();
    

    /**
     * Returns null until create or the private constructor has finished; the debug constructor
     * never assigns the singleton.
     */
    public static Client getInstance() {
        return client;
    }

    /**
     * Double-checked locking: later calls return the existing instance and ignore their arguments,
     * so the first caller's URLs win for the whole process.
     */
    public static Client create(String pgBuziDB,String redisUrl,String mapserverUrl) throws Exception {
        if (client == null) {
            synchronized (Client.class) {
                if (client == null) {
                    client=new Client(pgBuziDB,redisUrl,mapserverUrl);
                }
            }
        }
        return client;
    }
    private Client(String pgBuziDB,String redisUrl,String mapserverUrl) throws Exception{
    	// The business URL is percent-decoded before parsing, so "%40" in a password becomes "@"
    	// and "+" becomes a space.
    	this.pgUrl = URLDecoder.decode(pgBuziDB,"UTF-8");
    	
    	//初始化ssl证书
    	this.redisUrl=redisUrl;
    	String trustStore=System.getenv("trustStore");
		String trustStorePassword=System.getenv("trustStorePassword");
		String keyStore=System.getenv("keyStore");
		String keyStorePassword=System.getenv("keyStorePassword");
		// Each store is applied only when both its path and its password variable are set, and
		// this happens before the database pool and Redis are created.
		if(trustStore!=null&&trustStorePassword!=null){
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
		}
		if(keyStore!=null&&keyStorePassword!=null){
			System.setProperty("javax.net.ssl.keyStore", keyStore);
			System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
		}
		//初始化CPU监测
		CpuCheck.getInst().check();
		//初始化pg业务库
		this.postgresDbPool = this.initPgClient(this.pgUrl);
    	//初始化redis
    	if(StringUtils.isNoneEmpty(redisUrl))
    		RedisCache.init(redisUrl);
    	
    	//检查redis与业务库地址对应关系
    	String address;
    	if(pgUrl.contains("?"))
    		address=StringUtils.substringBetween(pgUrl, "@", "?");
    	else
    		address=StringUtils.substringAfterLast(pgUrl, "@");
    	// With no "@" (or "?" present but no "@") the extraction is blank or null, so the whole
    	// URL acts as the identity.
    	if(StringUtils.isBlank(address))
    		address=pgUrl;
    	
    	// The Redis key records which database this Redis belongs to; a different non-blank stored
    	// address aborts startup, while a blank or missing value lets it continue.
    	String key="clusterId";
    	RedisCache redisCache = new RedisCache();
		if(redisCache.exists(key)) {
			Object value=redisCache.get(key);
			String oldClusterId=String.valueOf(value);
			if(StringUtils.isNotBlank(oldClusterId)&&!oldClusterId.equals(address)) {
				throw new RuntimeException("业务库地址不匹配!请检查postgres和redis地址是否对应");
			}
		}
		// Written on every successful start, so the first client pointed at an empty Redis claims
		// it.
		redisCache.set(key, address);				
    	
		
    	//初始化mapserver服务地址
    	if(StringUtils.isNoneEmpty(mapserverUrl))
    		MapServerAccess.setUrlPrifix(mapserverUrl);
		
		// Managers are built before the singleton is assigned, so getInstance never returns a
		// client whose managers are still null.
		initManager();
		client=this;
    	
    }
    
    /**
     * 初始化业务库
     * @param pgjdbcUrl
     * @return
     * @throws Exception
     */
    private DataSource initPgClient(String pgjdbcUrl) throws Exception {
    	
    	if (StringUtils.isBlank(pgjdbcUrl)) {
			throw new RuntimeException("业务库地址不能为空！");
		}
		if (pgjdbcUrl.startsWith("mongodb://")) {
			throw new RuntimeException("当前版本不再支持mongodb业务库，请设置正确的业务库地址！");
		}
		
		// Derby URLs are passed through unchanged with no credentials and a pool named
		// "derby_pool".
		if(StringUtils.startsWith(pgjdbcUrl, "jdbc:derby")) {//兼容测试模式 使用derby作为数据源
			DbDataSource dbsrc=new DbDataSource("buzzdb", pgjdbcUrl, null, null,Constants.DATA_SOURCE_TYPE.derby);
			dbsrc.setPoolName("derby_pool");
			return JDBCPoolManager.getInstance().getPool(dbsrc);
		}
    	
		int index=pgjdbcUrl.indexOf("://");
		int authStartIndex=index<0?0:index+3;
		
		//认证信息格式: user:password@host:port
		int authEndIndex=pgjdbcUrl.lastIndexOf("@");
		
		// When there is no "@", authEndIndex is -1, so url is the full string and auth, user and
		// password are all null.
		String url=pgjdbcUrl.substring(authEndIndex+1);
		String auth=authEndIndex<0?null:StringUtils.substring(pgjdbcUrl, authStartIndex, authEndIndex);
		String user=StringUtils.substringBefore(auth, ":");
		String password=StringUtils.substringAfter(auth, ":");
		
		DbDataSource dbsrc=new DbDataSource("buzzdb",url, user, password,Constants.DATA_SOURCE_TYPE.postgreSQL);//(String id, String url, String user, String password, DATA_SOURCE_TYPE type)
		//连接postgres数据库
    	DataSource ds= JDBCPoolManager.getInstance().getPool(dbsrc);
    	
    	return ds;
    }
    
    //仅用于DEBUG模式
    public Client(String pgUrl,String redisUrl,String mapserverUrl,boolean isDebug) throws Exception{
    	// Builds only the pool, Redis, the map-server prefix and three managers; it skips the SSL
    	// setup, the CPU check and the Redis address check, and it does not become the singleton.
    	if(!isDebug)
    		throw new Exception("此构造函数只能用于DEBUG模式, isDebug必须为true");
    	//初始化pg业务库
    	this.postgresDbPool = this.initPgClient(pgUrl);
    	if(StringUtils.isNoneEmpty(redisUrl))
    		RedisCache.init(redisUrl);
    	//初始化mapserver服务地址
    	if(StringUtils.isNoneEmpty(mapserverUrl))
    		MapServerAccess.setUrlPrifix(mapserverUrl);    	
    	
    	// The texture, style, font, cell, node and task managers stay null on a client made this
    	// way.
    	ManagerFactory.setLoader(Thread.currentThread().getContextClassLoader());
    	dataSourcesManager = ManagerFactory.getManager(IDataSourcesManager.class, this);
    	dataServiceManager = ManagerFactory.getManager(IDataServiceManager.class, this);
    	vectorServiceManager = ManagerFactory.getManager(IVectorServiceManager.class, this);
    }
    
    /**
     * Sets the factory's class loader before any lookup, then creates each manager with this
     * client as its owner; any failure is logged and rethrown unchecked, so the caller sees the
     * first manager that fails.
     */
    public void initManager() throws Exception{
    	try {
    		ManagerFactory.setLoader(Thread.currentThread().getContextClassLoader());
    		dataSourcesManager = ManagerFactory.getManager(IDataSourcesManager.class, this);
    		dataServiceManager = ManagerFactory.getManager(IDataServiceManager.class, this);
    		vectorServiceManager = ManagerFactory.getManager(IVectorServiceManager.class, this);
    		textureManager = ManagerFactory.getManager(ITextureManager.class, this);
    		styleManager = ManagerFactory.getManager(IStyleManager.class, this);
    		fontManager = ManagerFactory.getManager(IFontManager.class, this);
    		tileDataCellManager = ManagerFactory.getManager(ITileDataCellManager.class, this);
    		nodeManager = ManagerFactory.getManager(INodeManager.class, this);
    		taskManager = ManagerFactory.getManager(ITaskManager.class, this);
    	}
    	catch(Exception ex) {
    		logger.error(ex.getMessage(), ex);
    		throw new RuntimeException(ex);
    	}
    }
    
    /** 
     * 初始化Mongo客户端
     * @param mongodbUrl Mongo服务器URL
     * @return MongoDatabase对象
     */
    public MongoDatabase initMongoClient(String mongodbUrl) {
    	//Mongo连接检查
    	MongoCheck.getInst(mongodbUrl).check();
    	
        MongoClient client;
        try {
            // The connection check runs first, and a failure to obtain a client is rethrown as a
            // RuntimeException carrying only the message.
            client = MongodbDataSourceManager.aquireMongoClient(mongodbUrl);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        // The database opened is the one named in the connection string.
        MongoClientURI mongoClientURL = new MongoClientURI(mongodbUrl);
        return client.getDatabase(mongoClientURL.getDatabase());
    }

    public  IVectorServiceManager getVectorServiceManager() {
        return vectorServiceManager;
    }

    public  IDataSourcesManager getDataSourcesManager() {
        return dataSourcesManager;
    }

    public  IDataServiceManager getDataServiceManager() {
        return dataServiceManager;
    }

    public ITextureManager getTextureManager() {
        return textureManager;
    }

    public IStyleManager getStyleManager() {
        return styleManager;
    }
    
    public IFontManager getFontManager() {
        return fontManager;
    }
    
    public ITaskManager getTaskManager() {
        return taskManager;
    }
    
    public ITileDataCellManager getTileDataCellManager() {
        return tileDataCellManager;
    }
    
    public INodeManager getNodeManager() {
        return nodeManager;
    }
    
    public String getRedisUrl() {
    	return redisUrl;
    }
    
	public DataSource getPostgresDB() {
		return this.postgresDbPool;
	}

    public MapServerAccess getMapServerAccess() {
        // Builds a new MapServerAccess on each call, sized by httpMaxTotal, rather than sharing
        // one instance.
        return  new MapServerAccess(httpMaxTotal,180000);
    }

    /**
     * The LinkedHashMap keeps the report keys in insertion order: Mongo pools, JDBC pools, common
     * thread pool, then global metrics.
     */
    public HashMap<String, Object> getPoolMetrics() {
		try {
			HashMap<String, Object> poolMetrics = new LinkedHashMap<String, Object>();
			poolMetrics.put("mgpools", MongodbDataSourceManager.getMgpoolMetrics());
			poolMetrics.put("dbpools", JDBCPoolManager.getDruidpoolMetrics());
			ForkJoinPool tpool = ForkJoinPool.commonPool();
			Map<String, Integer> poolStat = new HashMap<>();
			poolStat.put("parallelism", tpool.getParallelism());//并行度
			poolStat.put("workersCount", tpool.getPoolSize());
			poolStat.put("runingCount", tpool.getActiveThreadCount());
			// The queued-task and steal counts are longs narrowed to int, so values above
			// Integer.MAX_VALUE wrap.
			poolStat.put("waitingCount", (int) tpool.getQueuedTaskCount());
			poolStat.put("stealCount", (int) tpool.getStealCount());

			poolMetrics.put("commonThreadPool", poolStat);
			
			//全局指标
			poolMetrics.put("globalMetrics", GlobalMetrics.Current);
			
			return poolMetrics;
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			// Any failure while collecting is logged and returns null rather than a partial map.
			return null;
		}
	}
}
