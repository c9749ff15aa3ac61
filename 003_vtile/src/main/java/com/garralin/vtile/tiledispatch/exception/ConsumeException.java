/*
 * Checked exception for consumer failures, built from a message, a wrapped exception, or both.
 */
package com.garralin.vtile.tiledispatch.exception;

public class ConsumeException extends Exception {
    public ConsumeException(String s) {
        super(s);
    }

    public ConsumeException(Exception s) {
        super(s);
    }

    public ConsumeException(String message, Throwable cause) {
        super(message, cause);
    }
}
