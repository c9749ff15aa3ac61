/*
 * Plans and runs a vector tile pre-cut job for one vector service and writes the tiles to a
 * MongoDB collection. init runs once and builds three things in a fixed order: the tile saver,
 * which also replaces the service's storage metadata; the optimizer, built over the saver's DAO;
 * and the per-level schema. buildTaskShema then turns the level range into consume stages, putting
 * several levels in one stage when filters allow batch drill-down. In each stage, a consumer
 * scrolls grid cells into a cutter unit that shares the task's thread pool, optimizer and saver.
 * success marks the storage completed, and release shuts down the pool and clears the optimizer,
 * schema and process cache.
 */
package com.garralin.vtile.tiledispatch.task.v4;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.TileListCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.cellv4.MapTileBuilderUnit;
import com.garralin.vtile.transform.cellv4.TileOptimizer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 矢量瓦片预热切图任务
 */
public class MapCutTaskV4 extends AbstractTileDispatchTask {
	private static Logger logger = LoggerFactory.getLogger(MapCutTaskV4.class);
	private IVectorService mapService;
	
	/**
	 * Set by setPrehotOptions and handed to every cutter unit through setHasStyle.
	 */
	private boolean withStyleFilter = false;
	/**
	 * When true, calcDrillDownLevels may merge several levels into one stage, and isSkipLevel
	 * never skips a level.
	 */
	private boolean enableBatchLevel = false;
	
	private String mapName = null; 
	private IGridSystem grid = null;
	/**
	 * Starts as the service's own extent; the two-argument constructor overrides it, and it is
	 * passed to the schema's prepare.
	 */
	private String bbox = null;
	
	/**
	 * Created in init, shared by every stage's cutter unit, and shut down in release.
	 */
	private ExecutorService cutThreadPool = null;
	
	private MapPrecutSchema cutSchema = null;
	
	private MongoTileSaver tileSaver = null;
	private MongodbDataSource tileMogoDS = null;
	private TileOptimizer tileOptimizer = null;
	
	public String Force_Level_Stages = null;
	
	public MapCutTaskV4(IVectorService vectorService) {
		//任务id为矢量服务id加后缀
		super(vectorService.getId() + "-preheat");
		this.mapService = vectorService;
		// The service id also becomes the Mongo tile collection name in creatTileDBSaver.
		this.mapName = vectorService.getId();
		this.grid = vectorService.getGridTree();
		this.bbox = vectorService.getBbox();
	}
	
	public MapCutTaskV4(IVectorService vectorService, String bbox) {
		this(vectorService);
		this.bbox = bbox;
	}

	/**
	 * Must be called before init: creatTileDBSaver calls getId on tileMogoDS, and the level range
	 * sizes the schema and the stage list.
	 */
	public void setPrehotOptions(MongodbDataSource tileMogoDS,int startLevel, int endLevel, boolean withStyle) {
		this.beginLevel = startLevel;
		this.endLevel = endLevel;
		this.tileMogoDS = tileMogoDS;
		this.withStyleFilter = withStyle;
	}
	
	/**
	 * Takes effect only if set before init, because buildTileOptimizer and the stage grouping in
	 * buildTaskShema read it.
	 */
	public void setEnableBatchLevel(boolean isOpen) {
		this.enableBatchLevel = isOpen;
	}
	
	@Override
	public void init() {
		if(isInit) return;
		
		// The flag is set before any building starts, so any later call returns at once, even if
		// this one throws.
		isInit =  true;
		
		int nThreads = TileDispatchTaskManager.getPoolThreadCount();
		this.cutThreadPool = new DoubleQueueExecutor(nThreads);
		
		if(Log4jUtil.isDiagnoseEnable())
			logger.info("初始化地图预热任务: {}, 层级范围: {}~{}, 线程池大小: {}", mapName, beginLevel, endLevel, nThreads);
		
		// Order matters: the optimizer is built over the saver's Mongo DAO, and the schema's
		// filter analysis and stage planning query the optimizer.
		creatTileDBSaver();
		
		buildTileOptimizer();
		
		//构造瓦片种子任务
		buildTaskShema();
	}
	
	/**
	 * 任务成功完成后调用
	 */
	@Override
	public void success() throws Exception {
		IStorageInfo storageInfo = mapService.getStorageInfo();
		
		//修改瓦片元数据
		storageInfo.setCompleted(true);
		// A failed metadata update is logged and rethrown, so the task does not report success.
		try {
			mapService.getClient().getVectorServiceManager().update(mapService);
		} catch (Exception e) {
			logger.error("保存瓦片元数据信息到mongo业务库失败："+e.getMessage(), e);
			throw e;
		}

		// 如果是恢复的任务，即不删除原来已经存在的瓦片，缓存也不需要删除
		ICacheable cacheable = mapService.getCacheInfo();
		if (cacheable != null && !resume) {
			cacheable.drop(mapService.getId(), null);
		}
		// Reached only after the metadata update succeeds, because an update failure is rethrown
		// above.
		super.success();
	}
	
	//初始化瓦片数据库和矢量服务中的瓦片元数据信息
	private void creatTileDBSaver() {
		//优先删除原有瓦片
		IStorageInfo storageInfo = mapService.getStorageInfo();
		// A fresh run drops the previous storage. A drop failure is only logged, so the job still
		// goes on; a resumed run keeps its existing tiles.
		if (!resume) {
			try {
				if (storageInfo != null)
					storageInfo.drop();
			}catch (Exception ex) {
					logger.error("删除旧瓦片出错："+ex.getMessage());
			}
		}
		
		MongodbDataSource tileMogo = this.tileMogoDS;
		String tileCollectionName = mapName;
		
		//更新地图的瓦片服务信息到矢量服务中
		StorageInfoBean storageInfoBean = new StorageInfoBean();
		storageInfoBean.setDataSourceId(tileMogo.getId());
		storageInfoBean.setStartLevel(beginLevel);
		storageInfoBean.setEndLevel(endLevel);
		storageInfoBean.setStorageName(tileCollectionName);
		// Stays false until success sets it to true, so an interrupted run leaves the storage
		// marked incomplete.
		storageInfoBean.setCompleted(false);
		Client client = mapService.getClient();
		storageInfo = new StorageInfoShell(client, storageInfoBean);
		
		// The new storage info is attached to the service and then persisted. A failed update is
		// logged but not rethrown, so cutting still proceeds.
		mapService.addStorageInfo(storageInfo);
		try {
			client.getVectorServiceManager().update(mapService);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("地图服务" + mapName + "更新保存瓦片存储元数据失败！"+e.getMessage(), e);
		}
		
		//构造瓦片保存
		tileSaver = new MongoTileSaver(tileMogo.getUri(), tileCollectionName);
		tileSaver.setEnableSharding(true); //启用分片
		tileSaver.init();
	}
	
	private void buildTileOptimizer() {
		tileOptimizer = new TileOptimizer(tileSaver.getMongoDao());
		tileOptimizer.setEnableBatchLevel(enableBatchLevel);
	}
	
	/**
	 * 构造瓦片种子任务
	 * 1.提取各个图层各层级的过滤表达式
	 * 2.按照普通切图流程生成各级别子任务
	 */
	private void buildTaskShema() {
		//初始化生产层级网格
		cutSchema = new MapPrecutSchema();
		cutSchema.prepare(mapService, bbox, beginLevel, endLevel);
		
		// analyzeFilters must run before the level loop, because calcDrillDownLevels and
		// isSkipLevel both query the optimizer's layer filters.
		cutSchema.refineGrids(tileOptimizer, resume);
		cutSchema.analyzeFilters(tileOptimizer);
		
		this.stages = new ArrayList<>();
		ITaskStage stage = null;
		//按顺序执行各层级任务
		for(int i = this.beginLevel; i <= this.endLevel; i++) {
			final int level = i;
			
			// The skip check runs before drill-down is worked out; isSkipLevel always answers
			// false when batch levels are enabled.
			if(isResume() && isSkipLevel(level)) {
				logger.info("恢复的任务跳过已完成的瓦片层级："  + level);
				continue;
			}
			int drillDownStep = calcDrillDownLevels(level);
			
			String consumeStageName ="生产"+level+"级地图瓦片";
			if(drillDownStep > 0) {
				consumeStageName = String.format("生产%d~%d级地图瓦片 ", level, level + drillDownStep);
				// Advancing i past the merged levels keeps them from being planned again. Example:
				// levels 10~18 with the same filters throughout and CUT_LEVEL_SPAN 0 give the
				// stages 10~11, 12~15 and 16~18.
				i += drillDownStep;
			}
			
			ITileConsumer tileConsumer = createConsumer(level, level + drillDownStep);
			
			stage = new TileConsumeStage(consumeStageName, tileConsumer);
			stage.setLogger(cutLogger);
			stages.add(stage);
		} 
		
		logger.info("已完成瓦片预热任务规划");
		if(Log4jUtil.isDiagnoseEnable())
			logger.info( "瓦片预热区段个数：{}，子任务列表如下：\n {} ", stages.size(), StringUtils.join(stages.stream().map((sta) -> sta.getName()).iterator(), "\n "));
	}
	
	/**
	 * 恢复的任务中，下一层级已经有瓦片则跳过当前层级
	 * @param level
	 * @return
	 */
	private boolean isSkipLevel(int level) {
		// A resumed level counts as done when the optimizer reports tiles at the next level. For
		// example, tiles at level 9 cause level 8 to be skipped.
		if(enableBatchLevel) return false;
		
		//根据下一级别是否有瓦片来跳过
		boolean hasNextLevelTiles = tileOptimizer.hasTileAtLevel(level + 1);
		return isResume() && hasNextLevelTiles;
	}
	
	/**
	 * Returns how many extra levels below currentLevel the same stage produces. It returns 0 when
	 * batch mode is off or currentLevel has reached endLevel. A positive CUT_LEVEL_SPAN caps the
	 * step at span-1; for example, span 3 at level 5 with end 12 gives 2, so the stage is 5~7.
	 * When the remaining levels' filters differ, the step is 1 only if the next level shares the
	 * current filter.
	 */
	private int calcDrillDownLevels(int currentLevel) {
		if(!enableBatchLevel) return 0;
		
		int maxLevel = this.endLevel;
		if(currentLevel >= maxLevel) return 0;
		
		int step = 0;
		boolean isAllLevelSameFilter = tileOptimizer.isSameFilterAtLevels(currentLevel, maxLevel);
		if (isAllLevelSameFilter) {
			//如果剩余层级过滤条件都一样，按层级段进行下钻划分
			step = maxLevel - currentLevel;
			if(GlobalTileSettings.CUT_LEVEL_SPAN > 0) {
				//当前可以生产的最大下钻级别 = currentLevel + step
				step = Math.min(step, GlobalTileSettings.CUT_LEVEL_SPAN - 1); //最大批量下钻数量
			} else {
				//按层级段划分：12级以下，12~15级，16级
				final int SPLIT_LEVEL = 12;
				// Below 12 the step is 1. From 12 to 15 the step is trimmed to reach 15 when
				// currentLevel+step reaches 16 or more; for example, 12 with end 18 gives 12~15, and
				// 13 with end 16 gives 13~15. At 16 the full remaining span is kept, and above 16 an
				// error is logged and the full span is still kept.
				if(currentLevel < SPLIT_LEVEL) {
					//小于12级，只下钻一级
					step = 1;
				} else if(currentLevel < SPLIT_LEVEL + 4) {
					//12~15级，可以向下钻多级，最多到15级
					if(currentLevel + step >= SPLIT_LEVEL + 4) {
						step = SPLIT_LEVEL + 4 - 1 - currentLevel;
					}
				} else if (currentLevel > SPLIT_LEVEL + 4){
					logger.error("阶段划分不合理！");
				}
			}
		} else {
			boolean isnextLevelSameFilter = tileOptimizer.isSameFilterAtLevels(currentLevel, currentLevel + 1);
			if(isnextLevelSameFilter) {
				step = 1;
			}
		}
		
		if(step <0 ) step = 0;
		return step;
	}
	
	/**
	 * 为层级段创建瓦片消费者
	 * @param start 起始层级
	 * @param end 结束层级
	 * @return
	 */
	private ITileConsumer createConsumer(int start, int end) {
		ITileScroll scroll = getTileScroll(start, end);
		
		// The main level is start, and down is the number of extra levels, end-start, cut in the
		// same pass.
		MapTileBuilderUnit cutterCell = new MapTileBuilderUnit(mapService, this.cutThreadPool);
		cutterCell.setHasStyle(withStyleFilter);
		cutterCell.setMainLevel(start);
		cutterCell.setDown(end - start);
		cutterCell.setOptimizer(tileOptimizer);

		// The handler cuts through this unit and writes through the task-wide saver, encoding each
		// tile as a document.
		ITileHandlerStream handlerStream = new TileListCutHandler(this.executor, 1, (ITileCutterCell) cutterCell, tileSaver,
				new TileDataDocumentEncoder());
		handlerStream.setLogger(cutLogger);
		handlerStream.setResume(resume);
		
		ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
		tileConsumer.setLogPool(logPool);
		tileConsumer.setLogger(cutLogger);
		// The consumer is initialised here, so every stage receives a ready consumer.
		tileConsumer.init();
		
		return tileConsumer;
	}
	
	/**
	 * Switches to a TileLayoutScroll over saved tiles only when acceleration is on, the level is
	 * above both beginLevel and 12, and the range cursor holds more than 500000 cells. For
	 * example, level 14 with 800000 cells and beginLevel 10 uses the layout scroll, while the
	 * first stage always keeps the range cursor.
	 */
	private ITileScroll getTileScroll(int start, int end) {
		ITileScroll bboxScroll = this.cutSchema.getScroll(start);
		
		if(GlobalTileSettings.USE_MONGOTILE_ACCELERATE
				&& start > this.beginLevel && start > 12 
				&& bboxScroll.getCount() > 500000) {
			//网格数量较大时，按已保存的瓦片布局滚动
			return new TileLayoutScroll(start, grid, this.tileSaver, null, true);
		} else {
			//其余情况使用范围网格滚动器
			return bboxScroll;
		}
	}
	
	@Override
	public void release() {
		// Returns early if already released. The optimizer and schema are used without null
		// checks, so init must have run.
		if(this.isReleased) return;
		if(null != cutThreadPool && !cutThreadPool.isShutdown())
			cutThreadPool.shutdown();
		
		//释放优化器现场
		tileOptimizer.clearAll();
		
		//释放其他信息
		this.cutSchema.release();
		
		//清理缓存计算项
		ProcessList.clearCache();
		
		logger.info("任务缓存已清理");
		
		super.release();
	}
}
