/*
 * Grows a byte sink as a list of heap ByteBuffer blocks instead of resizing one buffer. Writes go
 * to the block at blockIndex, and a larger block is appended when it fills. The put overloads and
 * putInt, putLong and putDouble all write into the current block. To read, call flip and then
 * getBuffer, which copies every block into one buffer, or call getByteArray; position and limit
 * sum over all blocks.
 */
package com.garralin.vtile.transform.tools;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * ByteBuffer没有扩容操作，申请多大内存一次分配，分块读写，后期再合并吧
 *  没有考虑大端和小端的问题
 */
public class DynamicByteBuffer {
	
	/**
	 * Size of the most recently allocated block; it starts at 100 and only grows.
	 */
	private int blockContentSize = 100;
	
	private List<ByteBuffer> bufList;
	
	private ByteBuffer all;
	
	/**
	 * Index of the block being written; every earlier block is full.
	 */
	private int blockIndex = 0;
	
	public DynamicByteBuffer() {
        this.bufList = new ArrayList<>();
		this.bufList.add(ByteBuffer.allocate(this.blockContentSize));
	}
	
	public void put(byte[] bytes) {
		put(ByteBuffer.wrap(bytes));
	}
	
	public List<ByteBuffer> getListBuffer(){
		return this.bufList;
	}
	
	public void put(DynamicByteBuffer dbBuffer) {
		for (ByteBuffer byteBuffer : dbBuffer.getListBuffer()) {
			put(byteBuffer);
		}
	}
	
	private void createBlock(int size) {
		//调整块长度
		this.blockContentSize = this.blockContentSize + (int)(this.blockContentSize * 1.5);
		this.blockContentSize = this.blockContentSize > size? this.blockContentSize : size;
		//申请内存空间
		this.getListBuffer().add(ByteBuffer.allocate(this.blockContentSize));
		this.blockIndex ++;
	}

	public void put(ByteBuffer buf) {
		// position mirrors the block's write position so a full block is caught before put would
		// overflow; buf is read with absolute gets, so its own position does not move.
		ByteBuffer lastBlock = this.getListBuffer().get(blockIndex);
		int position = this.getListBuffer().get(blockIndex).position();
		for (int i = 0; i < buf.limit(); i ++) {
			if (position < lastBlock.capacity()) {
				position ++;
			}else {
				createBlock(buf.limit() - i);
				lastBlock = this.getListBuffer().get(blockIndex);
				position = this.getListBuffer().get(blockIndex).position();
			}
			lastBlock.put(buf.get(i));
		}
		
	}
	
	public void putDouble(double number) {
		ByteBuffer lastBlock = this.getListBuffer().get(blockIndex);
		int position = this.getListBuffer().get(blockIndex).position();
		// Because of the strict <, a value with exactly 8 bytes left takes the byte path;
		// double2Bytes writes the same big-endian order as ByteBuffer.putDouble, so both paths
		// produce identical bytes.
		if (position + 8 < lastBlock.capacity()) {
			lastBlock.putDouble(number);
		}else {
			byte[] dbytes = double2Bytes(number);
			put(dbytes);
		}
	}
	
	public void putLong(long number) {
		ByteBuffer lastBlock = this.getListBuffer().get(blockIndex);
		int position = this.getListBuffer().get(blockIndex).position();
		if (position + 8 < lastBlock.capacity()) {
			lastBlock.putLong(number);
			position = position + 8;
		}else {
			// 与ByteBuffer.putLong保持相同的字节序
			byte[] dbytes = ByteBuffer.allocate(8).putLong(number).array();
			put(dbytes);
		}
	}
	
	public void put(ByteBuffer buf, int offset, int length) {
		ByteBuffer lastBlock = this.getListBuffer().get(blockIndex);
		int position = this.getListBuffer().get(blockIndex).position();
		for (int i = offset; i < offset + length; i ++) {
			if (position < lastBlock.capacity()) {
				position ++;
			}else {
				// The new block is sized from buf.limit(), not from offset + length.
				createBlock(buf.limit() - i);
				lastBlock = this.getListBuffer().get(blockIndex);
				position = this.getListBuffer().get(blockIndex).position();
			}
			lastBlock.put(buf.get(i));
		}
		
	}
	
	public void putInt(int value) {
		// Four bytes, most significant first, the same order as ByteBuffer.putInt by default.
		byte[] intBytes = new byte[] {
			    (byte)(value >> 24),
			    (byte)(value >> 16),
			    (byte)(value >> 8),
			    (byte)value
			};
		this.put(intBytes);
	}
	
	public ByteBuffer getBuffer() {
		if (this.bufList.isEmpty())
			return null;
		// limit sums each block's limit, so call flip first; otherwise every block's limit is its
		// capacity and its unwritten bytes are included.
		int size = this.limit();
		this.all = ByteBuffer.allocate(size);
		for (ByteBuffer buf : this.bufList) {
			// A relative put reads each block from its position to its limit and leaves it at its
			// limit, so a second call copies nothing until flip is called again.
			this.all.put(buf);
		}
		this.all.flip();
		return this.all;
	}
	
	public byte[] getByteArray() {
		int length = this.limit();
		byte[] bytes = new byte[length];
		int byteindex = 0;
		for (int i = 0; i < this.bufList.size(); i ++) {
			ByteBuffer tmp = this.bufList.get(i);
			int blockLength = tmp.limit();
			// Absolute gets copy bytes 0 to limit of each block and leave positions unchanged, so
			// this may be called repeatedly.
			for (int j = 0; j < blockLength; j ++) {
				bytes[byteindex] = tmp.get(j);
				byteindex ++;
			}
		}
		return bytes;
	}
	
	/**
	 * Empties every block for writing again; no block is ever marked, so ByteBuffer.reset would
	 * throw.
	 */
	public void reset() {
		for (ByteBuffer buf : bufList)
            buf.clear();
	}
	
	public void flip() {
		// After flip, each block's limit is its written length and its position is 0, ready for
		// getBuffer or getByteArray.
		for (ByteBuffer buf : bufList)
            buf.flip();
	}
	
	/**
	 * While writing, this is the total number of bytes written across all blocks.
	 */
	public int position() {
		int position = 0;
		for (ByteBuffer byteBuffer : this.bufList) {
			position += byteBuffer.position();
		}
		return position;
	}
	
	public int limit() {
		int limit = 0;
		for (ByteBuffer byteBuffer : this.bufList) {
			limit += byteBuffer.limit();
		}
		return limit;
	}
	
	public static byte[] double2Bytes(double d) {
	    long value = Double.doubleToRawLongBits(d);
	    byte[] byteRet = new byte[8];
	    for (int i = 0; i < 8; i++) {
	        // Most significant byte first: byteRet[0] holds bits 56 to 63.
	        byteRet[7 - i] = (byte) ((value >> 8 * i) & 0xff);
	    }
	    return byteRet;
	}
	
	public static byte[] long2Bytes(long value) {
	    byte[] byteRet = new byte[8];
	    for (int i = 0; i < 8; i++) {
	        // Least significant byte first, the reverse of double2Bytes.
	        byteRet[i] = (byte) ((value >> 8 * i) & 0xff);
	    }
	    return byteRet;
	}
	
	public static double bytes2Double(byte[] arr) {
	    long value = 0;
	    for (int i = 0; i < 8; i++) {
	        // Reads arr[0] as the lowest byte, the order long2Bytes writes.
	        value |= ((long) (arr[i] & 0xff)) << (8 * i);
	    }
	    return Double.longBitsToDouble(value);
	}
	
	public static void main(String[] args) {
		// Writes 122.1111112345 through double2Bytes and reads it back with getDouble, which is
		// big-endian by default, so the same value is printed.
		ByteBuffer byteBuffer = ByteBuffer.allocate(200);
		byte[] b =  double2Bytes(122.1111112345);
		byteBuffer.put(b);
		byteBuffer.flip();
		System.out.println(byteBuffer.getDouble());
	}
}
