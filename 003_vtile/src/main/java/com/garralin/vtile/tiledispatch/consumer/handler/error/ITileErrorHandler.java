/*
 * Receives a failed task, which the handlers pass as its grid extent.
 */
package com.garralin.vtile.tiledispatch.consumer.handler.error;

public interface ITileErrorHandler {
    void handle(Object task);
}
