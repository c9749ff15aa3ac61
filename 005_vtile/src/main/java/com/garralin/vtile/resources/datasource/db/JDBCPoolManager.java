/*
 * Process-wide singleton that creates and caches one JDBC connection pool per database type, URL,
 * user, password and pool parameter set. getPool looks up the parameters by the source's poolName
 * and builds a cache key. On first use it finds an available pool class, fills a config map and
 * sets the pool's fields by reflection. remove closes and evicts a connection's pools across every
 * parameter set, and inValid tests credentials with a one-off DriverManager connection. The
 * synchronized instance methods and the metrics snapshot lock the same INSTANCE monitor, so cache
 * access through them is serialized.
 */
package com.garralin.vtile.resources.datasource.db;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceStatLogger;
import com.alibaba.druid.pool.DruidDataSourceStatLoggerAdapter;
import com.alibaba.druid.pool.DruidDataSourceStatValue;
import com.garralin.vtile.commons.reflect.Bean;
import com.garralin.vtile.commons.reflect.Function;
import com.garralin.vtile.commons.util.MD5;
import com.garralin.vtile.diagnose.GlobalMetrics;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.exception.CommonException;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.dialect.IDialect;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCPoolManager {

    protected static Logger log = LoggerFactory.getLogger(JDBCPoolManager.class);

    protected static JDBCPoolManager INSTANCE = new JDBCPoolManager();
    /**
     * Keyed by getPoolAliasName. It holds live pools until remove closes them.
     */
    protected static HashMap<String, DataSource> POOL_CACHE = new HashMap<>();

    /** 测试数据库连接超时时长 单位秒*/
    static final Integer TEST_CONNECT_TIMEOUT = 5;

    /**
     * 连接池参数
     */
    protected static HashMap<String,DBPoolParameter> POOL_PARAMETER_MAP = new HashMap<>();

    public static JDBCPoolManager getInstance(){
        return INSTANCE;
    }

    static {
        POOL_PARAMETER_MAP.put("default_pool", DBPoolParameter.DEFAULT);
    }

    /**
     * 根据数据源信息获取连接池，如果连接池不存在，则创建连接池并缓存
     * @param dataSource
     * @return
     */
    public DataSource getPool(DbDataSource dataSource){
        String poolName = dataSource.poolName;
        DBPoolParameter parameter = POOL_PARAMETER_MAP.get(poolName);
        if(parameter==null)
            throw new RuntimeException("没有名为 "+poolName+" 的数据库池参数");

        // Passes the decoded password, which the pool config needs for login and the cache key
        // hashes.
        return getDataSource(dataSource.getDataSourceType(),dataSource.getUrl(), dataSource.getUser(), dataSource.password(), parameter);

    }
    /**
     * Checks the cache under the lock, so concurrent first calls create only one pool per key.
     */
    private synchronized DataSource getDataSource(Constants.DATA_SOURCE_TYPE type,String url,String user,String password,DBPoolParameter parameter){
        String key = getPoolAliasName(type,url, user, password,parameter);
        DataSource pool = POOL_CACHE.get(key);
        if(pool!=null)
            return pool;
        synchronized(this){
            pool = POOL_CACHE.get(key);
            if(pool!=null)
                return pool;
            pool = createDataSource(type,url, user, password,parameter);
            POOL_CACHE.put(key,pool);
            return pool;
        }
    }

    public synchronized void remove(Constants.DATA_SOURCE_TYPE type,String url,String user,String password){
        // The pool name used at creation is not known here, so a key is built for every registered
        // pool parameter.
        for (DBPoolParameter parameter : POOL_PARAMETER_MAP.values()) {
            String key = getPoolAliasName(type,url, user, password,parameter);
            DataSource pool = POOL_CACHE.get(key);
            if(pool!=null){
                // The pool is closed reflectively before eviction, so callers that still hold it
                // get a closed pool.
                destoryPool(pool);
                POOL_CACHE.remove(key);
            }
        }
    }

    private void destoryPool(DataSource pool){
        try {
            Function.invokeMethod(pool, "close");
        } catch (CommonException e) {
            log.error(e.getMessage(),e);
        }
    }

    private synchronized DataSource createDataSource(Constants.DATA_SOURCE_TYPE type,String url, String user, String password,DBPoolParameter parameter){
        // Starts from Bean.getObjectValue of the parameter set, then adds the driver, the
        // dialect-built URL and the credentials. These map keys must match field names on the pool
        // class, because setPoolProperties assigns them by name.
        Map<String, Object> dataSourceConfig = Bean.getObjectValue(parameter);

        ISQLDialect dialect = (ISQLDialect) IDialect.getByType(type);
        url = dialect.createConnectUrl(url);
        String driver = dialect.getJDBCDriver();
        dataSourceConfig.put("driverClassName", driver);
        dataSourceConfig.put("url", url);
        dataSourceConfig.put("username", user);
        dataSourceConfig.put("password", password);//这里统一使用解密后的密码
        /**
         * 自动查找可用的连接池
         */
        String className = findPoolClass();

        log.info(Log4jUtil.MARKER_DIAG, "创建{}连接池，数据库类型：{}，最大连接数：{}", className, type.name(), parameter.getMaxActive());

        return initDataSource(className,dataSourceConfig);
    }

    /**
     * 寻找可用的连接池对象
     * @return
     */
    private String findPoolClass() {
        String className = null;
        try {
            // Tries druid, then proxool, then c3p0. Enum valueOf throws for an unknown constant,
            // and so does an exception from getClassName, which moves the search to the next
            // candidate. If all three fail, the method returns null.
            className = JDBCPoolEnum.valueOf("druid").getClassName();
        } catch (Exception e) {
            log.info("druid连接池未找到");
            try {
                className = JDBCPoolEnum.valueOf("proxool").getClassName();
            } catch (Exception e1) {
                log.info("proxool连接池未找到");
                try {
                    className = JDBCPoolEnum.valueOf("c3p0").getClassName();
                } catch (Exception e2) {
                    log.info("c3p0连接池未找到");
                    log.info("没有找到任何jdbc连接池，需要导入druid，proxool，c3p0任意一种jar包");
                    return className;
                }
            }
        }

        return className;
    }

    public void inValid(Constants.DATA_SOURCE_TYPE type,String url, String user, String password) throws Exception{

        ISQLDialect dialect = (ISQLDialect) IDialect.getByType(type);
        String fullClassName = dialect.getJDBCDriver();
        Connection c = null;
        try {
            Class.forName(fullClassName);
            url = dialect.createConnectUrl(url);

            /**
             *  如果登录超时，则会抛出异常
             */
            DriverManager.setLoginTimeout(TEST_CONNECT_TIMEOUT);
            c = DriverManager.getConnection(url, user, password);
        } catch (Exception e) {
            throw e;
        } finally {
            // Always closes the test connection, whether it succeeded or not; only the outcome
            // matters.
            if(c!=null)
                c.close();
        }
    }

    /**
     * 初始化数据连接池
     * @param fullPoolClassName
     * @param dataSourceConfig
     * @return
     */
    private DataSource initDataSource(String fullPoolClassName, Map<String, Object> dataSourceConfig) {
        try {
            Class<?> poolClass = Class.forName(fullPoolClassName);
            // Any failure here, including a null class name from findPoolClass, is caught below
            // and logged, and the method returns null.
            DataSource pool = (DataSource) poolClass.newInstance();
            setPoolProperties(pool, dataSourceConfig);
            // The counter is incremented for every pool class, not only Druid.
            GlobalMetrics.Current.getnDruidPoolCreated().incrementAndGet();

            if(pool instanceof DruidDataSource){
                //诊断开启时启用统计过滤器
              if(Log4jUtil.isDiagnoseEnable()) {
                  ((DruidDataSource) pool).setFilters("stat");
              }
            }
            return pool;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    private void setPoolProperties(Object pool, Map<String, Object> jdbcCfg) {
        Bean.setObjectValueByFieldName(pool,jdbcCfg);
    }

    private String getPoolAliasName(Constants.DATA_SOURCE_TYPE type,String url, String user, String password,DBPoolParameter parameter) {

        if(parameter==null)
            parameter = DBPoolParameter.DEFAULT;

        String alias = url.replace("\\", "").replace("/","").replace("_", "");
        StringBuilder beanName = new StringBuilder();
        beanName.append(type).append("||");
        if (alias != null && !alias.isEmpty())
            beanName.append(alias).append("||");
        beanName.append(user).append("||").append(MD5.getMD5String(password));
        beanName.append("||").append(parameter.getName());
        beanName.append("_pool");

        return beanName.toString();

    }

    public static HashMap<String, DBPoolParameter> getPoolParameterMap() {
        return POOL_PARAMETER_MAP;
    }

    public static void setPoolParameterMap(HashMap<String, DBPoolParameter> poolParameterMap) {
        POOL_PARAMETER_MAP = poolParameterMap;
    }

    public static Map<String, Object> getDruidpoolMetrics(){

        Map<String, Object> metrics = new LinkedHashMap<>();
        // Locks INSTANCE, the same monitor as the synchronized methods, so the cache cannot change
        // while it is being iterated.
        synchronized (INSTANCE) {
        metrics.put("poolCount", POOL_CACHE.size());

        POOL_CACHE.forEach((url,ds)->{
            // Non-Druid pools are reported with an empty map under their cache key.
            Map map = new LinkedHashMap();

            if(ds instanceof   DruidDataSource) {
                DruidDataSource dds=(DruidDataSource)ds;
                map.put("poolingCount", dds.getPoolingCount());
                map.put("activeCount", dds.getActiveCount());
                map.put("createCount", dds.getCreateCount());
                map.put("acquireCount", dds.getConnectCount());
                map.put("returnCount", dds.getCloseCount());
                map.put("minIdle",((DruidDataSource) ds).getMinIdle());
                map.put("maxActive", ((DruidDataSource) ds).getMaxActive());
                map.put("errorCount", ((DruidDataSource) ds).getErrorCount());
                map.put("runningSql",dds.getDataSourceStat().getRuningSqlList());
                map.put("statementExecuteCount",dds.getDataSourceStat().getStatementStat().getExecuteCount());
                map.put("statementRunningCount",dds.getDataSourceStat().getStatementStat().getRunningCount());
                map.put("statementErrorCount",dds.getDataSourceStat().getStatementStat().getErrorCount());
                map.put("sqlTotalMs",dds.getDataSourceStat().getStatementStat().getMillisTotal());
                long[] times=dds.getTransactionHistogramValues();
                /**
                 * <1    ms
                 * <10   ms
                 * <100  ms
                 * <1     s
                 * <10    s
                 * <100   s
                 * >100   s
                 */
                Map<String, Long> histogramMap = new LinkedHashMap<>();
                // The seven histogram buckets are read by index 0 to 6 in the order listed above.
                histogramMap.put("<1   ms",times[0]);
                histogramMap.put("<10  ms",times[1]);
                histogramMap.put("<100 ms",times[2]);
                histogramMap.put("<1    s",times[3]);
                histogramMap.put("<10   s",times[4]);
                histogramMap.put("<100  s",times[5]);
                histogramMap.put(">100  s",times[6]);

                map.put("transactionHistogram",histogramMap);
            }

            metrics.put(url, map);
        });
        }
        return metrics;

    }



    /**
     * Prints only the active and pooling counts to standard output each time Druid hands it a stat
     * snapshot.
     */
    public static class MyDruidStatLogger extends DruidDataSourceStatLoggerAdapter implements DruidDataSourceStatLogger {
        public void log(DruidDataSourceStatValue statValue) {
            System.out.println("Active Connections: " + statValue.getActiveCount());
            System.out.println("Pooling Connections: " + statValue.getPoolingCount());
            // 可以记录更多的指标...
        }

    }

}
