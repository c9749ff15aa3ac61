/*
 * Describes one JDBC database source by type, URL, user and encoded password, and gets pooled
 * connections by asking JDBCPoolManager for the pool keyed on those values. The password is
 * encoded when the object is built and decoded only when it is handed to the pool manager or
 * compared in equals and hashCode. mark() gives a readable identity that also serves as toString
 * and as the id fallback. poolName picks the pool parameter set, and getDbDataSourcePool makes
 * copies that use another one. The deprecated query methods keep one Connection in dbconn for a
 * single statement.
 */
package com.garralin.vtile.resources.datasource.db;

import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.ADataSource;
import com.garralin.vtile.resources.datasource.AbstractDataSource;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datasource.PasswordCrypo;
import com.garralin.vtile.resources.sql.jdbc.IJDBCGenericDao;
import com.garralin.vtile.resources.sql.jdbc.JDBCGenericDaoImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 连接数据库所需的信息
 *
 * 注意 ！！！请勿打印连接池的toString 包含密码
 *
 */
@ADataSource(name="db" ,types="oracle,postgreSQL,kingbase,highgo,mysql,mysql8.0")
public class DbDataSource extends AbstractDataSource implements IDataSource {

    /**
     * Raw URL as given; the dialect rewrites it into a connect URL only inside JDBCPoolManager.
     */
    protected String url;

    protected String user;

    /**
     * Plain password set only through the deprecated setter; when non-null, password() returns it
     * instead of decoding crypoPassword.
     */
    @Deprecated
    protected String password;

    //加密之后的password
    protected String crypoPassword;


    /**
     * Connection borrowed by the deprecated query methods; they reset it to null once the
     * statement is finished or handed to the caller.
     */
    protected Connection dbconn = null;

    /**
     * 连接池参数的名称，默认名称：default_pool
     */
    protected String poolName = "default_pool";

    /**
     * Leaves every field null except poolName, so mark() and getId() need url, user and
     * dataSourceType set before use.
     */
    DbDataSource(){}

    /**
     * A null password leaves crypoPassword null, so mark() then omits the digest part.
     */
    public DbDataSource(String id,String url, String user, String password, Constants.DATA_SOURCE_TYPE dataSourceType){
        this.id=id;
        this.url = url;
        this.user = user;
        if(password!=null) {
            this.crypoPassword = PasswordCrypo.encode(password);
        }
        this.dataSourceType = dataSourceType;
    }

    public String getCrypoPassword() {
        return crypoPassword;
    }

    public void setCrypoPassword(String crypoPassword) {
        this.crypoPassword = crypoPassword;
    }

    /**
     * Without an id, getId() falls back to mark().
     */
    public DbDataSource(String url, String user, String password, Constants.DATA_SOURCE_TYPE dataSourceType){
        this.url = url;
        this.user = user;
        if(password!=null) {
            this.crypoPassword = PasswordCrypo.encode(password);
        }
        this.dataSourceType = dataSourceType;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getId(){
        return id==null?mark():id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Deprecated
    public void setPassword(String password) {
        this.password = password;
    }

    public String getUser() {
        return user;
    }



    public Connection getDbconn() {
        return dbconn;
    }

    public void setDbconn(Connection dbconn) {
        this.dbconn = dbconn;
    }

    @Deprecated
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return mark();
    }

    /**
     * A digest of the encoded password is part of the mark only when one was given. Two sources that differ
     * only by password therefore get different marks and ids.
     */
    @Override
    public String mark() {
        if(crypoPassword!=null){
            return dataSourceType.name()+ '_'+processURL(url) + '_' +user+"_"+digest(crypoPassword);
        }
        return dataSourceType.name() +'_' + processURL(url) + '_' +user;
    }

    private static String digest(String value){
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every "/" becomes "@", which keeps the mark free of path separators.
     */
    protected String processURL(String url){
        url = url.replaceAll("\\/","@");
        return url;
    }
    /**
     * Decodes on every call, so the plain password is never stored in a field unless the
     * deprecated setter was used.
     */
    protected String password(){
        if(password!=null){
            return password;
        }
        return PasswordCrypo.decode(crypoPassword);
    }


    /**
     * The copy re-encodes the current password, so a plain password from the deprecated setter
     * becomes its crypoPassword. Only poolName differs, so it maps to a separate cached pool.
     */
    public DbDataSource getDbDataSourcePool(String poolName){
        DbDataSource dbDataSource = new DbDataSource(id,url,user,this.password(),dataSourceType);
        dbDataSource.poolName=poolName;
        return dbDataSource;
    }


    @Override
    public DataSource connection() {
        // Sources with the same type, URL, user, password and pool parameter share one cached
        // pool.
        DataSource dataSource = JDBCPoolManager.getInstance().getPool(this);
        return dataSource;
    }

    public synchronized void resetConnection() {
        // Closes the pools for this connection under every registered parameter set, not just this
        // object's poolName; the next connection() call builds a fresh pool.
        JDBCPoolManager.getInstance().remove(dataSourceType,url,user,this.password());
    }

    public synchronized void destory(){
        JDBCPoolManager.getInstance().remove(dataSourceType,url,user,this.password());
    }


    public IJDBCGenericDao genericDao() {
        return new JDBCGenericDaoImpl(this);
    }

    @Deprecated
    public ResultSet getSqlQuery(String sql) {
        Statement statement = null;
        try {
            if(dbconn==null){
                // Borrows a pooled connection. Closing it in the finally block gives it back to
                // the pool.
                dbconn = this.connection().getConnection();
            }
            statement = dbconn.createStatement();// 创建Statement
            ResultSet resultSet = statement.executeQuery(sql);

            if (resultSet.wasNull()) { // 根据结果集中的值是否为nu11，返回bool值
                throw new RuntimeException("获取表集合失败");
            }
            // 结果集由调用方关闭，其Statement和连接随之交给调用方
            statement = null;
            dbconn = null;
            return resultSet;

        } catch (SQLException e) {
            // On SQLException the error is printed and null is returned, so callers must check for
            // null.
            e.printStackTrace();
        } finally {
            if(statement!=null){
                try {
                    statement.close();
                    dbconn.close();
                    dbconn = null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Deprecated
    public Boolean executeSqlCommand(String sql) {
        Statement statement = null;
        try {
            if(dbconn==null){
                dbconn = this.connection().getConnection();
            }
            statement = dbconn.createStatement();// 创建Statement
            // Per JDBC, true means the first result is a ResultSet and false means an update count
            // or no result.
            boolean execute = statement.execute(sql);
            return execute;

        } catch (SQLException e) {
            // Unlike getSqlQuery, failures are rethrown unchecked. The finally block still closes
            // the statement and connection first.
            throw new RuntimeException(e);
        } finally {
            if(statement!=null){
                try {
                    statement.close();
                    dbconn.close();
                    dbconn = null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void testConnection() throws Exception{
        // Opens a direct, unpooled connection and throws if it fails, so no pool is created or
        // changed.
        JDBCPoolManager.getInstance().inValid(dataSourceType, url,user,this.password());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DbDataSource that = (DbDataSource) o;
        // Compares the decoded passwords rather than mark(), so an id or poolName difference does
        // not affect equality.
        return new EqualsBuilder().append(url, that.url).append(user, that.user).append(this.password(), that.password()).append(dataSourceType, that.dataSourceType).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(url).append(user).append(this.password()).append(dataSourceType).toHashCode();
    }


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
