/*
 * Decompresses a stream of gzip blocks in parallel and forwards the inflated blocks to the next
 * handler in their original order. pushData copies incoming bytes into a 512 KiB staging buffer.
 * Each time the buffer fills, _pushToUnzip parses block headers and bodies, carrying partial
 * headers and bodies over to the next fill, and unzip submits each complete block to a thread
 * pool. Workers enqueue results by block number into a SequentialQueue, and a single output thread
 * dequeues them in order and pushes them on. A dynamic latch counts blocks still in flight so end
 * can wait for all of them and then rethrow the first recorded error.
 */
package com.garralin.vtile.commons.pipeline;

import com.concurrentli.SequentialQueue;
import com.garralin.vtile.commons.concurrent.BlockThreadPool;
import com.garralin.vtile.commons.concurrent.DynamicCountDownLatch;
import com.garralin.vtile.commons.util.StringUtility;
import com.garralin.vtile.commons.util.UString;
import com.garralin.vtile.exception.UException;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GunzipHandler extends AbstractHandler implements Handler , AutoCloseable{

	/**
	 * Filled in write mode, flipped to read mode to drain complete blocks, then cleared for the
	 * next fill.
	 */
	ByteBuffer buffer;
	protected Logger logger = LoggerFactory.getLogger(GunzipHandler.class);
	private BlockThreadPool _threadPool;
	private final SequentialQueue<MiGzBuffer> _decompressedBufferQueue;
	private int currentCompressedSize;
	/**
	 * Holds the compressed body plus its 8-byte trailer for the block being assembled; the offset
	 * below counts how much of it has been copied so far.
	 */
	private byte[] currentByteBufferZip;
	private int currentByteBufferZipOffset = 0;
	private byte[] currentHeaderBuffer;
	private int currentHeaderBufferOffset = 0;
	/**
	 * True once a header has been parsed but its body has not yet been fully received.
	 */
	private boolean waitUnzipData = false;
	/**
	 * These counters are created only when debug logging is enabled, and every use sits behind the
	 * same isDebugEnabled check.
	 */
	protected AtomicLong finished;
	protected AtomicLong finishedSize;
	protected AtomicLong apply;
	protected AtomicLong applySize;
	int toRead;
	/**
	 * Sequence number given to the next submitted block; it sets the block's position in the
	 * ordered queue.
	 */
	private long _currentBlock = 0;
	/**
	 * Blocks submitted but not yet handled by the output thread; end waits for this to reach zero.
	 */
	DynamicCountDownLatch _count;
	/**
	 * Keeps only the first error, because every writer uses compareAndSet from null.
	 */
	AtomicReference<RuntimeException> _exception = new AtomicReference<RuntimeException>(null);
	Thread _outputThread;
	public GunzipHandler(Integer threads) {
		buffer = ByteBuffer.allocate(524288);
		// With 4 threads the ordered queue is created with size 9.
		final int outputBufferCount = 2 * threads;
		_decompressedBufferQueue = new SequentialQueue<>(outputBufferCount + 1);
		_threadPool = new BlockThreadPool(threads, 100);
		_count = new DynamicCountDownLatch(0);
		if(logger.isDebugEnabled()) {
			finished = new AtomicLong(0);
			apply = new AtomicLong(0);
			applySize = new AtomicLong(0);
			finishedSize = new AtomicLong(0);	
		}
		// output thread
		_outputThread = new Thread(() ->
		{
			try
			{
				while (true)
				{
					final MiGzBuffer buffer = _decompressedBufferQueue.dequeue();
					// A null result ends the loop; otherwise the thread runs until end or close
					// interrupts it, and that InterruptedException is swallowed below.
					if (buffer == null)
					{
						break;
					}
					
					if(logger.isDebugEnabled()) {
						long index = finished.getAndIncrement();
						long size = finishedSize.addAndGet(buffer.getLength());
						if (index%50 == 0) {
							logger.debug(UString.format("解压块 {} 完成 解压大小 {} ,总共解压 {}",
									index,StringUtility.getDataSize(buffer.getLength()),StringUtility.getDataSize(size)));
						}
					}
					// Once an error is recorded, later blocks are dropped rather than pushed, but
					// they are still counted down so end does not wait forever.
					if(next!=null && _exception.get() == null) {
						try {
							next.pushData(buffer.getData());
						} catch (InterruptedException ie) {
							throw ie;
						} catch (Exception e) {
							UException.printStackTrace(e);
							_exception.compareAndSet(null, new RuntimeException(e));
						}
					}
					_count.countDown(1);
				}
			} catch (InterruptedException ex) {
				
			}catch (Exception e) {
				UException.printStackTrace(e);
				_exception.compareAndSet(null, new RuntimeException(e));
			}
		});
		_outputThread.start();
		
	}

	/**
	 * Reads a little-endian unsigned 32-bit value; bytes 10 27 00 00 (hex) give 0x2710 = 10000.
	 */
	private static int getIntFromLSBByteArray(byte[] source, int offset) {
		return Byte.toUnsignedInt(source[offset]) | (Byte.toUnsignedInt(source[offset + 1]) << 8) | (Byte.toUnsignedInt(source[offset + 2]) << 16) |
				(Byte.toUnsignedInt(source[offset + 3]) << 24);
	}
	
	private void unzip(byte[] zipBuffer, int compressedSize) throws InterruptedException {

		byte[] _zipBuffer = zipBuffer;
		// The buffer ends with the gzip trailer of CRC32 then ISIZE, so the inflated size sits at
		// compressedSize + 4. Sizes of 2^31 or more read as negative and are rejected.
		int putativeInflatedSize = getIntFromLSBByteArray(_zipBuffer, compressedSize + 4);
		if (putativeInflatedSize < 0) {
			throw new IllegalStateException("Invalid inflated block size: " + Integer.toUnsignedString(putativeInflatedSize));
		}
		byte[] outputBuffer = new byte[putativeInflatedSize];
		// The number is taken on the calling thread before submission, so queue order follows
		// input order whatever order the workers finish in.
		final long block = _currentBlock++;
		// Incremented before the task is queued, so end's await cannot see zero while this block
		// is pending.
		_count.addNum(1);
		if(logger.isDebugEnabled()) {
			long index = apply.getAndIncrement();
			long size = applySize.addAndGet(zipBuffer.length);
			if (index%50 == 0) {
				logger.debug(UString.format("申请解压块 {} ,大小 {} ,总共大小 {}",index,StringUtility.getDataSize(zipBuffer.length),StringUtility.getDataSize(size)));
			}
		}
		_threadPool.execute(() ->
		{
			// Raw deflate mode (nowrap) because the header was already stripped and the trailer is
			// left out of the input.
			Inflater inflater = new Inflater(true);
			try
			{
				inflater.reset();
				inflater.setInput(_zipBuffer, 0, compressedSize); // leave out header and trailing ISIZE
				int uncompressedSize = inflater.inflate(outputBuffer);
				// merge the uncompressedSize & linear outputBuffer into the sequential queue
				_decompressedBufferQueue.enqueue(block, new MiGzBuffer(outputBuffer, uncompressedSize));
			}
			catch (DataFormatException | InterruptedException exception)
			{
				_exception.compareAndSet(null, new RuntimeException(exception));
				try {
					// On failure an empty result is still enqueued under the same number, so the
					// sequence has no gap and the latch still reaches zero.
					_decompressedBufferQueue.enqueue(block, new MiGzBuffer(outputBuffer, 0));
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			finally
			{
				inflater.end();
			}
		});
	}
	
	/**
	 * Expects the buffer in read mode. Returns true only after a full block has been submitted, so
	 * callers loop until it returns false. The header has a fixed size, and its last 4 bytes give
	 * the compressed length.
	 */
	private boolean _pushToUnzip() throws InterruptedException{
		if(!waitUnzipData) {
			if(!buffer.hasRemaining())
				return false;
			if(currentHeaderBufferOffset == 0) {
				currentHeaderBuffer = new byte[MiGzUtil.GZIP_HEADER_SIZE];
				// if BB doesn't have enough bytes remaining to read full header, we'll get the bytes we can, then roll the
				// ByteBuffer, then get the rest
				if (buffer.remaining() < MiGzUtil.GZIP_HEADER_SIZE)
				{
					int length = buffer.remaining();
					buffer.get(currentHeaderBuffer, currentHeaderBufferOffset, length);
					currentHeaderBufferOffset = length;
					// Returns without setting waitUnzipData; the next call sees a nonzero header
					// offset and takes the branch that completes the header.
					return false;
				}else {
					buffer.get(currentHeaderBuffer);
				}
			}
			else {
				buffer.get(currentHeaderBuffer, currentHeaderBufferOffset, MiGzUtil.GZIP_HEADER_SIZE - currentHeaderBufferOffset);
				currentHeaderBufferOffset = 0;
			}
			waitUnzipData = true;
			currentCompressedSize = getIntFromLSBByteArray(currentHeaderBuffer, currentHeaderBuffer.length - 4);
			// The upper bound keeps the + 8 below from overflowing int.
			if (currentCompressedSize < 0 || currentCompressedSize > Integer.MAX_VALUE - 8) {
				throw new IllegalStateException("Invalid compressed block size: " + Integer.toUnsignedString(currentCompressedSize));
			}
			// For example, a header giving 1000 means 1008 bytes must be gathered.
			int toRead = currentCompressedSize + 8; // plus trailing 8 bytes
			currentByteBufferZip = new byte[toRead];
			if(buffer.limit()-buffer.position() >= toRead) {
				// Copies straight from the backing array, which relies on the heap buffer from
				// ByteBuffer.allocate.
				System.arraycopy(buffer.array(), buffer.position(), currentByteBufferZip, 0,toRead);
				buffer.position(buffer.position()+toRead);
				unzip(currentByteBufferZip, currentCompressedSize);
				waitUnzipData = false;
				return true;
			}else {
				// The partial copy does not advance the position; waitUnzipData stays true, so the
				// next call resumes in the else branch below.
				System.arraycopy(buffer.array(), buffer.position(), currentByteBufferZip, 0,buffer.limit()-buffer.position());
				currentByteBufferZipOffset = buffer.limit()-buffer.position();
				return false;
			}
		}else {
			int toRead = currentCompressedSize + 8;
			// For example, with toRead 1008, 600 bytes held and 500 available, 408 are copied and
			// 92 remain for the next header.
			if((currentByteBufferZipOffset+buffer.limit()-buffer.position()) >= toRead){
				System.arraycopy(buffer.array(), buffer.position(), currentByteBufferZip, currentByteBufferZipOffset,toRead-currentByteBufferZipOffset);
				buffer.position(buffer.position()+toRead-currentByteBufferZipOffset);
				unzip(currentByteBufferZip, currentCompressedSize);
				waitUnzipData = false;
				return true;
			}else {
				System.arraycopy(buffer.array(), buffer.position(), currentByteBufferZip, currentByteBufferZipOffset,buffer.limit()-buffer.position());
				currentByteBufferZipOffset += buffer.limit()-buffer.position();
				return false;
			}
		}
	}
	
	/**
	 * Here length is an exclusive end index into data, not a count. A 1,000,000-byte array into an
	 * empty buffer fills 524288 bytes, drains, then recurses at offset 524288 and stores the last
	 * 475712 bytes.
	 */
	private synchronized void _putDate(byte[] data,int offset,int length) throws Exception {
		long bufferRemainingSize = buffer.remaining();
		if(length-offset >= bufferRemainingSize) {
			//处理
			buffer.put(data, offset , (int) bufferRemainingSize);
			buffer.flip();
			while(_pushToUnzip()) {}
			// After draining, every byte left in the buffer has already been copied into the
			// pending header or body array, so clearing loses nothing and the next fill starts at
			// position 0.
			buffer.compact();
			buffer.clear();
			_putDate(data, offset+(int)bufferRemainingSize, length);
		}
		else {
			// Stops the recursion when a fill ended exactly on the array's end.
			if(offset == length) {
				return;
			}
			buffer.put(data, offset ,length-offset );
		}
	}

	@Override
	public <T> void pushData(T object) throws Exception {
		byte[] data = (byte[]) object;
		_putDate(data, 0, data.length);
	}

	/**
	 * Flips and drains whatever the last pushData left, waits for every block, and throws the
	 * first error after shutting down. Only on success is the next handler ended before the pool
	 * and output thread stop.
	 */
	@Override
	public void end() throws Exception {
		buffer.flip();
		while(_pushToUnzip()) {}
		_count.await();
		if(_exception.get() != null) {
			close();
			throw _exception.get();
		}
		if(logger.isDebugEnabled()) {
			logger.debug(UString.format("解压缩完成,一共解压 {} 块，大小 {} ，解压后大小 {}",finished.get() , 
					StringUtility.getDataSize(applySize.get()) , StringUtility.getDataSize(finishedSize.get())));
		}
		if(next!=null)
			next.end();
		_threadPool.shutdown();
		_outputThread.interrupt();
	}

	/**
	 * Stops the workers and the output thread without draining or waiting for pending blocks.
	 */
	@Override
	public void close() throws Exception {
		_threadPool.shutdown();
		_outputThread.interrupt();
	}

}
