/*
 * Callback that receives a plain statement and returns a result.
 */
package com.garralin.vtile.resources.sql.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface StatementCallback<T> {

    T doInStatement(Statement stmt) throws SQLException;
}
