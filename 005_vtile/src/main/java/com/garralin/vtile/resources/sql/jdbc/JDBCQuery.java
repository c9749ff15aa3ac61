/*
 * Builds and runs a read-only SQL query over JDBC. Callers set result types, parameters, a
 * transformer and paging through the fluent setters, then call list or scroll. Both first run
 * createLimit, which may rewrite sql through the dialect and append an offset parameter, and then
 * copy parameterList and inputTypes for binding. list reads every row through the transformer
 * inside execute, while scroll passes a statement factory and the bound arguments to
 * executeScroll.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.exception.UException;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datatable.dao.DataAccessException;
import com.garralin.vtile.resources.datatable.dao.IDAO;
import com.garralin.vtile.resources.datatable.dao.IScroll;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.resources.sql.IQuery;
import com.garralin.vtile.type.Type;
import com.garralin.vtile.type.TypeInteger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jdbc查询的生成器
 *
 */
@SuppressWarnings({"unchecked" })
public class JDBCQuery<T> extends AbstractsJDBCCell<T> implements IQuery<T, IJDBCTransformer<T>> {

    Logger logger = LoggerFactory.getLogger(JDBCQuery.class);
    private boolean showGeoQuerySql = true;

    // -1 means no offset, and createLimit treats any negative value as unset.
    protected int firstResult = -1;

    // Only a value above zero makes createLimit add a limit to the SQL.
    protected int maxResults = -1;

    // Arguments in placeholder order; setParameters appends, so repeated calls add up.
    protected List<Object> parameterList = new ArrayList<>();

    // null means list and scroll use IDAO.DEFAULT_FETCH_SIZE.
    protected Integer fetchSize;


    public JDBCQuery(IDataSource dataSource, ISQLDialect dialect, String sql) {
        super(dataSource, dialect, sql);
    }

    @Override
    public JDBCQuery<T> addScalar(Map<String, Type> returnTypeMap) {
        // Replaces the whole map; the single-entry addScalar below writes into whichever map was
        // set here.
        this.returnTypeMap = returnTypeMap;
        return this;
    }

    @Override
    public JDBCQuery<T> addScalar(String key, Type type) {
        returnTypeMap.put(key, type);
        return this;
    }

    @Override
    public JDBCQuery<T> setParameter(int index, Object arg){
        // List.add(index, arg) inserts and shifts later arguments right, so index must lie between
        // 0 and the current size.
        parameterList.add(index, arg);
        return this;
    }

    @Override
    public JDBCQuery<T> setParameters(Object[] args) {
        parameterList.addAll(Arrays.asList(args));
        return this;
    }

    @Override
    public JDBCQuery<T> setFirstResult(Integer firstResult) {
        // A null argument keeps the current value, so null paging arguments leave the -1 default
        // in place.
        if (firstResult != null) {
            this.firstResult = firstResult;
        }
        return this;
    }

    @Override
    public JDBCQuery<T> setMaxResults(Integer maxResults) {
        if (maxResults != null) {
            this.maxResults = maxResults;
        }
        return this;
    }

    protected void printSQL() {
        logger.debug(sql);
        // The INFO line is written only when diagnosis and SQL display are both enabled, there are
        // at most three parameters, and sql contains the text ("shape".
        if(Log4jUtil.isDiagnoseEnable() && Log4jUtil.isShowSql() && showGeoQuerySql && parameterList.size()<=3 && null != sql && sql.contains("(\"shape\"")){
            //输出空间查询
            logger.info(Log4jUtil.MARKER_DIAG, "空间查询语句：{}, 参数：{}", sql, StringUtils.join(parameterList, ","));
        }
    }

    @Override
    public List<T> list() throws DataAccessException {
        // This must run before the arguments are copied below, because an offset adds one more
        // parameter.
        createLimit();
        printSQL();

        int fetchsize = fetchSize == null ? IDAO.DEFAULT_FETCH_SIZE : fetchSize;
        Object[] args = parameterList.toArray(new Object[parameterList.size()]);
        try {
            List<T> iListReturn = execute(con->{
                return prepareQueryStatement(con, fetchsize);
            }, ps->{
                ResultSet rs = null;

                List<T> iList = null;
                try {
                    // Binds args against a fresh array of inputTypes; any offset type added by
                    // createLimit sits at the end, in step with args.
                    setValues(ps, args, inputTypes.toArray(new Type[inputTypes.size()]));
                    rs = ps.executeQuery();
                    iList = transformer.extractData(dialect, rs, returnTypeMap);
                    return iList;
                }catch (Exception e1) {
                    UException.printStackTrace(e1);
                    // Wrapped as SQLException so the failure reaches the outer catch and leaves as
                    // DataAccessException.
                    throw new SQLException(e1);
                }finally {
                    // Closes the result set on both success and failure.
                    if (rs != null) {
                        rs.close();
                    }
                }

            });
            return iListReturn;
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    protected final PreparedStatement prepareQueryStatement(Connection connection, Integer fetchSize) throws SQLException{
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        if (fetchSize != null){
            // Zero or a negative value leaves the driver's fetch size unchanged; only positive
            // values reach the dialect.
            if(fetchSize <= 0){
                fetchSize = null;
            } else{
                dialect.setFetchSize(connection, preparedStatement, fetchSize);
            }
        }
        return preparedStatement;
    }


    protected void createLimit() {
        boolean useLimit = false;
        boolean hasOffset = false;
        // For firstResult 20 and maxResults 10, hasOffset is true and 20 is appended as a
        // parameter. For firstResult -1 and maxResults 10, firstResult becomes 0 and no parameter
        // is added. With maxResults 0 or less, sql stays unchanged even when firstResult is
        // positive.
        if(maxResults > 0) {
            if (firstResult < 0) {
                firstResult = 0;
            } else {
                hasOffset = true;
            }
            useLimit = true;
        } else if (firstResult > 0) {
            hasOffset = true;
        }

        if(useLimit) {
            sql = dialect.getLimitString(sql, hasOffset, parameterList, inputTypes, firstResult, maxResults);
            if(hasOffset) {
                // The offset value and its integer type are appended together, so the two lists
                // grow in step.
                parameterList.add(firstResult);
                inputTypes.add(TypeInteger.INSTANCE);
            }
        }
    }


    @Override
    public JDBCQuery<T> setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
        return this;
    }

    @Override
    public IScroll<T> scroll() throws DataAccessException {
        createLimit();
        printSQL();
        int fetchsize = fetchSize == null ? IDAO.DEFAULT_FETCH_SIZE : fetchSize;
        Object[] args = parameterList.toArray(new Object[parameterList.size()]);

        try {
            // The result set is not closed here as it is in list; it stays with the returned
            // scroll.
            IScroll<T> scroll = executeScroll(con->{
                return prepareQueryStatement(con, fetchsize);
            }, args, inputTypes.toArray(new Type[inputTypes.size()]));

            return scroll;

        }catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public JDBCQuery<T> setResultTransformer(IJDBCTransformer<T> transformer) {
        this.transformer = transformer;
        return this;
    }




}
