/*
 * Keeps an SQL dialect for binding statement arguments; setValues in this class has an empty body,
 * so calling it here binds nothing.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.resources.dialect.sql.ISQLDialect;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementSetter {
    protected ISQLDialect sqlDialect;

    public PreparedStatementSetter(ISQLDialect sqlDialect) {
        this.sqlDialect = sqlDialect;
    }

    /**
     * 设置值
     * @param ps 当前查询语句
     * @param args 操作时的参数
     */
    public void setValues(PreparedStatement ps, Object[] args) throws SQLException {}
}
