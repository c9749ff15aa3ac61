/*
 * Holds a prepared statement together with the connection and data source it came from, so a
 * scroll can reach all three together; it has only getters.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.resources.datasource.db.DbDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * jdbc的滚动结构器
 * 用于说明结果集来源于哪里
 *
 */
public class JDBCScrollStatement {
    private DbDataSource dbDataSource;
    private Connection con;
    private PreparedStatement ps;

    public JDBCScrollStatement(DbDataSource dbDataSource, Connection con, PreparedStatement ps) {
        this.dbDataSource = dbDataSource;
        this.con = con;
        this.ps = ps;
    }

    public DbDataSource getDbDataSource() {
        return dbDataSource;
    }

    public Connection getCon() {
        return con;
    }

    public PreparedStatement getPs() {
        return ps;
    }
}
