/*
 * Collects each feature's property values as strings, plus the varint coordinate stream built by
 * the inherited VarintWriter methods. It can return one feature on demand or pack everything into
 * one tile byte array. setPropertysPart runs once per feature: it stores that feature's values and
 * counts the feature. The inherited addCoordinates and endFeature calls fill the offset index.
 * endTile must run before getFeatures or getData, because it copies the coordinate buffer into an
 * array and discards the buffer.
 */
package com.garralin.vtile.transform.writer;

import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.transform.tools.PropertyUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.xerial.snappy.Snappy;

public class VarintFeatureWriter extends VarintWriter implements Writer {
	private static byte[] spacingBytes;
	private static byte[] headerArr;
	private static Properties pro=PropertyUtil.readProperties("conf/varint.properties");
	static{
		// Each comma-separated entry must parse as a byte (-128..127), or loading the class fails.
		String[] spacingArr=pro.getProperty("spacingArr").split(",");
		spacingBytes=new byte[spacingArr.length];
		for(int i=0;i<spacingArr.length;i++){
			spacingBytes[i]=Byte.valueOf(spacingArr[i]);
		}
		
		int headerSize=Integer.valueOf(pro.getProperty("headerSize"));
		headerArr=new byte[headerSize];
		Random random = new Random();
		for(int i=0;i<headerSize;i++){
			// The header bytes are random values from 1 to 70, drawn again each time the class is
			// initialized.
			headerArr[i]=Byte.valueOf((random.nextInt(70)+1)+"");;
		}
	}
	
	List<String> props=new ArrayList<String>();//属性值
	byte[] coodinateByteArr;
	int size;
	
    public VarintFeatureWriter() {
    	super();
    }
    
    @Override
	public void endTile() {
		// flip sets the limit to the bytes written so that only those are copied. After this the
		// buffer is null, so any later addCoordinates call on this writer would fail.
		coordinatesBuffer.flip();
		coodinateByteArr = coordinatesBuffer.getByteArray();
		coordinatesBuffer = null;
	}
    
    @Override
    public void setPropertysPart(Object part) {
    	// part must be an Object[]. A null value is stored as an empty string, so each feature
    	// adds exactly propsArr.length entries.
    	Object[] propsArr=(Object[])part;
    	int len=propsArr.length;
    	for(int i=0;i<len;i++){
    		props.add(propsArr[i]==null?"":propsArr[i].toString());
    	}
    	size++;
    }
    
    @Override
    public Object createPropertysPart(Constants.GEO_TYPE geoType, String[] propertyFields,Object[] propertyObject) {
    	this.geoType=geoType;
    	// Returns the values unchanged; setPropertysPart turns them into strings later.
    	return propertyObject;
    }
    
    public Object[] getFeatures(int index){
    	// Assumes every feature stored the same number of values. For example, 6 values over 2
    	// features gives 3 fields, so feature 1 reads entries 3 to 5. If no feature was stored,
    	// size() is 0 and this division throws.
    	int fieldsNum=props.size()/size();
    	String[] props=new String[fieldsNum];
    	for(int i=0;i<fieldsNum;i++){
    		props[i]=this.props.get(index*fieldsNum+i);
    	}
    	// offsetIndex holds an (offset, length) pair per feature, so feature 1 reads entries 2 and
    	// 3. The wrapped buffer shares coodinateByteArr rather than copying it.
    	int offset=offsetIndex.get(index*2);
    	int length=offsetIndex.get(index*2+1);
    	ByteBuffer coordinateBuf=ByteBuffer.wrap(coodinateByteArr,offset,length);
    	return new Object[]{props,coordinateBuf};
    }

    public byte[] getData() {
    	try {
	    	if(props.size()==0){
	    		return new byte[0];
	    	}
	        ByteBuffer offsetIndexBuffer = getOffsetByte();
	        offsetIndexBuffer.flip();

	        // All features' values are flattened into one string in storage order, separated by
	        // featureSpace.
	        String feature=StringUtils.join(props,featureSpace);
	        byte[] snappyBytes = Snappy.compress(feature.getBytes(encoding));
	        int featureLength = snappyBytes.length;

	        String headPro = "gType:" + geoType.name();
	        byte[] headProByte =  Snappy.compress(headPro.getBytes(encoding));

	        int indexLength = offsetIndexBuffer.limit();
	        // 12 covers the three 4-byte length prefixes written below. The coordinate bytes carry
	        // no prefix and run to the end of the array.
	        int total = 12 + headerArr.length + headProByte.length + snappyBytes.length + offsetIndexBuffer.limit() + coodinateByteArr.length;

	        ByteBuffer layerBuffer = ByteBuffer.allocate(total);

	        
	        layerBuffer.put(headerArr);

	        layerBuffer.putInt(headProByte.length);
	        layerBuffer.put(headProByte);

	        layerBuffer.putInt(featureLength);
	        layerBuffer.put(snappyBytes);

	        layerBuffer.putInt(indexLength);
	        layerBuffer.put(offsetIndexBuffer);

	        layerBuffer.put(coodinateByteArr);

	        layerBuffer.flip();
	        return layerBuffer.array();
    	}catch (Exception e) {
    		throw new ServerException(e.getMessage());
    	}
    }

	public int size() {
		return size;
	}
	
	public static void main(String[] args) {
		String a="aa#@bb#@cc";
		a.split("#@");
	}

}
