package com.garralin.vtile.transform.writer;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.spatial.Constants;

/**
 * The implementations here expect this order: beginFeature, coordinates, then properties,
 * endFeature for each feature, then endTile before getData.
 */
public interface Writer {
	/**
	 * 一块Tile开始计算
	 */
	void beginTile();

	void endTile();

	/**
	 * 下一条记录
	 */
	void featureNext();

	void beginFeature();

	void endFeature();
	
	/**
	 * 当开始处理一个要素时设置属性
	 * @param geoType：几何图形类型
	 * @param propertyFields：指定的属性列表
	 * @param propertyObject：属性值列表
	 */
	void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject);
	/**
	 * 复合要素开始一条路径
	 */
	void beginPath();

	void endPath();
	
	void addFull(Boolean clockwise);

    /**
     * 生成要素的属性部分
     */
	<T> T createPropertysPart(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject);

	/**
	 * 接受属性，并存起来
	 */
	void setPropertysPart(Object part);

	/**
	 * 增加一组坐标
	 * 
	 * @param points
	 *            点集合
	 * @param times
	 *            乘数，暂时无用
	 */
	void addCoordinates(DoubleBuilder points, double times);

	void addCoordinates(double[] points, double times);

	/**
	 * 增加单个坐标
	 * 
	 * @param x
	 *            x坐标值
	 * @param y
	 *            y坐标值
	 * @param times
	 *            乘数，暂时无用
	 */
	void addCoordinates(double x, double y, double times);

	/**
	 * 取数据
	 * 
	 * @return 数据
	 */
	<T> T getData();

	Integer getAccuracy();

	void setGeoType(Constants.GEO_TYPE geoType);

	Constants.GEO_TYPE getGeoType();

	/**
	 * 服务端根据各个layer写tile的开始
	 */
	void beginServerTile();

	/**
	 * 服务端根据各个layer写tile
	 * 
	 * @param layerId
	 *            图层id
	 * @param bytes
	 *            内容
	 */
	void addLayer(String layerId, byte[] bytes);

	/**
	 * 服务端根据各个layer写tile的结束
	 */
	void endServerTile();
	
	/**
	 * 设置多边形超区标识
	 * @param yes 是否超区
	 */
	public abstract void setExceed(boolean yes);
}
