/*
 * Supplies the shared behaviour of holder arrays, while a subclass decides how the holders are
 * built. Each lifecycle call is forwarded to every holder in array order. The per-level save,
 * simplify and ignore-single-point maps are set through setters; a null argument builds defaults
 * covering the main level down through downLevel more levels. Getters read these maps directly, so
 * the setters must run first.
 */
package com.garralin.vtile.transform.dataholder.abstractclass;

import com.garralin.vtile.model.vector_service.layer.LayerLevelBean;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;
import com.garralin.vtile.transform.writer.Writer;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtentDataHolderArrayImpl implements ExtentDataHolderArray {

	protected GridExtent mainGridExtent;
	protected int downLevel;
	protected ExtentDataHolder[] extentDataHolderArr;
	protected Map<Integer, Boolean> saveMap = null;
	protected Map<Integer, Boolean> ignoreOnePointFeatureMap = null;
	protected Map<Integer, Double> simplifyMap = null;
	protected ExtentDataHolder mainHolder;
	/**
	 * Not assigned in this class; getBeginLevel returns whatever a subclass stores, or 0.
	 */
	protected int beginLevel;
	protected int endLevel;
	protected Class<? extends Writer> writerClazz;

	/**
	 * buildExtentArray runs last so the hook can read mainGridExtent, downLevel and writerClazz.
	 * It runs inside this constructor, before any field initializers of the subclass have run.
	 */
	public ExtentDataHolderArrayImpl(GridExtent mainGridExtent, int downLevel,
			Class<? extends Writer> writerClazz) {
		this.mainGridExtent = mainGridExtent;
		this.downLevel = downLevel;
		this.writerClazz = writerClazz;
		buildExtentArray(mainGridExtent, downLevel);
	}

	protected abstract void buildExtentArray(GridExtent mainGridExtent, int downLevel);

	@Override
	public int getDownLevel() {
		return downLevel;
	}

	@Override
	public GridExtent getMainGridExtent() {
		return mainGridExtent;
	}

	@Override
	public void begin() {
		// Like the other forwarding methods, this needs extentDataHolderArr to be set by
		// buildExtentArray or setExtentDataHolderArr; otherwise it throws NullPointerException.
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.begin();
		}
	}

	@Override
	public void boxsetReset() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.boxsetReset();
		}
	}

	@Override
	public void next() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.next();
		}
	}

	@Override
	public void end() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.end();
		}
	}

	@Override
	public void beginFeature() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.beginFeature();
		}
	}

	@Override
	public void endFeature() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.endFeature();
		}
	}

	@Override
	public ExtentDataHolder[] getExtentDataHolderArr() {
		return extentDataHolderArr;
	}

	@Override
	public Boolean isSave(Integer level) {
		// Returns null for a level missing from the map, and throws NullPointerException if
		// setSaveMap was never called.
		return saveMap.get(level);
	}

	public int getBeginLevel() {
		return beginLevel;
	}

	@Override
	public void resetProcessedCache() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.resetProcessedCache();
		}
	}

	@Override
	public Double getSimplify(Integer level) {
		// A missing level falls back to LayerLevelBean's default, not to
		// ExtentDataHolder.DEFAULT_SIMPLIFY.
		Double simplify = simplifyMap.get(level);
		if (simplify == null) {
			return LayerLevelBean.DEFAULT_SIMPLIFY_VALUE;
		}
		return simplify;
	}

	@Override
	public Boolean isIgnoreOnePointFeature(Integer level) {
		// Behaves like isSave: null for an unknown level and NullPointerException before the
		// setter runs.
		return ignoreOnePointFeatureMap.get(level);
	}

	@Override
	public ExtentDataHolder getMainHolder() {
		return mainHolder;
	}

	@Override
	public void featureMunltiGeometryNextPart() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.featureMunltiGeometryNextPart();
		}
	}

	@Override
	public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {
		// 先在主要的holder中创建属性对象
		Object part = getMainHolder().getWriter().createPropertysPart(geoType, propertyFields, propertyObject);
		if (null == part) {
			// 如果没有创建出来part，那么就让其他的所有的矢量写器都执行一次创建操作
			for (ExtentDataHolder holder : extentDataHolderArr) {
				holder.setPropertys(geoType, propertyFields, propertyObject);
			}
		} else {
			for (ExtentDataHolder holder : extentDataHolderArr) {
				holder.setGeoType(geoType);
				holder.setPropertysPart(part);
			}
		}
	}

	protected Map<Integer, Double> createEmptySimplifyMap(GridExtent mainGridExtent, int downLevel,
			Double defaultSimplify) {
		int beginLevel = mainGridExtent.getLevel();
		Map<Integer, Double> simplifyMap = new HashMap<>();
		// The range is inclusive, so main level 10 with downLevel 2 gives keys 10, 11 and 12,
		// which is downLevel + 1 entries.
		for (int level = beginLevel, size = beginLevel + downLevel; level <= size; level++) {
			simplifyMap.put(level, defaultSimplify);
		}
		return simplifyMap;
	}

	protected Map<Integer, Boolean> createEmptySaveMap(GridExtent mainGridExtent, int downLevel) {
		int beginLevel = mainGridExtent.getLevel();
		Map<Integer, Boolean> saveMap = new HashMap<>();
		for (int level = beginLevel, size = beginLevel + downLevel; level <= size; level++) {
			// By default every level in range is saved.
			saveMap.put(level, true);
		}
		return saveMap;
	}

	protected Map<Integer, Boolean> createEmptyIgnoreOnePointFeatureMap(GridExtent mainGridExtent, int downLevel) {
		int beginLevel = mainGridExtent.getLevel();
		Map<Integer, Boolean> ignoreOnePointFeature = new HashMap<>();
		for (int level = beginLevel, size = beginLevel + downLevel; level <= size; level++) {
			// By default single-point features are ignored at every level in range.
			ignoreOnePointFeature.put(level, true);
		}
		return ignoreOnePointFeature;
	}

	@Override
	public void setSaveMap(Map<Integer, Boolean> saveMap) {
		if (saveMap == null) {
			this.saveMap = createEmptySaveMap(mainGridExtent, downLevel);
		} else {
			// The caller's map is kept by reference, so later changes to it affect isSave; the
			// other two setters work the same way.
			this.saveMap = saveMap;
		}
	}

	@Override
	public void setSimplifyMap(Map<Integer, Double> simplifyMap) {
		if (simplifyMap == null) {
			this.simplifyMap = createEmptySimplifyMap(mainGridExtent, downLevel, ExtentDataHolder.DEFAULT_SIMPLIFY);
		} else {
			this.simplifyMap = simplifyMap;
		}
	}

	@Override
	public void setIgnoreOnePointFeatureMap(Map<Integer, Boolean> ignoreOnePointFeatureMap) {
		if (ignoreOnePointFeatureMap == null) {
			this.ignoreOnePointFeatureMap = createEmptyIgnoreOnePointFeatureMap(mainGridExtent, downLevel);
		} else {
			this.ignoreOnePointFeatureMap = ignoreOnePointFeatureMap;
		}
	}

	@Override
	public void setCutOutScreen(Boolean cutOutScreen) {
		// The flag is not stored here; only the holders keep it.
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.setCutOutScreen(cutOutScreen);
		}
	}

	@Override
	public void beginPath() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.beginPath();
		}
	}

	@Override
	public void endPath() {
		for (ExtentDataHolder holder : extentDataHolderArr) {
			holder.endPath();
		}
	}

	@Override
	public void setExtentDataHolderArr(ExtentDataHolder[] extentDataHolderArr) {
		// Replaces the array only; mainHolder is left as it was.
		this.extentDataHolderArr = extentDataHolderArr;
	}
}
