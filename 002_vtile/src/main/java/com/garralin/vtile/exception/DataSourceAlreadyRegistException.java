/*
 * Unchecked exception carrying only a caller-supplied message; callers need not declare it.
 */
package com.garralin.vtile.exception;

public class DataSourceAlreadyRegistException extends RuntimeException {
    public DataSourceAlreadyRegistException(String msg) {
        super(msg);
    }
}
