/*
 * Callback that receives a prepared statement and returns a result.
 */
package com.garralin.vtile.resources.sql.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 回调函数
 *
 */
public interface PreparedStatementCallback<T> {

    T doInPreparedStatement(PreparedStatement ps) throws SQLException;
}
