/*
 * Assembles named layers into one binary tile. Layers are added either as finished buffers or
 * built from a LayerContentModel, and they are kept by name in insertion order. getVectorBuffer
 * then concatenates them behind a random header, a type name and an index of layer names and
 * lengths.
 */
package com.garralin.vtile.transform.tools.varint;

import com.garralin.vtile.transform.tools.DynamicByteBuffer;
import com.garralin.vtile.transform.tools.varint.model.LayerContentModel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xerial.snappy.Snappy;

/**
 * 
 * @类功能说明: 自定义二进制格式的pbf文件建造器
 */
public class VarintBuilder {
	private int headerLength;
	private static String vectorName = "vector";
	private static String encoding = "utf8";
	/**
	 * Appended after every feature value, the last one included, before the joined text is
	 * compressed.
	 */
	private static String space = "#@";
	private Map<String,ByteBuffer> layerMap;
	
	
	public VarintBuilder(int headerLength) {
		this.headerLength = headerLength;
		this.layerMap = new LinkedHashMap<>();
	}
	
	public void addLayerBuffer(String layerName,ByteBuffer layerVarintBuffer){
		// Null or empty buffers are ignored; a name already present is replaced but keeps its
		// original place in the order.
		if(layerVarintBuffer == null || layerVarintBuffer.limit() == 0){
			return;
		}
		this.layerMap.put(layerName, layerVarintBuffer);
	}
	
	/**
	 * @Description 通过LayerContentModel对象对图层增加直接读取
	 * @Param [layerName 图层名称, layerContentModel 图层对象]
	 * @return void
	 **/
	public void addLayerByLayerContentModel(String layerName,LayerContentModel layerContentModel) throws IOException {
		ByteBuffer headerProBuffer = layerContentModel.getLayerHeaderProBuffer();
		List<String[]> featureBufferArray = layerContentModel.getFeatureArray();
		List<byte[]> coordinateBufferArray = layerContentModel.getCoordinateBufferArray();
		// The offset table and the concatenated coordinates come from the same list, so each pair
		// locates one chunk within coordinateBuffer.
		ByteBuffer coordinateOffsetBuffer = 
				this._buildIndexBuffer(coordinateBufferArray);
		ByteBuffer coordinateBuffer = 
				this.byteListConcat(coordinateBufferArray);
		ByteBuffer layerVarintBuffer = 
				this._builderLayerBuffer(layerName, headerProBuffer, 
				featureBufferArray, coordinateOffsetBuffer, coordinateBuffer);
		this.layerMap.put(layerName, layerVarintBuffer);
	}
	
	public void removeLayer(String layerName){
		this.layerMap.remove(layerName);
	}
	
	public ByteBuffer getVectorBuffer() throws Exception{
		if(this.layerMap.isEmpty())
			return null;
		DynamicByteBuffer layerData = new DynamicByteBuffer();
		DynamicByteBuffer indexBuf = new DynamicByteBuffer();
		for(String layerName : this.layerMap.keySet()){
			ByteBuffer layerBuf = this.layerMap.get(layerName);
			byte[] layerNameBytes = layerName.getBytes(encoding);
			// Index entry per layer: name length, UTF-8 name bytes, then the layer buffer's limit
			// as its size, in the same order the layer data is appended.
			indexBuf.putInt(layerNameBytes.length);
			indexBuf.put(layerNameBytes);
			indexBuf.putInt(layerBuf.limit());
			layerData.put(layerBuf);
		}
		indexBuf.flip();
		layerData.flip();
		
		DynamicByteBuffer vectorbuffer = new DynamicByteBuffer();
		byte[] typeByte = vectorName.getBytes(encoding);
		vectorbuffer.put(this.getHeaderArray(this.headerLength));
		vectorbuffer.putInt(typeByte.length);
		vectorbuffer.put(typeByte);
		// A fixed zero sits between the type name and the index length.
		vectorbuffer.putInt(0);
		vectorbuffer.putInt(indexBuf.limit());
		vectorbuffer.put(indexBuf);
		vectorbuffer.put(layerData);

		vectorbuffer.flip();
		return vectorbuffer.getBuffer();
	}
	
	private ByteBuffer _builderLayerBuffer(String layerName, ByteBuffer headerProBuffer,
			List<String[]> featureArray,ByteBuffer coordinateOffsetBuffer,ByteBuffer coordinateBuffer) throws IOException{
		int headerProLength = headerProBuffer.limit();
		
		// Features are joined into one string and compressed with Snappy, so readers must
		// decompress and split on the separator.
		StringBuffer featureStr = new StringBuffer();
		for(String[] features : featureArray){
			for(String feature : features){
				featureStr.append(feature).append(space);	
			}
		}
		
		byte[] featureBytes = Snappy.compress(featureStr.toString());
		int featureLength = featureBytes.length;
		
		int offsetLength = coordinateOffsetBuffer.limit();
		DynamicByteBuffer buffer = new DynamicByteBuffer();
		buffer.put(this.getHeaderArray(headerLength));
		buffer.putInt(headerProLength);
		buffer.put(headerProBuffer);
		buffer.putInt(featureLength);
		buffer.put(featureBytes);
		buffer.putInt(offsetLength);
		buffer.put(coordinateOffsetBuffer);
		// The coordinate bytes carry no length prefix; they fill the rest of the layer buffer
		// after the offset table.
		buffer.put(coordinateBuffer);
		buffer.flip();
		return buffer.getBuffer();
	}
	
	private ByteBuffer _buildIndexBuffer(List<byte[]> bufferArray){
		DynamicByteBuffer buffer = new DynamicByteBuffer();
		int offset = 0;
		int length = 0;
		for(int i = 0 ; i < bufferArray.size(); i++){
			length = bufferArray.get(i).length;
			// Offsets accumulate: chunk lengths 3 and 5 give pairs (0,3) and (3,5), each number
			// written with int2Variant, so nonzero values are zigzag-mapped.
			buffer.put(EncodingVarint.int2Variant(offset));
			buffer.put(EncodingVarint.int2Variant(length));
			offset += length;
		}
		buffer.flip();
		return buffer.getBuffer();
	} 
	
	private ByteBuffer byteListConcat(List<byte[]> list){
		DynamicByteBuffer buffer = new DynamicByteBuffer();
		for(byte[] bs : list){
			buffer.put(bs);
		}
		buffer.flip();
		return buffer.getBuffer();
	}
	
	private byte[] getHeaderArray(int headerLength){
		byte[] harr = new byte[headerLength];
		for(int i = 0 ; i < headerLength ; i++){
			// Header bytes are random, so a reader can only skip headerLength bytes, not check
			// them; values above 127 wrap to negative bytes.
			harr[i] = (byte) _getRandomNum();
		}
		return harr;
	}
	
	private int _getRandomNum() {
		int Min = 50;
		int Max = 130;
		double Rand = Math.random();
		// Math.round spreads the 0 to 80 range unevenly: 50 and 130 each come up half as often as
		// the values between them.
		int Result = (int) (Min + Math.round(Rand * (Max - Min)));
		return Result;
	}

}
