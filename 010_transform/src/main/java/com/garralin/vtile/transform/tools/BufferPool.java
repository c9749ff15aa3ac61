/*
 * Hands out direct ByteBuffers of one fixed size from a single shared pool, preallocating minSize
 * of them and taking cleared buffers back through setBuffer. The static counter used tracks
 * buffers currently out, and getBuffer checks it to choose between allocating a new buffer and
 * spinning until one is returned. getInstance with sizes must run before the no-argument
 * getInstance, which otherwise returns null.
 */
package com.garralin.vtile.transform.tools;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferPool {
	
	private Logger log = LoggerFactory.getLogger(BufferPool.class);
	
	private static volatile BufferPool bufferPoolObject;
	
	//对象池中缓存对象的最小数目
	private static int minSize = 50;
	
	//对象池中缓存对象的最大数目
	private static int maxSize = 100;
	
	//单个缓冲区的大小
	private static int smallBufferSize = 0;
	
	//已申请对象但未返回的对象数目
	private static volatile Integer used = 0;
	
	private ConcurrentLinkedQueue<ByteBuffer> pool;
	
	/**
	 * The constructor writes the static limits, so the sizes given to the first getInstance call
	 * apply to every caller.
	 */
	private BufferPool(int minSize, int maxSize,int bufferSize) {
		BufferPool.maxSize = maxSize;
		BufferPool.minSize = minSize;
		BufferPool.smallBufferSize = bufferSize;
		this.pool = new ConcurrentLinkedQueue<>();
		//提前创建
		for (int i = 0; i < minSize; i++) {
			this.pool.offer(ByteBuffer.allocateDirect(bufferSize));
		}
	}
	
	public static BufferPool getInstance() {
		return bufferPoolObject;
	}
	
	/**
	 * Double-checked locking on the volatile field creates the pool once; later calls ignore their
	 * arguments.
	 */
	public static BufferPool getInstance(int minSize, int maxSize,int bufferSize) {
		if ( bufferPoolObject == null) {
			synchronized (BufferPool.class) {
				if ( bufferPoolObject == null) {
					bufferPoolObject = new BufferPool(minSize, maxSize, bufferSize);
				}
			}
		}
		return bufferPoolObject;
	}
	
	/**
	 * 获得对象方法
	 * @return 请求下来的对象
	 */
	public ByteBuffer getBuffer() {
		// When the queue is empty, a new buffer is allocated only while used is at least minSize
		// and below maxSize; any other count leads to the spin below.
		ByteBuffer buffer = pool.poll();
		// 对象池中已无缓存对象
		if (buffer == null) {
			// 检查是可以再生产对象还是需要阻塞（实际上是运行中工作的线程把Buffer使用完毕返回）
			if (used < maxSize && used >= minSize) {
				buffer = pool.poll();
				if (buffer == null) {
					buffer = ByteBuffer.allocateDirect(smallBufferSize);
				}
			} else {
				// 池中对象为空，但是已无法再申请更多的对象，只能阻塞线程
				log.info("对象池没有可用对象: 最大：" + maxSize + "; 已使用" + used);
				log.info("线程阻塞......");
				// Busy-waits without sleeping until setBuffer offers a buffer back.
				while (pool.isEmpty()) {
				}
				synchronized (pool) {
					buffer = pool.poll();
				}
			}
		}		
		// The count rises for every buffer handed out, including newly allocated ones.
		synchronized (BufferPool.class) {
			// 增加使用数
			used ++;
		}
		return buffer;
	}
	
	/**
	 * 返还对象方法
	 */
	public synchronized void setBuffer(ByteBuffer buffer) {
		//使用完之后需要清空原数据
		buffer.clear();
		pool.offer(buffer);
		synchronized (BufferPool.class) {
			used --;
		}
	}
	
	/**
	 * 清理对象池
	 */
	public synchronized void clean() {
		//池中只保留最小数目的对象
		for (int i = pool.size(); i > minSize; i--) {
			// Buffers beyond minSize are polled off and dropped from the pool; clear only resets
			// their position and limit.
			ByteBuffer buffer = pool.poll();
			if (buffer == null) {
				break;
			}
			buffer.clear();
		}
		// used still counts the buffers handed out; they come back through setBuffer.
	}
	
	public static int getMinSize() {
		return minSize;
	}

	public static int getMaxSize() {
		return maxSize;
	}
	
}
