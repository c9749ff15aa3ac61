/*
 * Encodes tile features into a compact binary form. Coordinates are scaled by the configured
 * precision, delta-encoded as varints and appended to a growing buffer. Property text is joined
 * with featureSpace and Snappy-compressed, and each non-empty feature gets an offset/length pair.
 * A feature is built in this order: beginFeature, then addCoordinates, then setPropertysPart, then
 * endFeature. getData packs a single layer when geoType is set; otherwise it packs the layers
 * given to addLayer into a container labelled "vector".
 */
package com.garralin.vtile.transform.writer;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.commons.util.IntBuilder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.transform.tools.DynamicByteBuffer;
import com.garralin.vtile.transform.tools.PropertyUtil;
import com.garralin.vtile.transform.tools.varint.EncodingVarint;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.xerial.snappy.Snappy;

public class VarintWriter implements Writer {
	/**
	 * Accumulated property text: each accepted feature's part followed by featureSpace.
	 */
	protected StringBuilder feature;
	protected Integer accuracy = 1;
	protected DynamicByteBuffer coordinatesBuffer;
	/**
	 * Holds a start/length pair into coordinatesBuffer for each feature that received coordinates.
	 */
	protected IntBuilder offsetIndex;
	protected Map<String, ByteBuffer> layerMap;
	/**
	 * Position in coordinatesBuffer where the current feature's bytes begin.
	 */
	protected Integer offset;
	protected Constants.GEO_TYPE geoType;
	public static byte[] spacingBytes;
	private static byte[] headerArr;
	private static Properties pro = PropertyUtil.readProperties("conf/varint.properties");
	private static int precision;
	protected Boolean isNull;//标识当前正在处理的feature是否为null
	protected Boolean exceed=false;//标识这块瓦片是否超区，默认false
	public static String featureSpace = "#@";//要素之间的分隔符
	protected static String encoding = "utf-8";//字符编码
	
	static {
		// Multiplier applied before the int cast; for example, precision 100 turns 1.239 into 123,
		// since the cast truncates toward zero.
		precision = Integer.valueOf(pro.getProperty("precision"));
		String[] spacingArr = pro.getProperty("spacingArr").split(",");
		spacingBytes = new byte[spacingArr.length];
		for (int i = 0; i < spacingArr.length; i++) {
			spacingBytes[i] = Byte.valueOf(spacingArr[i]);
		}

		int headerSize = Integer.valueOf(pro.getProperty("headerSize"));
		headerArr = new byte[headerSize];
		// 随机生成文件头，取值范围 1~70
		Random random = new Random();
		for (int i = 0; i < headerSize; i++) {
			headerArr[i] = Byte.valueOf((random.nextInt(70) + 1) + "");
			;
		}
	}

	public VarintWriter() {
		layerMap = new LinkedHashMap<String, ByteBuffer>();
		feature = new StringBuilder();
		coordinatesBuffer = new DynamicByteBuffer();
		offsetIndex = new IntBuilder();
		offset = 0;
		isNull=false;
	}

	public void beginTile() {

	}

	public void endTile() {

	}

	public void featureNext() {

	}

	public void beginFeature() {
		// The feature counts as empty until an addCoordinates call writes points. While it is
		// empty, setPropertysPart and endFeature do nothing, so properties must be set after the
		// coordinates.
		isNull=true;
	}

	public void endFeature() {
		if(isNull==true){//如果是空的就退出
			return;
		}
		
		// Example: offset 10 and position 25 record the pair (10, 15), and the next feature starts
		// at 25.
		int length = coordinatesBuffer.position() - offset;

		offsetIndex.add(offset);
		offsetIndex.add(length);

		offset = coordinatesBuffer.position();
	}
	
	public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields,Object[] propertyObject) {
		this.geoType = geoType;
	}


	public void beginPath() {
	
	}

	public void endPath() {
	
	}
	
	public void addFull(Boolean clockwise) {
	
	}
	
	
    /**
     * 将属性值转换成指定的格式输出
     */
	@Override
	public Object createPropertysPart(Constants.GEO_TYPE geoType, String[] propertyFields,Object[] propertyObject) {
		this.geoType = geoType;
		StringBuilder sb=new StringBuilder();
		// Builds the text form of the values; the StringBuilder is what setPropertysPart later
		// appends.
		setPropertys(sb, propertyFields, propertyObject);
		return sb;
	}

	/**
	 * 接受属性，并存起来
	 */
	@Override
	public void setPropertysPart(Object part) {
		if(isNull==true){//如果是空的就退出
			return;
		}
		
		feature.append(part).append(featureSpace);
	}

	public void addCoordinates(DoubleBuilder points, double times) {
		int size = points.size();
		if (size == 0) {// 如果为空就退出
			return;
		}
		isNull=false;

		// A second or later coordinate group of the same feature is preceded by spacingBytes. The
		// first group writes none because nothing has been written since offset.
		if (coordinatesBuffer.position() != offset) {
			coordinatesBuffer.put(spacingBytes);
		}

		// The deltas restart at 0 for each group, so the first point is stored absolute. Example
		// with precision 100: (1.0, 2.0), (1.5, 2.0) gives 100, 200, then 50, 0.
		int oldX = 0;
		int oldY = 0;
		for (int i = 0; i < size / 2; i++) {
			int x = (int) (points.get(i * 2) * precision);
			int y = (int) (points.get(i * 2 + 1) * precision);
			coordinatesBuffer.put(EncodingVarint.int2Variant(x - oldX));
			coordinatesBuffer.put(EncodingVarint.int2Variant(y - oldY));

			oldX = x;
			oldY = y;
		}
	}

	public void addCoordinates(double[] points, double times) {
		int size = points.length;
		if (size == 0) {// 如果为空就退出
			return;
		}
		isNull=false;

		if (coordinatesBuffer.position() != offset) {
			coordinatesBuffer.put(spacingBytes);
		}

		int oldX = 0;
		int oldY = 0;
		for (int i = 0; i < size / 2; i++) {
			int x = (int) (points[i * 2] * precision);
			int y = (int) (points[i * 2 + 1] * precision);

			coordinatesBuffer.put(EncodingVarint.int2Variant(x - oldX));
			coordinatesBuffer.put(EncodingVarint.int2Variant(y - oldY));

			oldX = x;
			oldY = y;
		}
	}

	/**
	 * 增加单个坐标：x y 坐标
	 */
	@Override
	public void addCoordinates(double x, double y, double times) {
		// A single point is not delta-encoded; its scaled values are written as-is.
		isNull=false;
		
		if (coordinatesBuffer.position() != offset) {
			coordinatesBuffer.put(spacingBytes);
		}

		int xi = (int) (x * precision);
		int yi = (int) (y * precision);
		coordinatesBuffer.put(EncodingVarint.int2Variant(xi));
		coordinatesBuffer.put(EncodingVarint.int2Variant(yi));
	}

	protected ByteBuffer getOffsetByte() {
		// Reserves 4 bytes per entry. Every encoded entry must fit within that, or put throws an
		// overflow that getData turns into a null result.
		ByteBuffer buffer = ByteBuffer.allocate(offsetIndex.size() * 4);
		for (int i = 0; i < offsetIndex.size(); i++) {
			buffer.put(EncodingVarint.int2Variant(offsetIndex.get(i)));
		}
		return buffer;
	}

	public byte[] getData() {
		// Header byte 0 carries the exceed flag (1 or 0) and replaces the random value, in this
		// call's own copy of the static headerArr, so writers do not share it.
		byte[] header = headerArr.clone();
		if (isExceed()){
			header[0] = 1;
		}else{
			header[0] = 0;
		}
	
		try {

			// A non-null geoType selects the single-layer format; a null geoType selects the
			// layer-container format.
			if (geoType != null) {
				if (feature.length()==0) {
					return new byte[0];
				}

				// flip makes limit() the count of coordinate bytes, which the total below relies
				// on.
				coordinatesBuffer.flip();

				ByteBuffer offsetIndexBuffer = getOffsetByte();
				offsetIndexBuffer.flip();

				byte[] snappyBytes = Snappy.compress(feature.toString().getBytes(encoding));
				int featureLength = snappyBytes.length;

				String headPro = "gType:" + geoType.name();
				byte[] headProByte =  Snappy.compress(headPro.getBytes(encoding));

				int indexLength = offsetIndexBuffer.limit();
				// 12 covers three 4-byte ints. The layout is: header, gType length and text,
				// feature length and text, index length and index, then the coordinate bytes up to
				// the end.
				int total = 12 + headerArr.length +headProByte.length  + snappyBytes.length + offsetIndexBuffer.limit() + coordinatesBuffer.limit();

				ByteBuffer layerBuffer = ByteBuffer.allocate(total);

				layerBuffer.put(header);

				layerBuffer.putInt(headProByte.length);
				layerBuffer.put(headProByte);

				layerBuffer.putInt(featureLength);
				layerBuffer.put(snappyBytes);

				layerBuffer.putInt(indexLength);
				layerBuffer.put(offsetIndexBuffer);

				layerBuffer.put(coordinatesBuffer.getByteArray());

				layerBuffer.flip();
				return layerBuffer.array();
			} else {
				
				if(layerMap.isEmpty()){
					return new byte[0];
				}

				Iterator<String> it = layerMap.keySet().iterator();
				
				// Reserves 240 bytes per layer for 4 bytes of key length, the key bytes and 4
				// bytes of data length. This leaves room for keys of up to 232 UTF-8 bytes.
				ByteBuffer indexBuf = ByteBuffer.allocate(layerMap.size() * 240);
				int length = 0;

				while (it.hasNext()) {
					String key = it.next();
					ByteBuffer buf = layerMap.get(key);
					// The first pass only sizes dataBuf; the second pass fills both buffers in the
					// same map order.
					length += buf.limit() + 4 + key.getBytes(encoding).length;
				}

				ByteBuffer dataBuf = ByteBuffer.allocate(length);

				it = layerMap.keySet().iterator();

				while (it.hasNext()) {
					String key = it.next();
					ByteBuffer buf = layerMap.get(key);
					indexBuf.putInt(key.getBytes(encoding).length);
					indexBuf.put(key.getBytes(encoding));
					indexBuf.putInt(buf.limit());
					// This put advances the position of the stored layer buffer.
					dataBuf.put(buf);
				}

				indexBuf.flip();
				dataBuf.flip();

				//类型固定为vector
				byte[] typeByte = "vector".getBytes(encoding);
				String headPro = "";
				byte[] headProByte = new byte[0];
				// The layout is: header, length of "vector" and its bytes, a zero int for the
				// empty property header, index length and index, then the layers' bytes back to
				// back.
				int total = 12 + headerArr.length +  typeByte.length  + indexBuf.limit() + dataBuf.limit();

				ByteBuffer layerBuffer = ByteBuffer.allocate(total);

				layerBuffer.put(header);

				layerBuffer.putInt(typeByte.length);
				layerBuffer.put(typeByte);

				layerBuffer.putInt(headProByte.length);

				layerBuffer.putInt(indexBuf.limit());
				layerBuffer.put(indexBuf);

				layerBuffer.put(dataBuf);

				layerBuffer.flip();

				return layerBuffer.array();
			}
		} catch (Exception e) {
			// Any failure is printed, and the method falls through to return null.
			e.printStackTrace();
		}

		return null;
		
	}

	public Integer getAccuracy() {
		return accuracy;
	}

	public void setGeoType(Constants.GEO_TYPE geoType) {
		this.geoType = geoType;
	}

	public Constants.GEO_TYPE getGeoType() {
		return geoType;
	}

	/**
	 * 将值转换成指定的格式输出
	 */
	protected void setPropertys(StringBuilder sbproperty, String[] propertyFields,Object[] propertyObject)
	{
		if (propertyFields == null || propertyFields.length==0) {
			return;
		} else {
			Object o = null;
			String value = null;
			
			// Loops over propertyObject rather than propertyFields; Date values are written as
			// epoch milliseconds. Every value is preceded by the separator, and a null or empty
			// value leaves an empty slot. For example, ["a", null, "c"] builds "#@a#@#@c".
			for (int i = 0; i < propertyObject.length; i++) {
				o = propertyObject[i];
				if (o!=null) {
//					把DATE统一处理成Long型
					if (o instanceof Date) {
						value = ((Date)o).getTime()+"";
					}else
						value = o.toString();
				}else
					value = null;
				
				if (value==null || value.length()==0) {
					sbproperty.append(featureSpace);
				} else {
					sbproperty.append(featureSpace).append(value);
				}
			}
			
			// Removes the leading separator, so the example becomes "a#@#@c".
			sbproperty.delete(0, 2);
		}
	}

	@Override
	public void beginServerTile() {

	}

	@Override
	public void addLayer(String id, byte[] bytes) {
		// A repeated id replaces the earlier bytes but keeps its first position. The
		// LinkedHashMap's insertion order is the order getData writes.
		layerMap.put(id, ByteBuffer.wrap(bytes));
	}

	@Override
	public void endServerTile() {
		

	}

	protected boolean isExceed() {
		// getData writes this flag into header byte 0.
		return exceed;
	}

	public void setExceed(boolean exceed) {
		this.exceed = exceed;
	}

}
