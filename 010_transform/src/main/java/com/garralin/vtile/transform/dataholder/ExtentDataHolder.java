/*
 * Defines a container tied to one grid extent that receives geometry through lifecycle calls for
 * the whole run, each feature, each path and each point, along with feature properties and
 * geometry type. Holders link to a parent and children, and they expose a Writer, a
 * processed-point cache, a bounding Boxset and state flags for full, save and cut-out-screen.
 */
package com.garralin.vtile.transform.dataholder;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.geofeature.GeoPart;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.tools.Boxset;
import com.garralin.vtile.transform.writer.Writer;

public interface ExtentDataHolder {
	
	/**
	 * ExtentDataHolderArrayImpl fills its simplify map with this value when no map is given.
	 */
	double DEFAULT_SIMPLIFY = 0.1;

	public int getL();

	public int getLevel();

	public int getX();

	public int getY();

	public GridExtent getExtent();

	public Boxset getBoxset();

	public void boxsetReset();

	public DoubleBuilder getProcessedCache();

	public void setProcessedCache(DoubleBuilder processedCache);

	public ExtentDataHolder getParent();

	public ExtentDataHolder[] getChildren();

	public void setChildren(ExtentDataHolder[] children);

	public void full(Boolean geoIsRect);

	public boolean isFull();

	public Boolean getClockwise();

	public Boolean isSave();

	public void resetProcessedCache();

	public double getSimplify();

	public void savePoints(DoubleBuilder points, double tolerance, GeoPart.RING_TYPE ringType);

	public Boolean getCutOutScreen();
	
	public void setFull();

	public void savePoint(double x, double y, int beginEnd);

	public Integer getAccuracy();

	public void begin();

	public void beginFeature();

	public void endFeature();

	public void next();

	public void end();

	public void featureMunltiGeometryNextPart();

	public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject);

	public void setPropertysPart(Object part);

	public void setGeoType(Constants.GEO_TYPE geoType);

	public <T> T getData();

	public Boolean isMainHolder();

	public Writer getWriter();

	public void beginPath();

	public void endPath();

	public void setCutOutScreen(Boolean cutOutScreen);
	
	public void setExceed(boolean exceed);

	public byte[][] getPixelCheckBuffer();
}
