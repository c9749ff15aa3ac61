/*
 * Fixes the generic transformer contract to JDBC: the dialect is an ISQLDialect, the source is a
 * ResultSet and the scroll state is a JDBCScrollStatement. It also offers three shared
 * transformers: MAP, ARRAY and ONEFILED.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.resources.datatable.dao.ITransformer;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;

import java.sql.ResultSet;
import java.util.Map;

public interface IJDBCTransformer<T> extends ITransformer<T, ISQLDialect, ResultSet, JDBCScrollStatement> {

    IJDBCTransformer<Map<String, Object>> MAP = new MapJDBCTransformer();
    IJDBCTransformer<Object[]> ARRAY = new ArrayJDBCTransformer();

    OneFiledJDBCTransformer ONEFILED = new OneFiledJDBCTransformer();
}
