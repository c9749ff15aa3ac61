/*
 * Binds values from an array or list, in order, to a prepared statement's placeholders and runs it
 * as a query, returning the open result set.
 */
package com.garralin.vtile.dataschema.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class PreparedStatementUtils {
    public static ResultSet executeQuery(PreparedStatement ps, Object[] paras) throws SQLException {
        for(int i = 0, length = paras.length; i < length; i ++) {
            // JDBC indexes start at 1, so element 0 fills the first placeholder.
            ps.setObject(i + 1, paras[i]);
        }
        return ps.executeQuery();
    }

    public static ResultSet executeQuery(PreparedStatement ps, List paras) throws SQLException {
        for(int i = 0, length = paras.size(); i < length; i ++) {
            // A null list throws NullPointerException before anything is bound.
            ps.setObject(i + 1, paras.get(i));
        }
        return ps.executeQuery();
    }
}
