/*
 * Lifecycle of a buffer that batches pushed rows for saving: init, push, flush, flushAll, then
 * awaitTermination.
 */
package com.garralin.vtile.tiledispatch.consumer.buffer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface IDataBuffer<T> {

    void init();
    void push(List<T> datas);
    void flush();
    void flushAll();


    void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
