/*
 * Answers questions about a MongoDB tile collection whose documents carry level, x and y fields:
 * whether a level or a single tile exists, how many tiles a level has, and the set of "x_y_level"
 * keys at a level. It also keeps in-memory state that callers fill. One part is a per-level set of
 * grid codes registered as empty, used to test a grid or its parent. The other is a per-layer
 * filter schema, used to decide whether a run of levels shares the same filters. Both stay until
 * clearAll empties them.
 */
package com.garralin.vtile.transform.cellv4;

import com.garralin.vtile.commons.util.StringUtility;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileOptimizer {
	private static Logger logger = LoggerFactory.getLogger(TileOptimizer.class);
	/**
	 * Field names of the tile documents; the single-tile lookup matches on level, x and y
	 * together.
	 */
	private static final String F_X = "fx";
	private static final String F_Y = "fy";
	private static final String F_LEVEL = "flevel";
	private static final String F_DATA = "fdata1";

	/**
	 * Set by either constructor; every query in this class goes through it.
	 */
	private MongodbDao mogoDao;

	/**
	 * {
	 * level:[
	 * 			key1:false,
	 * 			key2:false,
	 * 			key3:false
	 * ],
	 * level:[
	 * 			key1:false,
	 * 			key2:false,
	 * 			key3:false
	 * ]
	 * }
	 */
	private Map<Integer, Map<String, Boolean>> emptyGridMap;

	/**
	 * Keyed by layer name; each schema's baseFilters and labelFilters arrays are indexed by level.
	 */
	private Map<String, LayerFilterSchema> layerFilters;
	/**
	 * Only stored and read through its accessors in this class.
	 */
	private boolean _bBatchLevel = false;
	/**
	 * When true, isSameFilterAtLevels skips the per-level comparison and reports a match.
	 */
	private boolean _allLayerSameFilter = false;//所有图层过滤一致新
	
	public Map<String, LayerFilterSchema> getLayerFilters() {
		return layerFilters;
	}

	/**
	 * 设置瓦片过滤信息
	 * @param layerFilters
	 */
	public void setLayerFilters(Map<String, LayerFilterSchema> layerFilters) {
		this.layerFilters = layerFilters;
	}

	public boolean isEnableBatchLevel() {
		return _bBatchLevel;
	}

	/**
	 * 设置是否开启批量层信息
	 * @param isEnable
	 */
	public void setEnableBatchLevel(boolean isEnable) {
		_bBatchLevel = isEnable;
	}

	public boolean isAllLayerSameFilter() {
		return _allLayerSameFilter;
	}

	public void setAllLayerSameFilter(boolean _allLayerSameFilter) {
		this._allLayerSameFilter = _allLayerSameFilter;
	}

	public TileOptimizer(MongodbDao tileDao) {
		mogoDao = tileDao;
	}

	/**
	 * 瓦片库连接地址
	 * 
	 * @param mgtileDBUrl
	 */
	public TileOptimizer(String mgtileDBUrl, String tableName) {
		// Builds a new data source from the URL and takes the DAO for the given collection name
		// from its factory.
		MongodbDataSource mongodbDataSource = new MongodbDataSource(mgtileDBUrl);
		this.mogoDao = mongodbDataSource.factory().getDao(tableName);
	}

	public boolean hasTileAtLevel(int level) {
		// A failed count comes back as -1, which is raised here as a query error.
		Long count = this.getTilesCountAtLevel(level);
		if (count < 0)
			throw new RuntimeException("瓦片库查询出错");
		return count >= 1;
	}

	/**
	 * The key must hold three integers in x, y, level order: "12_7_5" gives x=12, y=7, level=5.
	 * Fewer parts raise ArrayIndexOutOfBoundsException, and non-numeric parts raise
	 * NumberFormatException.
	 */
	public boolean existsTile(String x_y_z) {
		String[] args = x_y_z.split("_", 3);
		return this.existsTile(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	public boolean existsTile(int x, int y, int level) {
		try {
			Document query = new Document(F_LEVEL, level).append(F_X, x).append(F_Y, y);
			// Only _id is projected, because only the presence of a document matters.
			Document outfileds = new Document("_id", 1);
			Object one = mogoDao.findone(query, outfileds);
			return one == null ? false : true;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException("瓦片库查询出错：" + ex.getMessage());
		}
	}

	/**
	 * Unlike the other queries, a failure is logged and reported as -1 instead of thrown.
	 */
	public Long getTilesCountAtLevel(int level) {
		try {
			Document data = new Document(F_LEVEL, level);
			return mogoDao.count(data);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return -1L;
		}
	}

	public Set<String> loadTileKeys(int level) {
		try {
			Document query = new Document(F_LEVEL, level);
			// _id is excluded, so each document returns just the three fields needed for the key.
			Document outfileds = new Document("_id", 0).append(F_X, 1).append(F_Y, 1).append(F_LEVEL, 1);
			FindIterable<Document> resultIter = mogoDao.findCollection(query, outfileds);
			if (null == resultIter) {
				// Returns null rather than an empty set when the DAO gives no iterable.
				return null;
			}

			Set<String> keyset = new HashSet<>();
			MongoCursor<Document> cursor = resultIter.iterator();
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				// Uses the same x_y_level order that existsTile(String) parses. The %d conversions
				// need integral field values; any other type throws, and the exception is rethrown
				// as a query error below.
				String tileKey = String.format("%d_%d_%d", doc.get(F_X), doc.get(F_Y), doc.get(F_LEVEL));
				keyset.add(tileKey);
			}
			return keyset;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException("瓦片库查询出错：" + ex.getMessage());
		}
	}

	/**
	 * Creates the outer map on first use and the inner map for a level on first registration of
	 * that level. Only the key matters to the lookups; the false value is never read. Returns this
	 * so registrations can be chained.
	 */
	public TileOptimizer registerEmptyGrid(GridExtent tileGrid) {
		if (null == emptyGridMap)
			emptyGridMap = new HashMap<>();
		Integer l = tileGrid.getLevel();
		Map<String, Boolean> mapOfLevel = emptyGridMap.get(l);
		if (null == mapOfLevel) {
			mapOfLevel = new HashMap<>();
			emptyGridMap.put(l, mapOfLevel);
		}
		mapOfLevel.put(tileGrid.getCodeXYL(), false);
		return this;
	}

	/**
	 * Returns false before any registration and for a level that has no registered grids.
	 */
	public boolean containsEmptyGrid(GridExtent extent) {
		if (null == emptyGridMap) {
			return false;
		}
		Integer l = extent.getLevel();
		if (!emptyGridMap.containsKey(l))
			return false;
		return emptyGridMap.get(l).containsKey(extent.getCodeXYL());
	}

	public boolean isGridParentEmpty(GridExtent extent) {
		if (null == extent)
			return false;
		if (null == emptyGridMap)
			return false;
		int x = extent.getX();
		int y = extent.getY();
		int level = extent.getLevel();

		// Integer halving maps a grid to the one a level above: (13, 6, 5) gives the key "6_3_4".
		// A match requires getCodeXYL to have produced keys in this same x_y_level form.
		int parentX = x / 2;
		int parentY = y / 2;
		int parentL = level - 1;

		String key = String.format("%d_%d_%d", parentX, parentY, parentL);
		if (!emptyGridMap.containsKey(parentL))
			return false;
		return emptyGridMap.get(parentL).containsKey(key);
	}

	/**
	 * 判断图层在指定层级之间的过滤表达式是否一致
	 * @param beginLevel 开始层级
	 * @param endLevel 结束层级
	 * @return
	 */
	public boolean isSameFilterAtLevels(int beginLevel, int endLevel) {
		// No filters at all gives false and a reversed range gives false. A single level, or the
		// global same-filter flag, gives true without comparing.
		if (null == layerFilters || 0 == layerFilters.size())
			return false;
		if (endLevel < beginLevel)
			return false;
		if (beginLevel == endLevel)
			return true;
		if (_allLayerSameFilter)
			return true;

		for (String layerName : layerFilters.keySet()) {
			LayerFilterSchema lsc = layerFilters.get(layerName);

			// Compares each later level against beginLevel for every layer: begin 3 and end 5
			// compare indices 4 and 5 with 3. Both filter arrays must be long enough to index
			// endLevel.
			for (int i = beginLevel + 1; i <= endLevel; i++) {
				if (!StringUtility.equals(lsc.baseFilters[i], lsc.baseFilters[beginLevel]))
					return false;
				if (!StringUtility.equals(lsc.labelFilters[i], lsc.labelFilters[beginLevel]))
					return false;
			}
		}
		return true;
	}

	/**
	 * 清理掉所有的字段信息
	 */
	public void clearAll() {
		if (null != layerFilters) {
			// The map is held by reference, so this also empties the map the caller passed to
			// setLayerFilters.
			layerFilters.clear();
		}
		if (null != emptyGridMap) {
			// Each per-level map is cleared before the outer map is dropped.
			for (Integer key : emptyGridMap.keySet()) {
				Map<String, Boolean> subMap = emptyGridMap.get(key);
				if (null != subMap)
					subMap.clear();
			}
			emptyGridMap.clear();
		}
	}
}
