/*
 * Cuts one batch of feature rows into tiles in a single pass: each row's geometry is converted and
 * removed from a copy of the row, per-level save, simplify and one-point-feature maps are set on
 * the data holder, the feature is handed to the screen locator, and the holder advances. Levels
 * run from the main holder's level down cell.getDown() levels. A cancelled cell stops the loop at
 * the next row.
 */
package com.garralin.vtile.transform.cell.process;

import com.alibaba.druid.support.json.JSONUtils;
import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.model.data_service.DataServiceAdvancedOptions;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CutTileProcesser extends AbstractProcesser<GeoBuffer> implements IProcesser<GeoBuffer> {

	private static Logger logger = LoggerFactory.getLogger(CutTileProcesser.class);

	ExtentDataHolderArray extentDataHolderArray;

	ScreenLoction screenLoction;

	/**
	 * Layer settings by level, read once; levels without an entry get save false and no simplify
	 * or one-point entry.
	 */
	private final Map<Integer, ILayerLevel> layerLevelMap;

	public CutTileProcesser(ITileCutterCell cell, ILayer layer, ExtentDataHolderArray dataHolderArray,
			ScreenLoction screenLoction) {
		super(cell, layer);
		this.extentDataHolderArray = dataHolderArray;
		this.screenLoction = screenLoction;
		this.layerLevelMap = layer.getLevelMap();
	}

	/**
	 * propertyFields loses the geometry name once so it lines up with every stripped row.
	 */
	@Override
	public void process(List<Object[]> dataArr, String[] propertyFields, int idIndex, int spatialIndex) {
		propertyFields = ArrayUtils.remove(propertyFields, spatialIndex);

		for (Object[] data : dataArr) {
			if (cell.isCancel())
				return;

			GeoBuffer geo = ((Geom) data[spatialIndex]).toGeoBuffer();
			// ArrayUtils.remove gives a new array; the rows in dataArr keep their geometry.
			data = ArrayUtils.remove(data, spatialIndex);

			Map<Integer, Boolean> saveMap = createSaveMap(propertyFields, data);
			Map<Integer, Double> simplifyMap = createSimplifyMap();
			Map<Integer, Boolean> ignoreOnePointFeatureMap = createIgnoreOnePointFeatureMap();

			extentDataHolderArray.setSaveMap(saveMap);
			extentDataHolderArray.setSimplifyMap(simplifyMap);
			extentDataHolderArray.setIgnoreOnePointFeatureMap(ignoreOnePointFeatureMap);

			// Only switches cutting off, never back on.
			if (!layer.getCutOutScreen()){
				extentDataHolderArray.setCutOutScreen(false);
			}

			try {
				this.screenLoction.toScreenLoction(geo, extentDataHolderArray, propertyFields, data, idIndex);
			} catch (Exception e) {
				e.printStackTrace();
				if (GlobalTileSettings.SHOW_ERROR_DATA) {
					logger.error("数据异常：{}, id:{}, 数据详情：\n{} {}", e.getMessage(), data[idIndex],
							JSONUtils.toJSONString(data), geo.toWkt());
				}
				throw e;
			}

			// 移动到下一个
			extentDataHolderArray.next();
		}
	}

	/**
	 * Keys every level from the main level to the main level plus cell.getDown(); e.g. level 5
	 * with down 1 gives 5 and 6, false where layerLevelMap has no level.
	 */
	private Map<Integer, Boolean> createSaveMap(String[] fieleNames, Object[] data) {
		Map<Integer, Boolean> saveMap = new HashMap<Integer, Boolean>();

		int beginLevel = extentDataHolderArray.getMainHolder().getLevel();
		int endLevel = beginLevel + cell.getDown();

		ILayerLevel layerLevel = null;
		for (int i = beginLevel; i <= endLevel; i++) {
			layerLevel = layerLevelMap.get(i);
			if (layerLevel == null) {
				saveMap.put(i, false);
			} else {
				Boolean save;
				{
					try {
						save = layerLevel.isFeatureSave(fieleNames, data);
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e.getMessage());
					}
				}
				saveMap.put(i, save);
			}
		}

		return saveMap;
	}

	/**
	 * Only configured levels get a key, holding their data service's simplify option.
	 */
	private Map<Integer, Double> createSimplifyMap() {
		Map<Integer, Double> simplifyMap = new HashMap<Integer, Double>();

		int beginLevel = extentDataHolderArray.getMainHolder().getLevel();
		int endLevel = beginLevel + cell.getDown();

		ILayerLevel layerLevel = null;
		for (int i = beginLevel; i <= endLevel; i++) {
			layerLevel = layerLevelMap.get(i);
			if (layerLevel != null) {
				DataServiceAdvancedOptions advancedOptions = layerLevel.getDataSet().getDataService()
						.getBean().getAdvancedOptions();
				simplifyMap.put(i, advancedOptions.getSimplify());
			}
		}

		return simplifyMap;
	}

	/**
	 * Like createSimplifyMap, holding whether one-point features are ignored.
	 */
	private Map<Integer, Boolean> createIgnoreOnePointFeatureMap() {
		Map<Integer, Boolean> ignoreOnePointFeatureMap = new HashMap<Integer, Boolean>();

		int beginLevel = extentDataHolderArray.getMainHolder().getLevel();
		int endLevel = beginLevel + cell.getDown();

		ILayerLevel layerLevel = null;
		for (int i = beginLevel; i <= endLevel; i++) {
			layerLevel = layerLevelMap.get(i);
			if (layerLevel != null) {
				DataServiceAdvancedOptions advancedOptions = layerLevel.getDataSet().getDataService()
						.getBean().getAdvancedOptions();
				ignoreOnePointFeatureMap.put(i, advancedOptions.isIgnoreOnePointFeature());
			}
		}

		return ignoreOnePointFeatureMap;
	}

}
