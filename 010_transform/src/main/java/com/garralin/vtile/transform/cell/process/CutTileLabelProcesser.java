/*
 * Cuts one batch of feature rows into tiles twice: first through the layer data holder and its
 * screen locator, then through the label data holder and the label locator. Each pass strips the
 * geometry column, sets per-level save, simplify and one-point-feature maps on its holder, hands
 * each feature to its locator and advances the holder. The label pass rereads geometry from the
 * untouched rows in dataArr, so both passes must run on the same list. A cancelled cell stops
 * either loop at the next row.
 */
package com.garralin.vtile.transform.cell.process;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.data_service.DataServiceAdvancedOptions;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CutTileLabelProcesser extends AbstractProcesser<GeoBuffer> implements IProcesser<GeoBuffer> {

	private static Logger logger = LoggerFactory.getLogger(CutTileLabelProcesser.class);

	/**
	 * Receives features in the layer pass; its main holder's level also sets the level range of
	 * the maps built for both passes.
	 */
	ExtentDataHolderArray extentDataHolderArray;
	/**
	 * Receives the same features again in the label pass.
	 */
	ExtentDataHolderArray extentLabelDataHolderArray;

	ScreenLoction screenLoction;
	ScreenLoction screenLocationLabel;

	/**
	 * Layer settings by level, read once at construction; a level with no entry is saved as false.
	 */
	private final Map<Integer, ILayerLevel> layerLevelMap;

	public CutTileLabelProcesser(ITileCutterCell cell, ILayer layer, ExtentDataHolderArray dataHolderArray,
								 ExtentDataHolderArray extentLabelDataHolderArray, ScreenLoction screenLoction,
								 ScreenLoction screenLocationLabel) {
		super(cell, layer);
		this.extentDataHolderArray = dataHolderArray;
		this.extentLabelDataHolderArray = extentLabelDataHolderArray;
		this.screenLoction = screenLoction;
		this.screenLocationLabel = screenLocationLabel;
		this.layerLevelMap = layer.getLevelMap();
	}

	/**
	 * Drops the geometry name from propertyFields once, so it lines up with every row after that
	 * row's geometry is removed, then runs the layer pass before the label pass. Timing is only
	 * taken when diagnostics are on; e.g. 1534 ms is logged as 1.534 s.
	 */
	@Override
	public void process(List<Object[]> dataArr, String[] propertyFields, int idIndex, int spatialIndex) {
		propertyFields = ArrayUtils.remove(propertyFields, spatialIndex);

		long queryStart = 0;
		GridExtent extent = extentDataHolderArray.getMainGridExtent();
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info("网格 {}({}_{}_{}) 开始处理layer瓦片, 本批次数量 : {}", layer.getId(), extent.getX(), extent.getY(), extent.getLevel(), dataArr.size());
			queryStart = System.currentTimeMillis();
		}
		processLayer(dataArr, propertyFields, idIndex, spatialIndex);
		if (Log4jUtil.isDiagnoseEnable()) {
			double costSeconds = (System.currentTimeMillis() - queryStart) * 1.0 / 1000;
			logger.info("网格 {}({}_{}_{}) 处理layer瓦片结束，耗时: {} s", layer.getId(), extent.getX(), extent.getY(), extent.getLevel(), String.format("%.3f", costSeconds));
		}
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info("网格 {}({}_{}_{}) 开始处理注记瓦片, 本批次数量 : {}", layer.getId(), extent.getX(), extent.getY(), extent.getLevel(), dataArr.size());
			queryStart = System.currentTimeMillis();
		}
		processLabel(dataArr, propertyFields, idIndex, spatialIndex);
		if (Log4jUtil.isDiagnoseEnable()) {
			double costSeconds = (System.currentTimeMillis() - queryStart) * 1.0 / 1000;
			logger.info("网格 {}({}_{}_{}) 处理注记瓦片结束，耗时: {} s", layer.getId(), extent.getX(), extent.getY(), extent.getLevel(), String.format("%.3f", costSeconds));
		}
	}

	/**
	 * Layer pass: converts each row's geometry, strips it from a copy of the row, sets fresh level
	 * maps on the holder and hands the feature to screenLoction.
	 */
	private void processLayer(List<Object[]> dataArr, String[] propertyFields, int idIndex, int spatialIndex) {
		for (Object[] data : dataArr) {
			if (cell.isCancel())
				return;

			GeoBuffer geo = ((Geom) data[spatialIndex]).toGeoBuffer();
			// ArrayUtils.remove returns a new array, so the row in dataArr keeps its geometry for
			// processLabel.
			data = ArrayUtils.remove(data, spatialIndex);

			Map<Integer, Boolean> saveMap = createSaveMap(propertyFields, data);
			Map<Integer, Double> simplifyMap = createSimplifyMap();
			Map<Integer, Boolean> ignoreOnePointFeatureMap = createIgnoreOnePointFeatureMap();

			extentDataHolderArray.setSaveMap(saveMap);
			extentDataHolderArray.setSimplifyMap(simplifyMap);
			extentDataHolderArray.setIgnoreOnePointFeatureMap(ignoreOnePointFeatureMap);

			// Only ever switches cutting off; a holder already set to false stays false here.
			if (!layer.getCutOutScreen()){
				extentDataHolderArray.setCutOutScreen(false);
			}

			// A failing feature is printed with its id and rethrown, which aborts the rest of the
			// batch without calling next().
			try {
				screenLoction.toScreenLoction(geo, extentDataHolderArray, propertyFields, data, idIndex);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("id:" + data[idIndex] + ";出现错误");
				throw e;
			}

			// 移动到下一个
			extentDataHolderArray.next();
		}
	}

	/**
	 * Same steps as processLayer, but writing into extentLabelDataHolderArray through
	 * screenLocationLabel; the level maps still take their range from the layer holder.
	 */
	private void processLabel(List<Object[]> dataArr, String[] propertyFields, int idIndex, int spatialIndex) {
		for (Object[] data : dataArr) {
			if (cell.isCancel())
				return;

			GeoBuffer geo = ((Geom) data[spatialIndex]).toGeoBuffer();
			data = ArrayUtils.remove(data, spatialIndex);

			Map<Integer, Boolean> saveMap = createSaveMap(propertyFields, data);
			Map<Integer, Double> simplifyMap = createSimplifyMap();
			Map<Integer, Boolean> ignoreOnePointFeatureMap = createIgnoreOnePointFeatureMap();

			extentLabelDataHolderArray.setSaveMap(saveMap);
			extentLabelDataHolderArray.setSimplifyMap(simplifyMap);
			extentLabelDataHolderArray.setIgnoreOnePointFeatureMap(ignoreOnePointFeatureMap);

			if (!layer.getCutOutScreen()){
				extentLabelDataHolderArray.setCutOutScreen(false);
			}

			try {
				screenLocationLabel.toScreenLoction(geo, extentLabelDataHolderArray, propertyFields, data, idIndex);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("id:" + data[idIndex] + ";出现错误");
				throw e;
			}

			// 移动到下一个
			extentLabelDataHolderArray.next();
		}
	}

	/**
	 * Maps each level from the main holder's level to that level plus cell.getDown() to whether
	 * the layer level keeps this row; e.g. level 10 and down 2 give keys 10, 11 and 12, with false
	 * for any level missing from layerLevelMap.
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
	 * Same level range, but only configured levels get a key, holding their data service's
	 * simplify option.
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
	 * Same range and skipping as createSimplifyMap, storing whether one-point features are ignored
	 * per level.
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
