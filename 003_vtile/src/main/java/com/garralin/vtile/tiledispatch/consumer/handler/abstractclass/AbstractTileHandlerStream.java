/*
 * Base for tile handler streams. It holds the executor, the latch that handlers count down, the
 * resume flag and an optional progress callback, along with a list buffer that push fills and
 * flush empties. Pushing a list flushes only once the buffer reaches bufferSize, while pushing one
 * item flushes at once. flush here only clears the buffer.
 */
package com.garralin.vtile.tiledispatch.consumer.handler.abstractclass;

import com.garralin.vtile.tiledispatch.base.AbstractBaseComponent;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.error.ITileErrorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

public abstract class AbstractTileHandlerStream<T> extends AbstractBaseComponent implements ITileHandlerStream<T> {

    int bufferSize;

    protected List<T> buffer = new ArrayList<>();
    protected ITileErrorHandler errorHandler;
    protected ExecutorService executor;
    /**
     * Subclasses count this down in a finally block for every item, so setCount must be called
     * before any item is handled.
     */
    protected CountDownLatch count;
    // 断点续传
    protected boolean resume = false;

    protected IntConsumer progressFunc = null;

    public AbstractTileHandlerStream(ExecutorService executor, int bufferSize) {
        this.executor = executor;
        this.bufferSize = bufferSize;
    }

    @Override
    public void push(List<T> data) {
        this.buffer.addAll(data);
        // Example: with bufferSize 100, pushing 60 items and then 50 flushes on the second push,
        // with 110 items buffered.
        if (this.buffer.size() >= bufferSize) {
            this.flush();
        }
    }

    @Override
    public void push(T data) {
        this.buffer.add(data);
        this.flush();
    }

    @Override
    public void flush() {
        this.buffer.clear();
    }

    public void destroy() {
        // 刷缓存
        flush();
    }

    @Override
    public void setCount(CountDownLatch count) {
        this.count = count;
    }

    @Override
    public void cancel() {
        cancel = true;
    }

    public boolean isResume() {
        return resume;
    }

    @Override
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void save() {
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Shutdown lets tasks already queued finish but accepts no new ones. The wait ends at the
        // timeout whether or not those tasks are done.
        executor.shutdown();
        executor.awaitTermination(timeout, unit);
    }

    @Override
    public void setProgressHandler(IntConsumer callback) {
        progressFunc = callback;
    }
}
