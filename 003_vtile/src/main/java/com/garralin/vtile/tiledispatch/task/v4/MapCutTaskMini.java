/*
 * Pre-generates map tiles for one vector service over its bbox and a level range, writing them to
 * a gpkg (SQLite) tile store. setPrehotOptions must be called before init() to supply the level
 * range, the tile data source id and the style flag. init() first drops the old storage unless
 * resuming, registers new storage metadata marked incomplete and opens the saver. It then plans
 * consume stages, one per level or one per merged run of levels that share filters. success()
 * marks the storage complete, persists it and clears the cache. release() shuts down the cut pool,
 * clears the optimizer, schema and process caches and closes the saver.
 */
package com.garralin.vtile.tiledispatch.task.v4;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.datasource.ogr.GpkgDataSource;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.data_source.IDataSourceInService;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.TileListCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.SqliteTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.DelayedListScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.cellv4.MapTileBuilderUnit;
import com.garralin.vtile.transform.cellv4.TileOptimizer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * v4 版本地图瓦片预热任务
 *
 */
public class MapCutTaskMini extends AbstractTileDispatchTask {
	private static Logger logger = LoggerFactory.getLogger(MapCutTaskMini.class);
	/**
	 * 预热的地图服务
	 */
	private IVectorService mapService;

	/**
	 * 瓦片预热时是否加样式过滤条件
	 */
	private boolean withStyleFilter = false;
	/**
	 * When true, calcDrillDownLevels may merge consecutive levels into one stage, and the
	 * optimizer is told to batch levels.
	 */
	private boolean enableBatchLevel= false;
	/**
	 * 地图服务名字
	 */
	private String mapName = null;
	/**
	 * 格网系统
	 */
	private IGridSystem grid = null;
	/**
	 * The service bbox bounds the area that the cut schema prepares cells for.
	 */
	private String bbox = null;
	private ExecutorService cutThreadPool = null;

	/**
	 * 瓦片生成方案
	 */
	private MapPrecutSchema cutSchema = null;

	/**
	 * 瓦片数据存储库
	 */
	private String tileDatasrcId = null;
	private SqliteTileSaver tileSaver = null;
	private TileOptimizer tileOptimizer=null;
	public MapCutTaskMini(IVectorService vectorService) {
		super(vectorService.getId() + "-preheat");
		mapService = vectorService;
		mapName = vectorService.getId();
		this.grid = vectorService.getGridTree();
		this.bbox = vectorService.getBbox();
	}

	/**
	 * 瓦片预热配置
	 * 
	 * @param tileDatasrcId 瓦片数据源ID
	 * @param startLevel    瓦片预热起始级别
	 * @param endLevel      瓦片预热结束级别
	 * @param withStyle     是否加样式过滤条件
	 */
	public void setPrehotOptions(String tileDatasrcId, int startLevel, int endLevel, boolean withStyle) {
		// These values are read by creatTileDBSaver and buildTaskShema during init(), so changing
		// them after init has no effect on the plan.
		this.beginLevel = startLevel;
		this.endLevel = endLevel;
		this.tileDatasrcId = tileDatasrcId;
		this.withStyleFilter = withStyle;
	}
	public void setEnableBatchLevel(boolean isOpen) {
		this.enableBatchLevel=isOpen;
	}
	
	@Override
	public void init() {
		if (isInit)
			return;
		isInit = true;

		int nThreads = TileDispatchTaskManager.getPoolThreadCount();
		this.cutThreadPool = new DoubleQueueExecutor(nThreads);

		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info("初始化地图预热任务: {}, 层级范围: {}~{}, 线程池大小: {}", mapName, beginLevel, endLevel, nThreads);
		}
		// The saver must exist before planning, because buildTaskShema registers its save listener
		// on it.
		creatTileDBSaver();

		buildTaskShema();
	}

	@Override
	public void success() throws Exception {
		// 设置服务完成属性
		IStorageInfo storageInfo = mapService.getStorageInfo();
		// A failure to save the completed flag is logged and rethrown, so the task does not report
		// success.
		storageInfo.setCompleted(true);
		try {
			mapService.getClient().getVectorServiceManager().update(mapService);
		} catch (Exception e) {
			logger.error("保存瓦片元数据信息到业务库失败：" + e.getMessage(), e);
			throw e;
		}

		// 清除缓存
		ICacheable cacheable = mapService.getCacheInfo();
		// The cache is dropped only for a fresh run, not for a resumed one, and super.success()
		// runs only after the completed flag has been persisted.
		if (cacheable != null && !resume){
			cacheable.drop(mapService.getId(), null);
		}
		super.success();
	}

	private void creatTileDBSaver() {
		IStorageInfo storageInfo = mapService.getStorageInfo();
		// A fresh run drops the existing storage first, and a drop error is only logged, so the
		// new storage is still created; a resumed run keeps the existing tiles.
		if (!resume) {
			try {
				if (storageInfo != null) {
					storageInfo.drop();
				}
			} catch (Exception ex) {
				logger.error("删除旧瓦片出错：" + ex.getMessage());
			}
		}

		// 创建瓦片存储元数据
		String tileCollectionName = mapName + "_maptiles";
		StorageInfoBean storageInfoBean = new StorageInfoBean();
		storageInfoBean.setDataSourceId(tileDatasrcId);
		storageInfoBean.setStartLevel(beginLevel);
		storageInfoBean.setEndLevel(endLevel);
		storageInfoBean.setStorageName(tileCollectionName);
		// The flag stays false until success() sets it, so a run that stops early leaves the
		// storage marked incomplete.
		storageInfoBean.setCompleted(false);

		Client client = mapService.getClient();
		storageInfo = new StorageInfoShell(client, storageInfoBean);
		mapService.addStorageInfo(storageInfo);
		// Unlike in success(), a failed metadata save here is only logged and setup continues.
		try {
			client.getVectorServiceManager().update(mapService);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("地图服务" + mapName + "更新保存瓦片存储元数据失败！" + e.getMessage(), e);
		}
		IDataSourceInService dsshell = client.getDataSourcesManager().get(tileDatasrcId);
		IDataSource ds = dsshell.getBean();
		// The data source type is checked after the new storage metadata has been registered; only
		// a gpkg source yields a file path for the SQLite saver.
		if (ds.getDataSourceType() != Constants.DATA_SOURCE_TYPE.gpkg) {
			throw new RuntimeException("瓦片存储类型不匹配：MapCutTaskMini 类型的任务必须指定gpkg数据源作为瓦片库");
		}
		this.tileSaver = new SqliteTileSaver(((GpkgDataSource) ds).getFilePath(), tileCollectionName);
		this.tileSaver.init();

	}

	private void buildTaskShema() {
		// One optimizer instance is shared by the schema's filter analysis, the level merging and
		// every builder unit.
		this.tileOptimizer=new TileOptimizer(null);
		this.tileOptimizer.setEnableBatchLevel(enableBatchLevel);
		// 生成起始级别~结束级别的单元格
		this.cutSchema = new MapPrecutSchema();
		this.cutSchema.prepare(mapService, bbox, beginLevel, endLevel);
		this.cutSchema.analyzeFilters(this.tileOptimizer);
		// 任务瓦片保存事件监听
		tileSaver.onSave((level, x, y) -> {
			this.cutSchema.saveGrid(level, x, y);
		});

		stages = new ArrayList<ITaskStage>();

		// 创建瓦片生成区段
		ITaskStage stage = null;

		// The loop variable is advanced past merged levels, so each level belongs to exactly one
		// stage.
		for (int i = beginLevel;i<=endLevel;i++) {
			int level=i;
			if (isResume()) { // 如果是继续执行任务，需要跳过已经生成的瓦片层级
				if (isSkipLevel(level)) {
					logger.info("恢复的任务跳过已完成的瓦片层级：" + level);
					continue;
				}
			}
			// Example with batching on, CUT_LEVEL_SPAN 0, levels 10 to 14 and all filters shared:
			// level 10 gets step 1, giving stage 10~11; i then moves to 12; level 12 gets step 2,
			// giving stage 12~14.
			int drillDownStep = calcDrillDownLevels(level);
			String consumeStageName = "生产" + level + "级地图瓦片";
			if (drillDownStep > 0) {
				consumeStageName = String.format("生产%d~%d级地图瓦片 ", level, level + drillDownStep);
				//跳过已合并到本区段的层级
				i+=drillDownStep;

			}
			
			ITileConsumer tileConsumer = createConsumer(level, level + drillDownStep);
			stage = new TileConsumeStage(consumeStageName, tileConsumer);
			stage.setLogger(cutLogger);
			stages.add(stage);
		}
		logger.info("已完成瓦片预热任务规划");
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info("瓦片预热区段个数：{}，子任务列表如下：\n {} ", stages.size(),
					StringUtils.join(stages.stream().map(sta -> sta.getName()).iterator(), "\n "));
		}
	}

	/**
	 * 恢复任务时是否跳过该层级（目前始终不跳过）
	 */
	private boolean isSkipLevel(int level) {
		if (enableBatchLevel)return false;
		return false;
	}

	/**
	 * 计算当前层级后续共享过滤条件的层级个数
	 */
	private int calcDrillDownLevels(int currentLevel) {
		// With batching off, every level gets its own stage; the last level never merges, because
		// no levels follow it.
		if (!enableBatchLevel) return 0;
		
		int maxLevel=endLevel;

		if (currentLevel >= maxLevel)
			return 0;

		int step = 0;
		// This checks the whole range from the current level up to endLevel, and it is rechecked
		// for each stage's starting level.
		boolean isAllLevelSameFilter = this.tileOptimizer.isSameFilterAtLevels(currentLevel, maxLevel);
		if (isAllLevelSameFilter) {
			// 当前层级到目标层级，共享过滤条件
			step = maxLevel- currentLevel;
			// A positive span caps a stage at that many levels: span 3 at level 5 with endLevel 10
			// gives min(5, 2) = 2, so levels 5~7.
			if (GlobalTileSettings.CUT_LEVEL_SPAN > 0) {
				step = Math.min(step, GlobalTileSettings.CUT_LEVEL_SPAN - 1);
			} else {
				// Below level 12, a stage covers at most two levels. From 12 to 15, a stage stops
				// at 15: at level 13 with endLevel 18, step 5 becomes 2. At exactly 16 the full
				// remaining range is kept, and above 16 an error is logged while the step is left
				// unchanged.
				int SPLIT_LEVEL = 12;// 拆分级别
				if (currentLevel < SPLIT_LEVEL) {
					step = 1;
				} else if (currentLevel < SPLIT_LEVEL + 4) {
					if (currentLevel + step > SPLIT_LEVEL + 3) {
						step = SPLIT_LEVEL + 3 - currentLevel;
					}
				} else if (currentLevel > SPLIT_LEVEL + 4) {
					logger.error("阶段划分不合理！");
				}
			}
		} else {
			// When the filters differ somewhere in the range, merging with the next level alone is
			// still allowed if those two levels share filters.
			boolean isnextLevelSameFilter = this.tileOptimizer.isSameFilterAtLevels(currentLevel, currentLevel + 1);
			if (isnextLevelSameFilter) {
				step = 1;
			}
		}
		if (step < 0)
			step = 0;
		return step;
	}

	private ITileConsumer createConsumer(int start, int end) {
		ITileScroll scroll = getTileScroll(start, end);
		
		// The unit builds tiles for the main level plus end-start lower levels, using the
		// dedicated cut pool, while the handler runs on the task executor.
		MapTileBuilderUnit cutterCell = new MapTileBuilderUnit(this.mapService, cutThreadPool);	
		cutterCell.setHasStyle(withStyleFilter);
		cutterCell.setMainLevel(start);
		cutterCell.setDown(end-start);
		cutterCell.setOptimizer(this.tileOptimizer);

		ITileHandlerStream handlerStream = new TileListCutHandler(this.executor, 1, cutterCell, tileSaver,
				new TileDataDocumentEncoder());

		handlerStream.setLogger(cutLogger);
		handlerStream.setResume(this.resume);
		ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
		tileConsumer.setLogPool(logPool);
		tileConsumer.setLogger(cutLogger);

		tileConsumer.init();
		return tileConsumer;
	}

	private ITileScroll getTileScroll(int start, int end) {
		// The first planned level reads its tiles straight from the schema; every later stage uses
		// a DelayedListScroll over the schema, starting at its own level.
		if (beginLevel == start) {
			return this.cutSchema.getScroll(start);
		} else {
			return new DelayedListScroll(cutSchema, start);
		}
	}

	@Override
	public void release() {
		if (this.isReleased)
			return;
		if (null != this.cutThreadPool) {
			if (!this.cutThreadPool.isShutdown()) {
				this.cutThreadPool.shutdown();
			}
		}
		// The optimizer and the schema are cleared here, so this task cannot plan or run stages
		// again after release.
		this.tileOptimizer.clearAll();//清理过滤条件保存暂存
		this.cutSchema.release();
		ProcessList.clearCache();
		logger.info("任务缓存已清理");
		super.release();
		try {
			// An error while closing the saver is only logged, so release still completes after
			// super.release().
			this.tileSaver.close();
		} catch (Exception ex) {
			logger.error("关闭tileSaver出错：" + ex.getMessage(), ex);
		}
	}
}
