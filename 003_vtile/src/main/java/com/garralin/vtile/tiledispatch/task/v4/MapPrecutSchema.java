/*
 * Holds per-level grid cursors over the map extent for a pre-cut job and analyses layer filters
 * for the tile optimizer. prepare must come first: it stores the level range and builds one
 * TileRangeScroll per level, using the projected grid and bbox when projection is on. getScroll
 * returns those cursors by level. analyzeFilters loads each layer's per-level base and label
 * filters into the optimizer and records whether every level shares them. saveGrid records
 * produced cells, and deriveLayoutScroll expands them into the next level's cells.
 */
package com.garralin.vtile.tiledispatch.task.v4;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.ProjConfigBean;
import com.garralin.vtile.model.vector_service.ProjectedMapInfo;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.Label;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileRangeScroll;
import com.garralin.vtile.transform.cellv4.LayerFilterSchema;
import com.garralin.vtile.transform.cellv4.TileOptimizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地图服务切图任务的层级工作网格管理
 */
public class MapPrecutSchema {
	private static Logger logger = LoggerFactory.getLogger(MapPrecutSchema.class);
	private IVectorService mapService;
	private int startLevel;
	private int endLevel;
	private String bbox;
	
	//各层级的网格游标滚动器
	private Map<Integer, ITileScroll> levelLayouts = null;
	
	//保存已生产网格：层级 -> 列号 -> 行号列表
	private Map<Integer, Map<Integer, List<Integer>>> savedTileGrids = null; 
	
	public void prepare(IVectorService mapService, String bbox, Integer beginLevel, Integer endLevel) {
		this.mapService = mapService;
		this.bbox = bbox;
		
		this.startLevel = beginLevel;
		this.endLevel = endLevel;
		
		produceLayoutGrids();
	} 	
	
	/**
	 * 逐级构造范围内的网格游标
	 */
	private void produceLayoutGrids() {
		IGridSystem grid = this.mapService.getGridTree();
		String mapExtent = this.bbox;
		TileRangeScroll gridsCursor = null;
		
		this.levelLayouts = new LinkedHashMap<>();
		
		//地图投影时使用投影后的网格和范围
		ProjConfigBean projConf = this.mapService.getProjConfig();
		// With projection on, both the grid tree and the extent come from the projected metadata,
		// so the cell counts match the projected tiling.
		if(null != projConf && projConf.isProject) {
			ProjectedMapInfo projectMeta = this.mapService.getProjectedMeta();
			grid = projectMeta.getGridTree();
			mapExtent = projectMeta.getBbox();
		}
		
		//构造级别网格
		logger.info("build layout grids, level: {}~{}", this.startLevel, this.endLevel);
		// The range is inclusive, and each cursor is initialised before storing, so getCount is
		// valid for later callers such as the task's scroll choice.
		for(int i = this.startLevel; i <= this.endLevel; i++) {
			final int level = i;
			gridsCursor = new TileRangeScroll(level, mapExtent, grid);
			gridsCursor.init();
			this.levelLayouts.put(level, gridsCursor);
			if(Log4jUtil.isDiagnoseEnable())
				logger.info("level {} grids count: {}", level, gridsCursor.getCount());
		}
	}
	
	/**
	 * 记录已生产的网格，只记录15级及以下的层级
	 * @param level
	 * @param x
	 * @param y
	 */
	public void saveGrid(int level, int x, int y) {
		// The map is created on the first call, even when that call is for a level above 15 and
		// returns with nothing stored.
		if(null == this.savedTileGrids)
			this.savedTileGrids = new LinkedHashMap<>();
		
		if(level > 15) return;
		
		Map<Integer, List<Integer>> mapOfLevel = this.savedTileGrids.get(level);
		if(null == mapOfLevel){
			mapOfLevel = new HashMap<>();
			this.savedTileGrids.put(level, mapOfLevel);
		}
		
		List<Integer> colArr = mapOfLevel.get(x);
		if(null == colArr) {
			colArr = new ArrayList<>();
			mapOfLevel.put(x, colArr);
		}
		
		// Rows are appended without a duplicate check. A cell saved twice is listed twice, and
		// deriveLayoutScroll then emits its four children twice.
		colArr.add(y);
	}
	
	/**
	 * 层级网格提纯，当前为空实现
	 */
	public void refineGrids(TileOptimizer optm, boolean isResumeTask) {
	}
	
	public ITileScroll getScroll(int level) {
		return this.levelLayouts.get(level);
	}
	
	/**
	 * 根据上一级记录的网格，四分得到当前层级的网格
	 * @param level
	 * @return
	 */
	public List<GridExtent> deriveLayoutScroll(int level) {
		// Returns null when nothing has been saved or level-1 has no record, so callers must
		// handle null.
		if(null == this.savedTileGrids) return null;
		
		Map<Integer, List<Integer>> mapOfLevel = this.savedTileGrids.get(level - 1);
		if(null == mapOfLevel){
			logger.warn("上一个层级" + (level - 1) + "无瓦片记录。");
			return null;
		}
		
		// This uses the same grid tree as produceLayoutGrids, the projected one when projection is on.
		ProjConfigBean projConf = this.mapService.getProjConfig();
		IGridSystem gridsys = (null != projConf && projConf.isProject)
				? this.mapService.getProjectedMeta().getGridTree() : this.mapService.getGridTree();
		List<GridExtent> list = new ArrayList<>();
		
		mapOfLevel.forEach((x, ylist) -> {
			ylist.forEach((y) -> { 
				// Each parent cell yields its 2x2 children. For example, parent (3,5) gives
				// (6,10), (6,11), (7,10) and (7,11) at this level.
				list.add(gridsys.getGridExtent(level, 2*x, 2*y));
				list.add(gridsys.getGridExtent(level, 2*x, 2*y+1));
				list.add(gridsys.getGridExtent(level, 2*x+1, 2*y));
				list.add(gridsys.getGridExtent(level, 2*x+1, 2*y+1));
			});
		});
		logger.info(level + "级预计有 " + list.size() + " 个网格");
		
		return list;
	}
	
	public void analyzeFilters(TileOptimizer optm) {
		Map<String, ILayer> layers = this.mapService.getLayerMap();
		Map<String, LayerFilterSchema> filtersMap = new HashMap<>();
		
		for(ILayer layer : layers.values()) {
			String layerName = layer.getId();
			Boolean hasLabel = layer.isHaveLabel();
			Label layerLabel = layer.getLabel();
			LayerFilterSchema filterSchema = new LayerFilterSchema();
			filterSchema.layerName = layerName;
			
			for(int i = this.startLevel; i <= this.endLevel; i++) {
				//图层级别
				ILayerLevel llevel = layer.getLevelMap().get(i);
				if(null == llevel) continue;
				
				String currLevelFilter = llevel.getFilterExpression();
				// The filter arrays are indexed by level number, and levels missing from a layer's
				// level map leave their entries unset.
				filterSchema.baseFilters[i] = currLevelFilter;
				
				if(hasLabel && null != layerLabel) {
					//该层级的标注过滤表达式
					String currLevelLabelFilter = layerLabel.getFilterAtLevel(String.valueOf(i));
					filterSchema.labelFilters[i] = currLevelLabelFilter;
				}
			}
			
			filtersMap.put(layerName, filterSchema);
		}
		
		// Filters must be set before isSameFilterAtLevels is called, because that comparison reads
		// them.
		optm.setLayerFilters(filtersMap);
		//判断所有层级的图层过滤条件是否都相同
		boolean allSame = optm.isSameFilterAtLevels(this.startLevel, this.endLevel);
		optm.setAllLayerSameFilter(allSame);
	}
	
	public void release() {
		// Returns early if prepare never ran. Only the cursors are cleared; the saved-cell record
		// is left as it is.
		if(null == this.levelLayouts) return;
		levelLayouts.clear();
	}
}
