/*
 * Checked exception for producer failures, built from a message or a wrapped exception.
 */
package com.garralin.vtile.tiledispatch.exception;

public class ProduceException extends Exception {

    public ProduceException(String s) {
        super(s);
    }

    public ProduceException(Exception s) {
        super(s);
    }
}
