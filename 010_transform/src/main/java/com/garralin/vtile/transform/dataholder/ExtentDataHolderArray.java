/*
 * Defines a group of ExtentDataHolder objects built around one main grid extent and a depth of
 * levels below it. Per-level maps decide saving, simplification tolerance and whether single-point
 * features are ignored. The lifecycle calls mirror those of a single holder so that one call can
 * reach the whole group.
 */
package com.garralin.vtile.transform.dataholder;

import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.grid.extent.GridExtent;

import java.util.Map;

public interface ExtentDataHolderArray {

	public int getDownLevel();

	public GridExtent getMainGridExtent();

	public ExtentDataHolder getMainHolder();

	public void boxsetReset();

	public void setSaveMap(Map<Integer, Boolean> saveMap);

	public void setSimplifyMap(Map<Integer, Double> simplifyMap);

	public void setIgnoreOnePointFeatureMap(Map<Integer, Boolean> ignoreOnePointFeatureMap);

	public void setCutOutScreen(Boolean cutOutScreen);

	public <Holder extends ExtentDataHolder> Holder[] getExtentDataHolderArr();

	public Boolean isSave(Integer level);

	public Boolean isIgnoreOnePointFeature(Integer level);

	public Double getSimplify(Integer level);

	public void resetProcessedCache();

	public void begin();

	public void next();

	public void end();

	public void beginFeature();

	public void endFeature();

	public void featureMunltiGeometryNextPart();

	public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject);

	public void beginPath();

	public void endPath();

	public void setExtentDataHolderArr(ExtentDataHolder[] extentDataHolderArr);
}
