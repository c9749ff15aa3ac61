/*
 * Hands out direct ByteBuffers of one fixed size from a per-thread pool. getInstance keeps one
 * pool per buffer size for each thread. getBuffer takes a pooled buffer or allocates a new one and
 * counts it as used. setBuffer clears a returned buffer and keeps it only while the pool holds
 * fewer than minSize, and clean trims the pool back to minSize and resets the count.
 */
package com.garralin.vtile.transform.tools;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ByteBuffer 缓冲池,非共享，非线程安全
 **/
public class ThreadBufferPool {

    private Logger log = LoggerFactory.getLogger(ThreadBufferPool.class);
    /**
     * Static, so shared by every pool in every thread, and each constructor call overwrites it, as
     * it does maxSize.
     */
    private static int minSize = 50;

    private static int maxSize = 100;

    private int bufferSize;

    private volatile int used = 0;

    static ThreadLocal<Map<Integer,ThreadBufferPool>> threadLocalPool = new ThreadLocal<Map<Integer,ThreadBufferPool>>();

    private LinkedBlockingQueue<ByteBuffer> pool;

    private ThreadBufferPool(int minSize , int maxSize , int bufferSize){
        this.maxSize = maxSize;
        this.minSize = minSize;
        this.bufferSize = bufferSize;
        this.pool = new LinkedBlockingQueue<ByteBuffer>();
        for (int i = 0; i < minSize; i++) {
            pool.offer(java.nio.ByteBuffer.allocateDirect(bufferSize));
        }
    }

    /**
     * minSize and maxSize only take effect when the calling thread has no pool for this bufferSize
     * yet; an existing pool is returned as is.
     */
    public static ThreadBufferPool getInstance(int minSize , int maxSize , int bufferSize){
        ThreadBufferPool pool = null;
        Map<Integer,ThreadBufferPool> bufferPoolMap = threadLocalPool.get();
        if(bufferPoolMap == null){
            bufferPoolMap = new HashMap<Integer,ThreadBufferPool>(2);
            pool = new ThreadBufferPool(minSize,maxSize,bufferSize);
            bufferPoolMap.put(bufferSize,pool);
            threadLocalPool.set(bufferPoolMap);
            return pool;
        }
        pool = bufferPoolMap.get(bufferSize);
        if (pool == null) {
            pool = new ThreadBufferPool(minSize, maxSize, bufferSize);
        }
        bufferPoolMap.put(bufferSize,pool);
        return pool;
    }

    public ByteBuffer getBuffer(){
        ByteBuffer buffer ;
        // Each branch ends in the null check below, so a buffer is always returned; at or above
        // maxSize the call only logs, then still polls or allocates.
        if(used < minSize){
            buffer = pool.poll();
        }else if(used < maxSize && used >= minSize){
            if(pool.isEmpty()){
                buffer = java.nio.ByteBuffer.allocateDirect(bufferSize);
            }else{
                buffer = pool.poll();
            }
        }else{
            log.info("对象池没有可用对象: 最大：" + maxSize + "; 已使用" + used);
            buffer = pool.poll();
        }
        used ++;
        if(buffer == null){
            buffer = ByteBuffer.allocateDirect(bufferSize);
        }
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer){
        used--;
        buffer.clear();
        // Once the pool holds minSize buffers, further returned buffers are dropped, though used
        // still goes down.
        if(pool.size() < minSize){
            pool.offer(buffer);
        }
    }

    public void clean(){
        // Removes size minus minSize buffers: with 70 pooled and minSize 50, twenty are polled and
        // discarded.
        for (int i = this.pool.size(); i > minSize; i--) {
            pool.poll().clear();
        }
        used = 0;
    }

    public static int getMinSize(){
        return minSize;
    }

    public static int getMaxSize(){
        return maxSize;
    }

    public int getBlockSize(){
        return bufferSize;
    }

}
