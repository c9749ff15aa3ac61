/*
 * Writes a byte stream to one file or, once a split size is set, to a sequence of part files named
 * base path plus .index.tmp, each holding at most splitSize bytes. Configure with md5 and
 * setSplitSize, call build to open the first target, write repeatedly, then call end to flush and
 * close. Bytes are staged in a direct buffer of buffsize bytes that is written out whenever the
 * next chunk would not fit. When md5 is on, the same bytes update checksums for the whole file and
 * for each part, and end writes a JSON description named base path plus _info.json.
 */
package com.garralin.vtile.commons.filechannel;

import com.concurrentli.EpochEvent;
import com.concurrentli.FutureEpochEvent;
import com.garralin.vtile.commons.util.FileUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

import sun.nio.ch.DirectBuffer;

//输出目标文件完整路径 输出写入流工具
public class FileChannelWriter implements AutoCloseable {
	//文件路径
	private String fileName;
	// 缓冲大小 buffer写满后进行溢出
	private int buffsize;
	/**
	 * Direct staging buffer; a new one is allocated for each part file.
	 */
	private ByteBuffer currentWriterBuffer;
	private FileChannel currentWriterChannel;
	private RandomAccessFile currentRandomAccessFile;
	
	private long splitSize = -1;// 分块大小 单位 byte
	private boolean split = false;// 是否分割
	private boolean md5 = false;//是否返回md5文件

	private LinkedBlockingQueue<byte[]> md5BlockLink;
	private long fileSize = 0;// 总大小

	/**
	 * Reset to 0 whenever a part opens and compared with splitSize to decide when to roll over.
	 */
	private long currentOffset  = 0;// 当前分块已写入的大小
	/**
	 * Current part number, embedded in the part's file name and recorded in its SplitFilePart.
	 */
	private int filePathIndex = 0;

	private final EpochEvent epoch = new FutureEpochEvent(0);

	//用来存储fileChannelInfo
	private FileInfo fileInfo;
	//用来存储每次切片
	private SplitFilePart currentSplitFilePart;

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	//256K 的md5数据块
	private byte[] md5Block;

	// 构造器
	public FileChannelWriter(String fileName, Integer buffsize) throws IOException {
		this.fileName = fileName;
		this.buffsize = buffsize;
		if(splitSize>0)
			split = true;
	}

	// 是否返回md5码和大小
	public FileChannelWriter md5(Boolean md5) {
		// With true set before writing, every write updates the checksums and end writes the
		// _info.json file.
		this.md5 = md5;
		md5Block = new byte[262144];
		md5BlockLink = new LinkedBlockingQueue<byte[]>();
		return this;
	}

	/**
	 * Splitting is enabled whatever the value; it must be set before build, which chooses between
	 * the part name and fileName.
	 */
	public FileChannelWriter setSplitSize(long splitSize) {
		this.splitSize = splitSize;
		this.split = true;
		return this;
	}

	public FileChannelWriter build() throws IOException {

		// Creates the FileInfo that writes and end fill in; opens part 0, e.g. out.bin.0.tmp, when
		// splitting, or fileName itself otherwise.
		this.fileInfo = new FileInfo();
		this.fileInfo.setFileName(
				Paths.get(this.fileName).getFileName().toString()
		);
		String pathName = null;
		if (split) {
			pathName = createPathName();
		}
		else {
			pathName = fileName;
		}
		createFileMappingBuffer(pathName);
		return this;
	}

	private String createPathName() {
		return fileName + "." + filePathIndex + ".tmp";
	}

	private void createFileMappingBuffer(String pathName) throws IOException {
		// Mode rw does not truncate, so an existing longer file keeps its bytes beyond those
		// written.
		currentRandomAccessFile =  new RandomAccessFile(pathName, "rw");
		currentWriterChannel = currentRandomAccessFile.getChannel();

		currentWriterBuffer = ByteBuffer.allocateDirect(buffsize);
		currentOffset = 0;

		if (split) {
			SplitFilePart splitFilePart = new SplitFilePart();
			splitFilePart.setIndex(filePathIndex);
			splitFilePart.setFileName(
					Paths.get(pathName).getFileName().toString()
			);
			currentSplitFilePart = splitFilePart;
		}
	}

	private String createInfoName() {
		return fileName + "_info.json";
	}

	public void end() throws IOException, InterruptedException {

		// When splitting, the last part is also recorded with its size; the total size is set
		// before the MD5 is finalized and serialized.
		if (split) {
			endPart();
		}else {
			closeFileFileChannel();
		}
		//写入总大小
		this.fileInfo.setFileSize(fileSize);

		if (md5) {
			this.fileInfo.buildMD5();
			FileUtil.byte2File(this.fileInfo.toJson().getBytes("utf-8"),createInfoName());
		}
	}

	private void putMD5BlockData(byte[] block) {

	}

	private void endPart() throws IOException {
		closeFileFileChannel();
		// currentOffset equals the part's size because every byte staged for a part is counted
		// into it.
		currentSplitFilePart.setPartSize(currentOffset);
		this.fileInfo.getPart().add(currentSplitFilePart);
	}

	private void closeFileFileChannel() throws IOException {
		try {
			// flip switches the buffer to draining so only staged bytes are written; its native
			// memory is freed right after, so it must not be used again.
			currentWriterBuffer.flip();
			currentWriterChannel.write(currentWriterBuffer);
			clean(currentWriterBuffer);
			currentWriterChannel.close();
			currentRandomAccessFile.close();

		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}

	//手动回收buffer流
	private void clean(final ByteBuffer byteBuffer) {
		if (byteBuffer.isDirect()) {
			DirectBuffer db = (DirectBuffer) byteBuffer;
			db.cleaner().clean();
		}
	}

	/**
	 * Assumes the buffer has room for length bytes; checksums receive exactly the staged bytes,
	 * keeping digests aligned with file content.
	 */
	private void putIntoBuffer (byte[] bytes, int offest, int length) {
		currentWriterBuffer.put(bytes, offest, length);
		currentOffset += (long)length;
		if (md5){
			fileInfo.putMD5Data(bytes, offest, length);
			if (split) {
				currentSplitFilePart.putMD5Data(bytes, offest, length);;
			}
		}
	}

	//写入数据
	private synchronized void putSynchronized(byte[] bytes,int offest,int length) throws IOException, InterruptedException {

		int bytesLength = length;

		// Since write limits each array to buffsize, the buffer emptied here always has room;
		// compact resets it for filling.
		if (currentWriterBuffer.remaining() < bytesLength) {
			currentWriterBuffer.flip();
			currentWriterChannel.write(currentWriterBuffer);
			currentWriterBuffer.compact();
		}

		if (this.split) {

			//计算余量是否够存
			if (currentOffset + bytesLength > splitSize) {
				//不够存 算出 够存的是多少
				int fristPart = (int)(splitSize - currentOffset);
				// Example with splitSize 100, currentOffset 90 and a 30-byte chunk: fristPart is
				// 10, bytes 0 to 9 complete the part at size 100, the next part opens and bytes 10
				// to 29 start it at offset 20. At offset exactly 100 the whole chunk goes to the
				// new part.
				if (fristPart == 0) {
					endPart();
					filePathIndex++;
					createFileMappingBuffer(createPathName());
					putIntoBuffer(bytes, offest, bytesLength);
				}else {
					putIntoBuffer(bytes, offest, fristPart);
					endPart();
					filePathIndex++;
					createFileMappingBuffer(createPathName());
					putIntoBuffer(bytes, offest + fristPart, bytesLength - fristPart);
				}
			}else {
				putIntoBuffer(bytes, offest, bytesLength);
			}
		}else {
			putIntoBuffer(bytes, offest, bytesLength);
		}

		// Counts every accepted byte across all parts, giving the total reported by end.
		fileSize += (long)bytesLength;
	}

	//写入数据
	public void write(byte[] bytes,int offest,int length) throws IOException, InterruptedException {
		long sizeBytes = bytes.length;

		// The check uses the whole array length, so an array longer than buffsize is rejected even
		// when length is small.
		if (sizeBytes > buffsize) {
			throw new IOException("输入的bytes大小不能大于缓存大小:" + buffsize);
		}

		putSynchronized(bytes, offest, length);
	}

	public void write(byte[] bytes) throws IOException, InterruptedException {
		write(bytes, 0, bytes.length);
	}

	@Override
	public void close() throws Exception {
		// Only closes the channel and file; staged bytes are not flushed and no part or MD5
		// information is written, which only end does.
		if (currentWriterChannel != null) {
			currentWriterChannel.close();
			currentRandomAccessFile.close();
		}
	}

}
