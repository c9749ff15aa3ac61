/*
 * Reads the part files described by a FileInfo in index order as one continuous byte stream.
 * Construction checks every part's MD5 against the recorded value, collecting all mismatches into
 * one exception, and sums the part sizes into the total. Each read fills the caller's buffer from
 * the current part, closing it and opening the next by index when the buffer has more room than
 * the part has left. Part names are resolved against the info JSON's directory when built from a
 * path, and used as given when built from a FileInfo.
 */
package com.garralin.vtile.commons.filechannel;

import com.alibaba.fastjson.JSON;
import com.garralin.vtile.commons.util.FileUtil;
import com.garralin.vtile.commons.util.StringUtility;
import com.garralin.vtile.commons.util.ThreadLocalMD5;
import com.garralin.vtile.commons.util.UString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutilPartFileChannelReader implements AutoCloseable {

	private String infoJsonPath;
	private FileInfo fileInfo;
	private ThreadLocalMD5 MD5 = new ThreadLocalMD5();
	/**
	 * Stream position kept by reads and compared with size to report end of data.
	 */
	private long  offset = 0;
	private long  size = 0;
	private FileChannel currentReaderChannel;
	/**
	 * Parts are located by their recorded index, not by list position.
	 */
	private int partIndex = 0;
	private int partNum;
	/**
	 * Stays null with the FileInfo constructor, so part names are then used unchanged.
	 */
	private String root = null;

	//日志
	Logger logger = LoggerFactory.getLogger(MutilPartFileChannelReader.class);

	public MutilPartFileChannelReader(String infoJsonPath ) throws Exception {
		this.infoJsonPath = infoJsonPath;
		fileInfo = createFileInfo(this.infoJsonPath);
		init();
	}

	public MutilPartFileChannelReader(FileInfo fileInfo) throws Exception {
		this.fileInfo = fileInfo;
		init();
	}

	private void init() throws Exception {
		logger.debug("开始加载"+ infoJsonPath);
		// Verification runs before any reading, so a part whose MD5 differs fails construction.
		checkMD5(fileInfo);

		size = fileInfo.getPart().stream().mapToLong(SplitFilePart::getPartSize).sum();
		partNum = fileInfo.getPart().size();

		logger.debug(UString.format("分文件 {} 个，总大小为 {} ", partNum, StringUtility.getDataSize(size)));
	}

	private FileInfo createFileInfo(String infoJsonPath) throws UnsupportedEncodingException {
		//取所在目录
		Path parent = Paths.get(infoJsonPath).getParent();
		root  = parent == null ? null : parent.toString();
		byte[] buffer = FileUtil.File2byte(infoJsonPath);
		FileInfo info = JSON.parseObject(new String(buffer, "utf-8"), FileInfo.class);
		return info;
	}

	private void checkMD5(FileInfo info) throws Exception {
		logger.debug("检查文件快MD5" );
		List<String> exceptions = new ArrayList<>();

		// Every part is checked even after a failure; messages are joined with ';' into a single
		// exception.
		for (SplitFilePart part:info.getPart()) {
			try {
				checkMD5(part);
			}catch (Exception e){
				exceptions.add(e.getMessage());
			}
		}
		if (!exceptions.isEmpty()) {
			//全部检查完再抛出异常
			throw new Exception(String.join(";", exceptions));
		}
	}

	private String getAbsolutePath(String part){
		if (root != null) {
			return root + File.separator + part;
		}
		return part;
	}

	//检查文件块的md5
	private void checkMD5(SplitFilePart part) throws Exception {
		String filePart = getAbsolutePath(part.getFileName());

		logger.debug(UString.format("检查文件 {} md5",filePart));
		MD5.setFile(new File(filePart));
		String md5 = MD5.getMD5();
		if (!md5.equals(part.getMd5())) {
			throw new Exception(UString.format("文件块 {} md5码不符", part.getFileName() ));
		}
	}

	/**
	 * 由于是顺序读取，所以resourcereader 采用替换工作
	 * @return 文件块的读取通道，partName 为null 时返回null
	 */
	private FileChannel getReaderChannel(String partName) throws FileNotFoundException {

		if (partName == null) {
			//任何操作都不进行
			return null;
		}
		String filePart = getAbsolutePath(partName);

		logger.debug(UString.format("读取文件{}",partName));
		FileChannel channel = new RandomAccessFile(filePart, "r").getChannel();
		return  channel;
	}

	//根据位置获得文件名  返回null 代表读取结束
	private String getFilePartByIndex(int index) {
		// Linear search for the part with a matching index; null when none exists, which
		// getReaderChannel turns into a null channel.
		Optional<SplitFilePart> optional =  fileInfo.getPart().stream().filter(part->{
			if (part.getIndex() == index) {
				return true;
			}else {
				return false;
			}
		}).findFirst();
		if (optional.isPresent()) {
			return optional.get().getFileName();
		}else {
			return null;
		}
	}

	//代表读取buffer
	//返回1 代表文件读取完成 返回0 代表没有可读的内容 否则返回本次读取的字节数
	public synchronized  int read(ByteBuffer buffer) throws  Exception{

		// Returns 0 once every part is consumed or the counted offset reaches the total; the first
		// call opens part 0 lazily.
		if (partIndex >= partNum) {
			return 0;
		}

		if (offset >= size) {
			return 0;
		}

		if (currentReaderChannel == null) {
			currentReaderChannel = getReaderChannel( getFilePartByIndex(0));
		}

		return _read(buffer);
	}

	/**
	 *
	 * @param buffer
	 * @return 返回1 代表全部文件块读取完成，否则返回本次读取的字节数
	 * @throws IOException
	 */
	private int _read(ByteBuffer buffer) throws IOException {
		// Example with parts of 10 and 20 bytes and 25 free in the buffer: part 0 is read whole
		// and closed, part 1 opened, the recursive call reads 15 bytes and returns 15, and this
		// call returns 10 + 15 = 25. When the last part is exhausted the result is 1, not a byte
		// count.
		long currentReaderChannelRemainingSize = currentReaderChannel.size() - currentReaderChannel.position();
		long bufferRemainingSize = buffer.remaining();


		// Strictly greater: if the room equals the remainder, the part stays open and the next
		// call, seeing 0 left, advances.
		if(bufferRemainingSize > currentReaderChannelRemainingSize) {
			currentReaderChannel.read(buffer);

			currentReaderChannel.close();
			partIndex++;

			if (partIndex == partNum) {
				//一个文件全部读完
				offset += currentReaderChannelRemainingSize;
				return 1;
			}else {

				currentReaderChannel = getReaderChannel( getFilePartByIndex(partIndex));
				// 剩余空间比文件块大 继续读取下一个文件块
				int r = _read(buffer);
				return partIndex >= partNum ? r : (int) currentReaderChannelRemainingSize + r;
			}
		}else {
			int r = currentReaderChannel.read(buffer);
			offset += bufferRemainingSize;
			return r;
		}
	}

	@Override
	public void close() throws IOException {
		// Only the part still open needs closing; finished parts were closed as reading passed
		// them.
		if (currentReaderChannel != null) {
			currentReaderChannel.close();
		}
	}
}
