/*
 * Holds what one SQL statement needs: the dialect, the database source, the SQL text, input and
 * return types, and a transformer. execute runs a callback on a prepared statement and then closes
 * the statement and releases the connection. executeScroll binds values and runs the query, then
 * hands the open statement and connection to a scroll, and closing that scroll releases them.
 * Connections come from the data source bound to the current thread when there is one, or else
 * from the pool. releaseConnection closes only connections that did not come from a thread-bound
 * source.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datasource.db.JDBCPoolManager;
import com.garralin.vtile.resources.datatable.dao.IScroll;
import com.garralin.vtile.resources.dialect.IResourcesDataInput;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.type.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractsJDBCCell<T> {
    protected ISQLDialect dialect;
    protected IJDBCTransformer<T> transformer;
    protected String sql;
    /**
     * Keyed by database column type name; the transformer checks an entry here before the
     * dialect's own lookup for that type name.
     */
    protected Map<String, Type> returnTypeMap = new HashMap<String, Type>();
    /**
     * setInputTypes replaces this list with a copy of the array, and a null array leaves the
     * current list in place.
     */
    protected List<Type> inputTypes = new ArrayList<>();
    protected DbDataSource dbDataSource;
    /**
     * Only handleWarnings reads this flag, and while it is false that method does nothing.
     */
    protected boolean ignoreWarnings = false;
    protected static final Logger logger = LoggerFactory.getLogger(AbstractsJDBCCell.class);

    protected IResourcesDataInput<PreparedStatement, Integer> dataInput;

    public AbstractsJDBCCell(IDataSource dataSource, ISQLDialect dialect, String sql) {
        this.dialect = dialect;
        // Only DbDataSource is accepted. A null data source also fails here, with a
        // NullPointerException raised while the message is built.
        if (!(dataSource instanceof DbDataSource)) {
            throw new RuntimeException("数据源不能支持JDBC操作,type:" + dataSource.getDataSourceType());
        }
        this.dbDataSource = (DbDataSource) dataSource;

        this.dataInput = dialect.getResourcesDataDataInput();
        this.sql = sql;
    }

    public void setInputTypes(Type[] inputTypes) {
        if (inputTypes != null) {
            this.inputTypes = new ArrayList<>(Arrays.asList(inputTypes));
        }
    }

    /**
     * The callback's result is returned, and the finally block always closes the statement and
     * releases the connection.
     */
    protected <RETURN> RETURN execute(
            PreparedStatementCreator psc, PreparedStatementCallback<RETURN> action) throws SQLException {
        assert psc != null;
        assert action != null;

        if (logger.isTraceEnabled()) {
            logger.trace("Executing prepared SQL statement" + (sql != null ? " [" + sql + "]" : ""));
        }
        PreparedStatement ps = null;
        Connection con = null;
        try {
            // A connection failure becomes a SQLException, and nothing is opened yet that would
            // need closing.
            con = getConnection(this.dbDataSource);
        } catch (CannotGetJdbcConnectionException e) {
            throw new SQLException(e);
        }
        try {
            ps = psc.createPreparedStatement(con);

            RETURN result = action.doInPreparedStatement(ps);
            // Warnings are handled before returning, and the finally block still runs afterwards.
            handleWarnings(ps);
            return result;
        } catch (SQLException ex) {
            // Release Connection early
            psc = null;
            // Closing and releasing here and then nulling the references makes the finally block's
            // calls do nothing, so nothing is closed twice.
            closeStatement(ps);
            ps = null;
            releaseConnection(con, this.dbDataSource);
            con = null;
            // The message is the SQL text and the original exception is the cause.
            throw new SQLException(sql, ex);
        } finally {
            closeStatement(ps);
            releaseConnection(con, this.dbDataSource);
        }
    }

    /**
     * Each argument is converted by the Type at the same position and bound at a 1-based index.
     * For args {5, "a"}, the values go to parameters 1 and 2. types must be at least as long as
     * args, because types[i] is read outside the try. Any conversion or binding error becomes a
     * PreparedStatementSetValueException.
     */
    protected void setValues(PreparedStatement ps, Object[] args, Type[] types) throws PreparedStatementSetValueException {
        int index = 1;
        for (int i = 0; i < args.length; i++) {
            Type t = types[i];
            try {
                Object valueInput = t.toType(args[i]);
                this.dialect.getResourcesDataDataInput().input(ps, t, valueInput, index);
                index++;
            } catch (Exception e) {
                throw new PreparedStatementSetValueException(e);
            }
        }
    }

    private static Connection getConnection(DbDataSource dbDataSource) throws CannotGetJdbcConnectionException {
        // A data source bound to the current thread is preferred over the pooled one.
        DataSource dataSource = Transactions.getThreadDataSource(dbDataSource);
        if (dataSource == null) {
            dataSource = JDBCPoolManager.getInstance().getPool(dbDataSource);
        }
        try {
            return dataSource.getConnection();
        } catch (SQLException ex) {
            throw new CannotGetJdbcConnectionException("Failed to obtain JDBC Connection", ex);
        } catch (IllegalStateException ex) {
            // An IllegalStateException from the pool is also wrapped, but only its message is
            // kept, not the exception itself as cause.
            throw new CannotGetJdbcConnectionException("Failed to obtain JDBC Connection: " + ex.getMessage());
        }
    }

    /**
     * A null statement is ignored, and any failure while closing is logged at trace level and
     * swallowed.
     */
    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ex) {
                logger.trace("Could not close JDBC Statement", ex);
            } catch (Throwable ex) {
                // We don't trust the JDBC driver: It might throw RuntimeException or Error.
                logger.trace("Unexpected exception on closing JDBC Statement", ex);
            }
        }
    }

    public static void releaseConnection(Connection con, DbDataSource dbDataSource) {
        if (con == null) {
            return;
        }
        try {
            // The connection is closed only when no data source is bound to the thread; otherwise
            // it is left open.
            DataSource dataSource = Transactions.getThreadDataSource(dbDataSource);
            if (dataSource == null) {
                con.close();
            }
        } catch (SQLException ex) {
            logger.debug("Could not close JDBC Connection", ex);
        } catch (Throwable ex) {
            // We don't trust the JDBC driver: It might throw RuntimeException or Error.
            logger.debug("Unexpected exception on closing JDBC Connection", ex);
        }
    }

    /**
     * On success the returned scroll owns the connection and the statement, so the caller must
     * close the scroll or the connection stays open.
     */
    protected IScroll<T> executeScroll(PreparedStatementCreator psc, Object[] args, Type[] types) throws SQLException {
        assert psc != null;
        Connection con = null;
        try {
            con = getConnection(this.dbDataSource);
        } catch (CannotGetJdbcConnectionException e) {
            throw new SQLException(e);
        }
        PreparedStatement ps = null;
        if (logger.isTraceEnabled()) {
            logger.trace("Executing prepared SQL statement" + (sql != null ? " [" + sql + "]" : ""));
        }
        try {
            try {

                ps = psc.createPreparedStatement(con);

                ResultSet rs = null;
                setValues(ps, args, types);
                rs = ps.executeQuery();
                // statement and connection stay open; they are released when the scroll is closed
                IScroll<T> _scroll = transformer.extractDataScroll(this.dialect, rs, returnTypeMap, new JDBCScrollStatement(this.dbDataSource, con, ps));
                // Runs after the scroll is built, so a failure here also reaches the outer catch,
                // which closes the statement and releases the connection.
                handleWarnings(ps);
                return _scroll;
            } catch (SQLException | PreparedStatementSetValueException ex) {
                // Release Connection early
                psc = null;
                // Same early release as in execute: the nulled references make the outer catch's
                // close and release do nothing.
                closeStatement(ps);
                ps = null;
                releaseConnection(con, this.dbDataSource);
                con = null;
                // A SQLException is rethrown as it is, while a binding failure is wrapped with the
                // SQL text as its message.
                if (ex instanceof SQLException) {
                    throw (SQLException) ex;
                } else {
                    throw new SQLException(sql, ex);
                }
            }
        } catch (Throwable e) {
            // Catches anything else, such as a failure in the transformer, and frees the statement
            // and connection before rethrowing.
            closeStatement(ps);
            releaseConnection(con, this.dbDataSource);
            throw e;
        }

    }
    /**
     * Walks the statement's warning chain and logs each warning only when warnings are ignored and
     * debug logging is on.
     */
    protected void handleWarnings(Statement stmt) throws SQLException {
        if (this.ignoreWarnings) {
            if (logger.isDebugEnabled()) {
                SQLWarning warningToLog = stmt.getWarnings();
                while (warningToLog != null) {
                    logger.debug("SQLWarning ignored: SQL state '" + warningToLog.getSQLState() + "', error code '" +
                            warningToLog.getErrorCode() + "', message [" + warningToLog.getMessage() + "]");
                    warningToLog = warningToLog.getNextWarning();
                }
            }
        }
    }


}
