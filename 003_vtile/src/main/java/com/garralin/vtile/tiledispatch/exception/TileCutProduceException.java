/*
 * ProduceException subtype for tile cutting; both constructors pass straight to the parent.
 */
package com.garralin.vtile.tiledispatch.exception;

public class TileCutProduceException extends ProduceException {
    public TileCutProduceException(String s) {
        super(s);
    }

    public TileCutProduceException(Exception s) {
        super(s);
    }
}
