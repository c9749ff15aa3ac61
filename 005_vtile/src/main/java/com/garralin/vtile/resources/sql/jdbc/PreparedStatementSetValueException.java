/*
 * Checked exception that carries another exception as its cause.
 */
package com.garralin.vtile.resources.sql.jdbc;

public class PreparedStatementSetValueException extends Exception {
    public PreparedStatementSetValueException(Exception e) {
        super(e);
    }
}
