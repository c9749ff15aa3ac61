/*
 * Gathers geometries and property text from several threads into per-thread state keyed by thread
 * id, then serializes it all as one binary tile layer. In each thread, addGeometry writes a
 * 32-byte envelope plus WKB into that thread's coordinate buffer and records an (offset, length)
 * pair and a rectangle, while setPropertysPart appends the thread's property text. getData walks
 * the threads in featureMap key order, shifting each thread's offsets past the bytes of the
 * threads before it. It writes the header, then four int-length-prefixed sections (Snappy type
 * string, Snappy property text, varint offset index, serialized R-tree), then the raw coordinate
 * bytes. getAndMerge parses such a layer and appends the current data after it.
 */
package com.garralin.vtile.transform.writer;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.commons.util.IntBuilder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.transform.tools.DynamicByteBuffer;
import com.garralin.vtile.transform.tools.PropertyUtil;
import com.garralin.vtile.transform.tools.varint.DecodingVarint;
import com.garralin.vtile.transform.tools.varint.EncodingVarint;
import com.github.davidmoten.rtree.InternalStructure;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.Serializer;
import com.github.davidmoten.rtree.Serializers;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

public class ConcurrentFeatureDoubleWriter implements Writer {
	Logger logger = LoggerFactory.getLogger(ConcurrentFeatureDoubleWriter.class);

	/**
	 * Property text per thread id; its key set sets the thread order for every pass in getData and
	 * getAndMerge.
	 */
	private Map<Long, StringBuilder> featureMap;

	/**
	 * Per thread, the bytes of each geometry: MinX, MinY, MaxX, MaxY as doubles followed by its
	 * WKB.
	 */
	private Map<Long, DynamicByteBuffer> coordinatesBufferMap;

	/**
	 * Per thread, envelope rectangles in the same order as the geometries; they later get
	 * consecutive integer ids in the R-tree.
	 */
	private Map<Long, List<Rectangle>> rectanglesMap;

	/**
	 * Per thread, flat pairs of (start offset in that thread's coordinate buffer, byte length
	 * including the 32-byte envelope).
	 */
	private Map<Long, IntBuilder> offsetIndexMap;
	/**
	 * Per thread, the next free offset, equal to the buffer position after the last geometry;
	 * getData sums these to shift later threads.
	 */
	private Map<Long, Integer> offsetMap;

	// 面积，优化使用
	private double area;
	// 未超限
	private int unModifiedNum = 0;
	private int lastSize = 0;
	// 未刷新缓存次数
	private int unFlushNum = 0;

	private Constants.GEO_TYPE geoType;

	private static byte[] headerArr; // 数据头
	// 读取头大小配置
	private static Properties pro = PropertyUtil.readProperties("conf/varint.properties");
	static {
		// The header size comes from conf/varint.properties, and each byte is random in 1 to 70,
		// fixed once per class load; getAndMerge skips exactly headerArr.length bytes, so its
		// input must use the same header size.
		int headerSize = Integer.valueOf(pro.getProperty("headerSize"));
		headerArr = new byte[headerSize];
		Random random = new Random();
		for (int i = 0; i < headerSize; i++) {
			headerArr[i] = Byte.valueOf(random.nextInt(70) + 1 + "");
		}

	}
	// 串行瓦片中,插入属性字段分隔符
	private static final String featureSpace = "#@";

	private static final String encoding = "utf-8";

	/**
	 * Four doubles of eight bytes each, the envelope written ahead of every WKB.
	 */
	public static final int BBOX_LENGTH = 32;

	public ConcurrentFeatureDoubleWriter() {
		this.coordinatesBufferMap = new ConcurrentHashMap<>(1);
		this.featureMap = new ConcurrentHashMap<>(1);
		this.offsetIndexMap = new ConcurrentHashMap<>(1);
		this.offsetMap = new ConcurrentHashMap<>(1);
		this.rectanglesMap = new ConcurrentHashMap<>(1);
	}

	/**
	 * The maps are new, but they hold the same StringBuilder, buffer, list and IntBuilder objects,
	 * so the clone and this writer share per-thread contents; area and the counters start at their
	 * defaults.
	 */
	private ConcurrentFeatureDoubleWriter(ConcurrentFeatureDoubleWriter writer) {
		this.coordinatesBufferMap = new ConcurrentHashMap<>(writer.coordinatesBufferMap);
		this.featureMap = new ConcurrentHashMap<>(writer.featureMap);
		this.offsetIndexMap = new ConcurrentHashMap<>(writer.offsetIndexMap);
		this.offsetMap = new ConcurrentHashMap<>(writer.offsetMap);
		this.rectanglesMap = new ConcurrentHashMap<>(writer.rectanglesMap);
		this.geoType = writer.geoType;
	}

	@Override
	public void beginFeature() {

	}

	@Override
	public void beginTile() {
	}

	@Override
	public void endTile() {
	}

	@Override
	public void endFeature() {
	}

	@Override
	public void addLayer(String id, byte[] bytes) {

	}

	@Override
	public void featureNext() {
	}

	@Override
	public void beginServerTile() {
	}

	@Override
	public void endServerTile() {
	}

	@Override
	public void beginPath() {

	}

	@Override
	public void addCoordinates(double x, double y, double times) {

	}

	@Override
	public void addCoordinates(DoubleBuilder points, double times) {

	}

	@Override
	public void addCoordinates(double[] points, double times) {

	}

	@Override
	public void endPath() {

	}

	/**
	 * Every helper used here looks up the current thread id, so the geometry lands in the calling
	 * thread's state. Example: on a fresh thread, a geometry with 61 bytes of WKB is stored at
	 * offset 0 with length 93, and the thread's offset becomes 93.
	 */
	public void addGeometry(Geometry geometry) {
		WKBWriter wkbWriter = new WKBWriter();
		byte[] wkb = wkbWriter.write(geometry);
		// 存储坐标
		DynamicByteBuffer coordinatesBuffer = getCoordinatesBuffer();
		Envelope envelope = geometry.getEnvelopeInternal();
		coordinatesBuffer.putDouble(envelope.getMinX());
		coordinatesBuffer.putDouble(envelope.getMinY());
		coordinatesBuffer.putDouble(envelope.getMaxX());
		coordinatesBuffer.putDouble(envelope.getMaxY());
		coordinatesBuffer.put(wkb);
		// 存储索引
		Integer offset = getOffset();
		IntBuilder offsetIndex = getOffsetIndex();
		offsetIndex.add(offset);
		// Envelope plus WKB, so the pair spans exactly the bytes just written.
		offsetIndex.add(wkb.length + BBOX_LENGTH);
		// 重置起始偏移
		setOffset(coordinatesBuffer.position());
		// 添加包围盒
		List<Rectangle> rectangles = getRectangles();
		Rectangle rectangle = Geometries.rectangle(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(),
				envelope.getMaxY());
		rectangles.add(rectangle);

	}

	@Override
	public void addFull(Boolean clockwise) {
	}

	public StringBuilder createPropertysPart(Constants.GEO_TYPE geoType, String[] propertyFields,
			Object[] propertyObject, Object... otherProperties) {
		// Side effect: sets geoType, which getData and getAndMerge need for the type header; if it
		// is unset, geoType.name() throws.
		this.geoType = geoType;
		StringBuilder sb = new StringBuilder();
		setPropertys(sb, propertyFields, propertyObject, otherProperties);
		return sb;
	}

	@Override
	public <T> T createPropertysPart(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {
		// This overload builds nothing and returns null.
		return null;
	}

	@Override
	public void setPropertysPart(Object part) {
		// Every part is followed by the separator, which keeps consecutive features apart in the
		// concatenated text.
		StringBuilder feature = getFeature();
		feature.append(part).append(featureSpace);

	}

	@Override
	public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {

	}

	@Override
	public byte[] getData() {
		// Byte 0 is set in this call's own copy of the static headerArr, so instances do not share it.
		byte[] header = headerArr.clone();
		// isExceed returns false, so byte 0 of this header is set to 0.
		if (this.isExceed()) {
			header[0] = Byte.valueOf("1");
		} else {
			header[0] = Byte.valueOf("0");
		}
		try {
			// If no thread has set properties, the result is an empty array, not null.
			if (featureMap.size() == 0) {
				return new byte[0];
			}
			// 属性部分
			Iterator<Long> threadIterator = featureMap.keySet().iterator();
			Long firstThread = threadIterator.next();
			// The first thread's offsets already start at 0 of the coordinate section, so they are
			// copied unchanged; offset then holds its byte count.
			StringBuilder feature = new StringBuilder(featureMap.get(firstThread));
			// 几何部分
			IntBuilder firstOffsetIndex = offsetIndexMap.get(firstThread);
			IntBuilder offsetIndex = new IntBuilder();
			for (int i = 0; i < firstOffsetIndex.size(); i++) {
				offsetIndex.add(firstOffsetIndex.get(i));
			}
			Integer offset = offsetMap.get(firstThread);
			// Total coordinate bytes over all threads, used to size the output.
			int coordinatesBytesNum = coordinatesBufferMap.values().stream()
					.mapToInt(coordinatesBuffer -> coordinatesBuffer.position()).sum();
			while (threadIterator.hasNext()) {
				Long threadId = threadIterator.next();
				// 属性部分
				StringBuilder nextFeature = featureMap.get(threadId);
				feature.append(nextFeature);
				// 几何部分
				IntBuilder nextOffsetIndex = offsetIndexMap.get(threadId);
				Integer nextOffset = offsetMap.get(threadId);
				int offsetSize = nextOffsetIndex.size() / 2;
				// Example: thread A holds pairs (0,100),(100,60) with offset 160 and thread B
				// holds (0,80); B's pair becomes (160,80) and offset grows to 240, matching where
				// B's bytes land after A's.
				for (int i = 0; i < offsetSize; i++) {
					offsetIndex.add(nextOffsetIndex.get(i * 2) + offset);
					offsetIndex.add(nextOffsetIndex.get(i * 2 + 1));
				}
				offset += nextOffset;
			}
			// Threads exist, but none of them wrote any property text.
			if (feature.length() == 0) {
				return null;
			}
			// 偏移索引及坐标
			ByteBuffer offsetIndexBuffer = ByteBuffer.allocate(offsetIndex.size() * 4);

			for (int i = 0; i < offsetIndex.size(); i++) {
				offsetIndexBuffer.put(EncodingVarint.int2Variant(offsetIndex.get(i)));
			}
			offsetIndexBuffer.flip();

			// 包围盒
			threadIterator = featureMap.keySet().iterator();
			// This second pass uses the same key set, so R-tree ids 0, 1, 2… follow the same
			// thread and geometry order as the offset pairs; an id is a feature's position in the
			// index.
			int index = 0;

			RTree<Integer, Rectangle> tree = RTree.create();

			while (threadIterator.hasNext()) {
				Long threadId = threadIterator.next();
				List<Rectangle> rectangles = rectanglesMap.get(threadId);
				for (Rectangle rectangle : rectangles) {
					tree = tree.add(index, rectangle);
					index++;
				}
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// getAndMerge reads the tree back with this same flatbuffers serializer.
			Serializer<Integer, Rectangle> serializer = Serializers.flatBuffers().javaIo();
			serializer.write(tree, os);
			byte[] rtreeContent = os.toByteArray();

			byte[] snappyBytes = Snappy.compress(feature.toString().getBytes(encoding));
			int featureLength = snappyBytes.length;
			// 类型信息
			String headPro = "gType:" + geoType.name();
			// The type string is compressed separately and stored with its own length.
			byte[] headProByte = Snappy.compress(headPro.getBytes(encoding));

			int indexLength = offsetIndexBuffer.limit();
			// The four length prefixes take 16 bytes; the coordinate section has no prefix and
			// runs to the end.
			int total = 16 + // 四个int值
					headerArr.length +// 头标志大小
					headProByte.length +// head属性
					snappyBytes.length +// 元数据大小
					offsetIndexBuffer.limit() + // 索引信息大小

					rtreeContent.length +// 空间索引大小

					coordinatesBytesNum;// 坐标字节数

			ByteBuffer layerBuffer = ByteBuffer.allocate(total);
			layerBuffer.put(header);
			layerBuffer.putInt(headProByte.length);
			layerBuffer.put(headProByte);
			layerBuffer.putInt(featureLength);
			layerBuffer.put(snappyBytes);
			layerBuffer.putInt(indexLength);
			layerBuffer.put(offsetIndexBuffer);
			layerBuffer.putInt(rtreeContent.length);
			layerBuffer.put(rtreeContent);

			// This third pass uses the same key order, so coordinate bytes line up with the
			// shifted offsets.
			threadIterator = featureMap.keySet().iterator();
			while (threadIterator.hasNext()) {
				Long threadId = threadIterator.next();
				DynamicByteBuffer coordinatesBuffer = coordinatesBufferMap.get(threadId);
				coordinatesBuffer.flip();
				layerBuffer.put(coordinatesBuffer.getByteArray());
			}
			layerBuffer.flip();
			return layerBuffer.array();
		} catch (Exception e) {
			// Any failure is logged and null returned. One example is a thread in featureMap with
			// no geometry entries.
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 读取并插入当前瓦片数据
	 */
	public byte[] getAndMerge(ByteBuffer byteBuffer) {
		// With nothing new to add, the input buffer's backing array is returned as is.
		if (featureMap.size() == 0) {
			return byteBuffer.array();
		}
		ByteBuffer layerBuffer = null;
		try {
			// Skips the random header; the rest must follow the layout getData writes.
			byteBuffer.position(headerArr.length);
			// 类型信息
			int typeLength = byteBuffer.getInt();
			byte[] typeBytes = new byte[typeLength];
			byteBuffer.get(typeBytes);
			// 元数据
			int featureLength = byteBuffer.getInt();
			byte[] snappyBytes = new byte[featureLength];
			byteBuffer.get(snappyBytes);
			// The property text is decompressed so the new text can be appended and the whole
			// block recompressed once.
			byte[] featureBytes = Snappy.uncompress(snappyBytes);
			// 索引
			int indexLength = byteBuffer.getInt();
			byte[] indexBytes = new byte[indexLength];
			byteBuffer.get(indexBytes);
			// 空间索引
			int rtreeLength = byteBuffer.getInt();
			byte[] rtreeBytes = new byte[rtreeLength];
			byteBuffer.get(rtreeBytes);
			// 原有索引
			int[] array = DecodingVarint.Varint2IntArray(indexBytes);
			int featureNums = array.length / 2;// 一个瓦片的几何对象
			// A stored layer with no geometry is replaced by a layer built from the current
			// threads alone.
			if (featureNums == 0) {
				// 插入空瓦片
				return getData();
			}
			Serializer<Integer, Rectangle> serializer = Serializers.flatBuffers().javaIo();
			// 由二进制文件读取带包围盒属性的对象
			ByteArrayInputStream bin = new ByteArrayInputStream(rtreeBytes);
			// The existing tree is read back so new rectangles can be added with ids following its
			// entries.
			RTree<Integer, Rectangle> tree = serializer.read(bin, rtreeLength, InternalStructure.DEFAULT);
			// 几何部分
			ByteBuffer geoBuffer = byteBuffer.slice();
			// 不需要考虑几何重复，即追加的几何的空间关系与原有几何默认为相离
			// 属性部分
			Iterator<Long> threadIterator = featureMap.keySet().iterator();
			// 追加的属性内容
			StringBuilder feature = new StringBuilder();
			// 索引部分
			// 索引在几何中的位置
			int oldOffsetSize = array.length;
			int offsetIndexSize = offsetIndexMap.values().stream()
					.mapToInt(offsetIndex -> offsetIndex.size()).sum();
			IntBuilder offsetIndex = new IntBuilder(offsetIndexSize);

			// geoBuffer covers the rest of the input, i.e. the old coordinate bytes. New offsets
			// start past them, and unlike getData the first thread is shifted too. Example: with
			// 500 old bytes, a pair (0,93) becomes (500,93).
			Integer offset = geoBuffer.limit();
			// 追加的几何内容
			while (threadIterator.hasNext()) {
				Long threadId = threadIterator.next();
				// 属性部分
				StringBuilder nextFeature = featureMap.get(threadId);
				feature.append(nextFeature);
				// 几何部分
				IntBuilder nextOffsetIndex = offsetIndexMap.get(threadId);
				Integer nextOffset = offsetMap.get(threadId);
				int offsetSize = nextOffsetIndex.size() / 2;
				for (int i = 0; i < offsetSize; i++) {
					offsetIndex.add(nextOffsetIndex.get(i * 2) + offset);
					offsetIndex.add(nextOffsetIndex.get(i * 2 + 1));
				}
				offset += nextOffset;
			}
			if (feature.length() == 0) {
				return null;
			}
			// 偏移索引及坐标
			ByteBuffer offsetIndexBuffer = ByteBuffer.allocate((array.length + offsetIndex.size()) * 4);
			for (int i = 0; i < oldOffsetSize; i++) {
				offsetIndexBuffer.put(EncodingVarint.int2Variant(array[i]));
			}
			for (int i = 0; i < offsetIndex.size(); i++) {
				offsetIndexBuffer.put(EncodingVarint.int2Variant(offsetIndex.get(i)));
			}
			offsetIndexBuffer.flip();

			// 包围盒
			threadIterator = featureMap.keySet().iterator();
			// New ids continue after the existing entries; for example, a tree of 4 gives the new
			// rectangles ids 4, 5 and so on.
			int index = tree.size();

			while (threadIterator.hasNext()) {
				Long threadId = threadIterator.next();
				List<Rectangle> rectangles = rectanglesMap.get(threadId);
				for (Rectangle rectangle : rectangles) {
					tree = tree.add(index, rectangle);
					index++;
				}
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			serializer.write(tree, os);
			byte[] rtreeContent = os.toByteArray();

			byte[] newFeatureBytes = feature.toString().getBytes(encoding);
			ByteBuffer concatFeatureBuffer = ByteBuffer.allocate(featureBytes.length + newFeatureBytes.length);
			concatFeatureBuffer.put(featureBytes);
			concatFeatureBuffer.put(newFeatureBytes);
			// Old and new property text are compressed together as a single block.
			byte[] concatSnappyBytes = Snappy.compress(concatFeatureBuffer.array());
			int allFeatureLength = concatSnappyBytes.length;
			// 类型信息
			String headPro = "gType:" + geoType.name();
			byte[] headProByte = Snappy.compress(headPro.getBytes(encoding));

			indexLength = offsetIndexBuffer.limit();
			int coordinatesBytesNum = (geoBuffer.limit()
					+ coordinatesBufferMap.values().stream().mapToInt(coordinatesBuffer -> coordinatesBuffer.limit())
							.sum());
			int total = 16 + // 四个int值
					headerArr.length +// 头标志大小
					headProByte.length +// head属性
					allFeatureLength +// 元数据大小
					offsetIndexBuffer.limit() + // 索引信息大小

					rtreeContent.length +// 空间索引大小

					coordinatesBytesNum;// 坐标字节数

			layerBuffer = ByteBuffer.allocate(total);
			// Writes headerArr as generated, not a copy with byte 0 set as getData does.
			layerBuffer.put(headerArr);
			layerBuffer.putInt(headProByte.length);
			layerBuffer.put(headProByte);
			layerBuffer.putInt(allFeatureLength);
			layerBuffer.put(concatSnappyBytes);
			layerBuffer.putInt(indexLength);
			layerBuffer.put(offsetIndexBuffer);
			layerBuffer.putInt(rtreeContent.length);
			layerBuffer.put(rtreeContent);
			// Old coordinate bytes come first, then each thread's buffer in key order, matching
			// the offsets.
			layerBuffer.put(geoBuffer);

			threadIterator = featureMap.keySet().iterator();
			while (threadIterator.hasNext()) {
				Long threadId = threadIterator.next();
				DynamicByteBuffer coordinatesBuffer = coordinatesBufferMap.get(threadId);
				coordinatesBuffer.flip();
				layerBuffer.put(coordinatesBuffer.getByteArray());
			}
			layerBuffer.flip();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Unlike getData, failures here are rethrown after logging.
			throw new RuntimeException(e.getMessage(), e);
		}
		return layerBuffer.array();
	}

	@Override
	public Integer getAccuracy() {
		return null;
	}

	@Override
	public void setExceed(boolean exceed) {
	}

	@Override
	public void setGeoType(Constants.GEO_TYPE geoType) {
		this.geoType = geoType;
	}

	@Override
	public Constants.GEO_TYPE getGeoType() {
		return this.geoType;
	}

	protected void setPropertys(StringBuilder sbproperty, String[] propertyFields, Object[] propertyObject,
			Object... otherProperties) {
		// With no property values, otherProperties are skipped too and nothing is appended.
		if (propertyObject == null || propertyObject.length == 0) {
			return;
		}
		Object o = null;
		String value = null;
		for (int i = 0; i < propertyObject.length; i++) {
			o = propertyObject[i];
			if (o != null) {
				if (o instanceof Date) {
					// Dates are written as epoch milliseconds.
					value = ((Date) o).getTime() + "";
				} else {
					value = o.toString();
				}
			} else {
				value = null;
			}
			// Null or empty values still add a separator, which keeps field positions aligned.
			if (value == null || value.length() == 0) {
				sbproperty.append(featureSpace);
			} else {
				sbproperty.append(featureSpace).append(value);
			}
		}

		for (int i = 0; i < otherProperties.length; i++) {
			o = otherProperties[i];
			if (o != null) {
				value = o.toString();
			} else {
				value = null;
			}
			if (value == null || value.length() == 0) {
				sbproperty.append(featureSpace);
			} else {
				sbproperty.append(featureSpace).append(value);
			}
		}
		// Each value was written with a leading separator; removing the first one leaves the
		// values joined by it.
		sbproperty.delete(0, featureSpace.length());
	}

	public StringBuilder getFeature() {
		// Creates the calling thread's entry on first use; the key is that thread's own id, so no
		// other thread creates it.
		Long threadId = Thread.currentThread().getId();
		StringBuilder feature = featureMap.get(threadId);
		if (feature == null) {
			feature = new StringBuilder();
			featureMap.put(threadId, feature);
		}
		return feature;
	}

	public DynamicByteBuffer getCoordinatesBuffer() {
		// Same per-thread lazy creation as getFeature.
		Long threadId = Thread.currentThread().getId();
		DynamicByteBuffer coordinatesBuffer = coordinatesBufferMap.get(threadId);
		if (coordinatesBuffer == null) {
			coordinatesBuffer = new DynamicByteBuffer();
			coordinatesBufferMap.put(threadId, coordinatesBuffer);
		}
		return coordinatesBuffer;
	}

	public List<Rectangle> getRectangles() {
		Long threadId = Thread.currentThread().getId();
		List<Rectangle> rectList = rectanglesMap.get(threadId);
		if (rectList == null) {
			rectList = new ArrayList<>();
			rectanglesMap.put(threadId, rectList);
		}
		return rectList;
	}

	public IntBuilder getOffsetIndex() {
		Long threadId = Thread.currentThread().getId();
		IntBuilder offsetIndex = offsetIndexMap.get(threadId);
		if (offsetIndex == null) {
			offsetIndex = new IntBuilder();
			offsetIndexMap.put(threadId, offsetIndex);
		}
		return offsetIndex;
	}

	public Integer getOffset() {
		Long threadId = Thread.currentThread().getId();
		Integer offset = offsetMap.get(threadId);
		// A thread's first geometry starts at offset 0 of its own buffer.
		if (offset == null) {
			offset = 0;
			offsetMap.put(threadId, offset);
		}
		return offset;
	}

	public void setOffset(Integer offset) {
		Long threadId = Thread.currentThread().getId();
		offsetMap.put(threadId, offset);
	}

	private boolean isExceed() {
		return false;
	}

	public int getCoordinatesSize() {
		// Sum of the current positions of all threads' coordinate buffers.
		return coordinatesBufferMap.values().stream().mapToInt(buffer -> buffer.position()).sum();
	}

	public void clear() {
		// Drops all per-thread data, so the next getData starts empty; area and the counters are
		// kept.
		coordinatesBufferMap.clear();
		featureMap.clear();
		offsetIndexMap.clear();
		offsetMap.clear();
		rectanglesMap.clear();
	}

	public double getArea() {
		return area;
	}

	public void setArea(double area) {
		this.area = area;
	}

	public int getUnModifiedNum() {
		return unModifiedNum;
	}

	public void setUnModifiedNum(int unModifiedNum) {
		this.unModifiedNum = unModifiedNum;
	}

	public int getLastSize() {
		return lastSize;
	}

	public void setLastSize(int lastSize) {
		this.lastSize = lastSize;
	}

	public int getUnFlushNum() {
		return unFlushNum;
	}

	public void setUnFlushNum(int unFlushNum) {
		this.unFlushNum = unFlushNum;
	}

	/**
	 * 从面积减去subArea
	 */
	public void substractArea(double subArea) {
		this.area -= subArea;
	}

	@Override
	public ConcurrentFeatureDoubleWriter clone() {
		// The clone shares per-thread contents, as the copy constructor describes.
		return new ConcurrentFeatureDoubleWriter(this);
	}
}
