/*
 * Holds one grid tile's level, x, y and extent, and forwards tile, feature, path and property
 * output to its own Writer. savePoints corrects ring winding before writing coordinates, and
 * setFull writes one square outer ring covering the tile. State shared across calls includes a
 * processed-data cache, empty and full flags, the winding direction recorded by full, and a lazily
 * allocated pixel check buffer. Parent and children links place the holder in a tile tree, and the
 * holder with no parent reports itself as the main holder.
 */
package com.garralin.vtile.transform.dataholder.abstractclass;

import com.garralin.vtile.commons.util.BuilderCreator;
import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.resources.inmemoryold.IArrayFilter;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.geofeature.GeoPart;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.SampleExtentDataHolder;
import com.garralin.vtile.transform.tools.Boxset;
import com.garralin.vtile.transform.writer.Writer;

public abstract class SampleExtentDataHolderImpl implements SampleExtentDataHolder {
	protected int l;
	protected int x;
	protected int y;
	protected GridExtent extent;
	protected Writer writer;
	@Override
	public Boolean getClockwise() {
		return clockwise;
	}



	/**
	 * Set only by full(). setFull unboxes it, so full() must run first or setFull throws
	 * NullPointerException.
	 */
	protected Boolean clockwise;
	/**
	 * boxsetReset clears this cache together with the full flag.
	 */
	protected DoubleBuilder processedData; // 缓存的公共数据
	protected boolean isProcessed; // 是否有处理后的公共数据
	protected boolean isEmpty; // 是否为空（空白瓦片）
	protected boolean isFull; // 是否为满格（边界为瓦片边界）
	protected Boxset boxset;
	protected ExtentDataHolder parent;
	protected ExtentDataHolder[] children;
	protected IArrayFilter arrayFilter;
	
	protected Boolean cutOutScreen = true; 	//切图出屏判断
	/**
	 * Stays null until the first getPixelCheckBuffer call, then that same array is returned every
	 * time.
	 */
	protected byte[][] pixelCheckBuffer;
	
	public SampleExtentDataHolderImpl(GridExtent extent,Writer writer,ExtentDataHolder parent){
		this.extent =extent;
		this.l=extent.getLevel();
		this.x=extent.getX();
		this.y=extent.getY();
		// The Boxset is sized from the extent's buffer size at construction, so the extent's
		// buffer must already be set.
		this.boxset=new Boxset(extent,extent.getBufferSize());
		this.writer =writer;
		this.parent =parent;
		this.pixelCheckBuffer = null;
	}
	@Override
	public ExtentDataHolder getParent() {
		return this.parent;
	}
	@Override
	public int getL() {
		return this.l;
	}
	@Override
	public int getLevel() {
		return this.l;
	}
	@Override
	public int getX() {
		return this.x;
	}
	@Override
	public int getY() {
		return this.y;
	}
	@Override
	public GridExtent getExtent() {
		return this.extent;
	}
	@Override
	public Boxset getBoxset() {
		return this.boxset;
	}

	@Override
	public void boxsetReset(){
		// Only the boxset, the full flag and the cache are cleared; clockwise and isEmpty keep
		// their values.
		this.boxset.reset();
		this.isFull = false;
		this.processedData = null;
	}
	@Override
	public void begin() {
		writer.beginTile();
	}
	@Override
	public void next() {
		writer.featureNext();
	}
	@Override
	public void end() {
		writer.endTile();
	}
	
	@Override
	public DoubleBuilder getProcessedCache() {
		return this.processedData;
	}
	@Override
	public void setProcessedCache(DoubleBuilder processedData) {
		this.processedData =processedData;
	}


	public boolean isEmpty() {
		return this.isEmpty;
	}
	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	@Override
	public boolean isFull() {
		return isFull;
	}
	@Override
	public void full(Boolean clockwise) {
		this.isFull = true;
		this.clockwise =clockwise;
	}
	@Override
	public void resetProcessedCache(){
		if(this.processedData!=null)
		{
			this.processedData =null;
		}
	}
	@Override
	public ExtentDataHolder[] getChildren(){
		return this.children;
	}

	@Override
	public Boolean isSave() {
		return true;
	}

	@Override
	public double getSimplify() {
		return 0;
	}
	
	@Override
	public void savePoints(DoubleBuilder points, double times,GeoPart.RING_TYPE ringType) {
		// Input with at most two values, or with no ring type, is written unchanged.
		if(points.size()>2 && ringType!=null){
			double area =calculateSignedArea(points);
			// A zero area counts as not counterclockwise. Outer rings are therefore written with a
			// non-negative area, and inner rings with a non-positive one.
			boolean isCCW = area < 0;
			 //有向面积为负时为逆时针
			if(isCCW){
				if(ringType==GeoPart.RING_TYPE.outside){
					// 外环需要反转方向
					points=GeoBuffer.reverseCoordinates(points, 2);
				}
			}else{
				if(ringType==GeoPart.RING_TYPE.inside){
					points=GeoBuffer.reverseCoordinates(points, 2);
				}
			}
		}
		// The times value passes to the writer untouched, whether or not the points were reversed.
		writer.addCoordinates(points, times);
	}
	
	/**
	 * 计算面积有向值
	 */
	private double calculateSignedArea(DoubleBuilder doubleBuilder) {
		double px1 ;
		double py1 ;
		double px2 ;
		double py2 ;
		double sum = 0;
		// Coordinates are interleaved x,y pairs. For (0,0),(1,0),(1,1),(0,1) the four terms are 0,
		// 0, 0 and (1-0)*(1+1)=2, so the sum is +2 and savePoints treats the ring as not
		// counterclockwise.
		int size = doubleBuilder.size()/2;
		// j starts at the last point, so the first term joins the last point to the first. If the
		// ring repeats its first point at the end, that term is zero.
		for (int i = 0, len = size, j = len - 1; i < len; j = i++) {
			px1 = doubleBuilder.get(i*2);
			py1 = doubleBuilder.get(i*2+1);
			px2 = doubleBuilder.get(j*2);
			py2 = doubleBuilder.get(j*2+1);
			sum += (px2 - px1) * (py1 + py2);
		}
		return sum;
	}

	
	@Override
	public Boolean getCutOutScreen() {
		return this.cutOutScreen ;
	}

	@Override
	public void setCutOutScreen(Boolean cutOutScreen) {
		this.cutOutScreen = cutOutScreen;
	}

	@Override
	public void setFull() {
		//构建覆盖整个瓦片的外环
		DoubleBuilder doubleBuilder =BuilderCreator.createDouble();
		// The square runs from -0.1*base to 1.2*base on both axes, so with base 4096 its corners
		// lie at -409.6 and 4915.2. Five points are written, and the last repeats the first.
		int base=this.extent.getGrid().getBase();
		if(this.clockwise){
			doubleBuilder.append(-base * 0.1);
			doubleBuilder.append(-base * 0.1);

			doubleBuilder.append(base * 1.2);
			doubleBuilder.append(-base * 0.1);

			doubleBuilder.append(base * 1.2);
			doubleBuilder.append(base * 1.2);

			doubleBuilder.append(-base * 0.1);
			doubleBuilder.append(base * 1.2);
			
			doubleBuilder.append(-base * 0.1);
			doubleBuilder.append(-base * 0.1);

		}else{
			doubleBuilder.append(-base * 0.1);
			doubleBuilder.append(-base * 0.1);
			
			doubleBuilder.append(-base * 0.1);
			doubleBuilder.append(base * 1.2);

			doubleBuilder.append(base * 1.2);
			doubleBuilder.append(base * 1.2);
			
			doubleBuilder.append(base * 1.2);
			doubleBuilder.append(-base * 0.1);
			
			doubleBuilder.append(-base * 0.1);
			doubleBuilder.append(-base * 0.1);
		}
		// Both point orders are written as an outside ring, so savePoints reverses the
		// counterclockwise one and either branch reaches the writer in the same order.
		savePoints(doubleBuilder,1,GeoPart.RING_TYPE.outside);
	}
	@Override
	public void savePoint(double x, double y, int times) {
		// A single point is written as its own one-coordinate path.
		this.writer.beginPath();
		this.writer.addCoordinates(x, y, times);
		this.writer.endPath();
	}
	@Override
	public Integer getAccuracy() {
		return this.writer.getAccuracy();
	}
	@Override
	public void beginFeature() {
		this.writer.beginFeature();
	}
	@Override
	public void endFeature() {
		this.writer.endFeature();
	}
	@Override
	public void featureMunltiGeometryNextPart() {
		// Only the current path is closed here; the next part must open its path with beginPath.
		this.writer.endPath();
	}
	@Override
	public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {
		this.writer.setPropertys(geoType,propertyFields,propertyObject);
	}
	@Override
	public void setPropertysPart(Object part) {
		this.writer.setPropertysPart(part);
	}
	@Override
	public void setChildren(ExtentDataHolder[] childrenArr) {
		this.children=childrenArr;
	}
	@Override
	public <T> T getData() {
		return this.writer.getData();
	}
	@Override
	public Boolean isMainHolder() {
		// Only the root of a tile tree has a null parent.
		if(this.parent==null){
			return true;
		}
		return false;
	}
	
	@Override
	public Writer getWriter() {
		return this.writer;
	}


	
	@Override
	public void beginPath() {
		this.writer.beginPath();	
	}
	@Override
	public void endPath() {
		this.writer.endPath();	
	}
	@Override
	public void setGeoType(Constants.GEO_TYPE geoType) {
		this.writer.setGeoType(geoType);
	}
	@Override
	public void setExceed(boolean exceed) {
		this.writer.setExceed(exceed);
	}
	@Override
	public byte[][] getPixelCheckBuffer(){
		if(pixelCheckBuffer == null){
			int baseSize = extent.getGrid().getBaseTileSize();
			// Each side gets two extra cells, so a 256 base tile size gives a 258 by 258 array.
			// This class never clears the array between uses.
			pixelCheckBuffer = new byte[baseSize+2][baseSize+2];
		}
		return pixelCheckBuffer;
	}
}
