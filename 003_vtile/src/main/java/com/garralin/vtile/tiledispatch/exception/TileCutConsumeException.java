/*
 * ConsumeException subtype for tile cutting that passes a message, a cause, or both straight to
 * the parent constructors.
 */
package com.garralin.vtile.tiledispatch.exception;

public class TileCutConsumeException extends ConsumeException {
    public TileCutConsumeException(String s) {
        super(s);
    }

    public TileCutConsumeException(Exception s) {
        super(s);
    }

    public TileCutConsumeException(String message, Throwable cause) {
        super(message, cause);
    }
}
