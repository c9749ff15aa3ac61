/*
 * Declares the SQL data access operations: stored procedure calls, list queries with paging and
 * fetch size, streaming scroll queries, counts, and single or batch execution. Typed variants take
 * parallel args and Type arrays and a transformer that shapes each row.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.resources.datatable.dao.DataAccessException;
import com.garralin.vtile.resources.datatable.dao.IScroll;
import com.garralin.vtile.type.Type;

import java.util.List;
import java.util.Map;

public interface IJDBCGenericDao {

    /**
     * Takes the procedure name and its parameters as ProcedureParamCell values, and returns the
     * results as an object array.
     */
    Object[] excuteProcedure(
            String procedureName,
            ProcedureParamCell... args);

    <T> List<T> queryBySql(String sql, Object[] args, Type[] types, Map<String, Type> returnTypeMap, Integer pageStart, Integer pageSize, Integer fetchSize, IJDBCTransformer<T> transformer) throws DataAccessException;

    /**
     * A variant without explicit types or a transformer, returning each row as a string-keyed map.
     */
    List<Map<String, Object>> queryBySql(String sql, Object[] args) throws DataAccessException;

    <T> IScroll<T> scrollBySql(String sql, Object[] args, Type[] types, Map<String, Type> returnTypeMap, Integer pageStart, Integer pageSize, Integer fetchSize, IJDBCTransformer<T> transformer);

    /**
     * Returns the count as a Long for the given SQL and typed arguments.
     */
    Long getCountBySql(String sql, Object[] args, Type[] types);

    <PK> List<PK> doBatchExecuteSql(String sql, List<Object[]> argsList, Type[] types, Integer batchSize)throws DataAccessException;

    <PK> List<PK> doExecuteSql(String sql, Object[] args, Type[] types)throws DataAccessException;

    <PK> List<PK> doExecuteSql(String sql);

}
