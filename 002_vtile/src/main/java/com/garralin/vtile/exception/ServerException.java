/*
 * Unchecked exception built with a message or with none, in which case getMessage returns null.
 */
package com.garralin.vtile.exception;

public class ServerException extends RuntimeException {


    private static final long serialVersionUID = -5290421955286765191L;

    public ServerException(String msg) {
        super(msg);
    }

    public ServerException() {
    }
}
