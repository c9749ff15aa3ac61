/*
 * Plans and runs a distributed map pre-cut job for one vector service over a level range. init
 * must run after setPrehotOptions. It drops or keeps the old tile storage, registers a new Mongo
 * tile store, and builds a TileOptimizer over that store. It then splits the levels into
 * ParallelTaskStage objects, which share one cut schema and optimizer through per-stage
 * TaskContexts. start registers the task with ClusterTaskScheduler around the inherited stage run,
 * and success marks the new storage complete.
 */
package com.garralin.vtile.cluster.tasks;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.bean.TaskContext;
import com.garralin.vtile.cluster.sched.ClusterTaskScheduler;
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
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.tiledispatch.task.v4.MapPrecutSchema;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.cellv4.TileOptimizer;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地图预热任务（并行方式）
 */
public class ParallelCutTask extends AbstractTileDispatchTask {
	private static Logger logger = LoggerFactory.getLogger(ParallelCutTask.class);

    /**
     * Service being cut; its storage info is replaced in init and marked complete in success.
     */
    private IVectorService mapService;
    private boolean withStyleFilter = false;
    /**
     * When true, stages may span several levels and resumed runs skip no levels.
     */
    private boolean enableBatchLevel = false;
    private String mapName = null;
    private IGridSystem grid = null;
    /**
     * Cut extent: the service bbox, unless the two-argument constructor overrides it.
     */
    private String bbox = null;
    private ExecutorService cutThreadPool = null;
    private MapPrecutSchema cutSchema = null;
    private MongoTileSaver tileSaver = null;
    private MongodbDataSource tileMogoDS = null;

    private TileOptimizer tileOptimizer = null;
    
    private String taskId;

    public String Force_Level_Stages = null;
    
    public String getTaskId() {
		return taskId;
	}
    
    /**
     * Builds the bean the cluster scheduler keeps for this task; the stage count reads stages, so
     * it reflects the plan only after init.
     */
    public DistributedTaskBean getTaskBean(){
    	DistributedTaskBean bean=new DistributedTaskBean();
    	bean.setTaskId(taskId);
    	bean.setBatch(enableBatchLevel);
    	bean.setL1(beginLevel);
        bean.setL2(endLevel);
        bean.setVectorServiceId(mapName);
        bean.setStageCount(stages.size());
    	return bean;
    }
    
    public ParallelCutTask(IVectorService vectorService) {
        super(vectorService.getId() + "-preheat");
        
        this.taskId=UUID.randomUUID().toString().replaceAll("-", "");;
        // The task id ends up equal to the task name, the service id plus "-preheat", and
        // ParallelTaskStage fetches the cluster bean by that id.
        this.taskId=this.name;
        
        this.mapService = vectorService;
        this.mapName = vectorService.getId();
        this.grid = vectorService.getGridTree();
        this.bbox = vectorService.getBbox();
    }

    public ParallelCutTask(IVectorService vectorService, String bbox) {
        this(vectorService);
        this.bbox = bbox;
    }

    /**
     * Must be called before init, since creatTileDBSaver reads tileMogoDS and the level range.
     */
    public void setPrehotOptions(MongodbDataSource tileMogoDS, int startLevel, int endLevel, boolean withStyle) {
        this.beginLevel = startLevel;
        this.endLevel = endLevel;
        this.tileMogoDS = tileMogoDS;
        this.withStyleFilter = withStyle;
    }

    public void setEnableBatchLevel(boolean isOpen) {
        this.enableBatchLevel = isOpen;
    }

    @Override
    public void init() {
        // Runs once; later calls return without touching the pool or storage.
        if (isInit) {
            return;
        }
        isInit = true;
        int nThreads = TileDispatchTaskManager.getPoolThreadCount();
        this.cutThreadPool = new DoubleQueueExecutor(nThreads);
        
        if (Log4jUtil.isDiagnoseEnable()) {
        	logger.info("初始化地图预热任务: {}, 层级范围: {}~{}, 线程池大小: {}",
        			mapName, beginLevel, endLevel, nThreads);	
		}
        
        // Order matters: the optimizer needs the saver's Mongo DAO, and schema planning uses the
        // optimizer.
        creatTileDBSaver();
        buildTileOptimizer();
        buildTaskShema();
    }

    @Override
    public void start() throws Exception{
    	System.out.println("启动分布式调度器");
    	//添加任务
    	ClusterTaskScheduler.startTask(this);
    	//启动
    	try {
    	// Runs the planned stages; the task is registered first so that each
    	// ParallelTaskStage.init can read its bean from the task master.
    	super.start();
    	} finally {
        //断开分布式计算
        // Also after a failure: a task left in Redis would be taken by the workers again.
    	ClusterTaskScheduler.stopTask(this);
    	}
        System.out.println("结束分布式调度器");
    }

    @Override
    public void success() throws Exception {
        // On any failure the error is logged and rethrown, so super.success is not reached.
        try {
            IStorageInfo storageInfo = mapService.getStorageInfo();
            storageInfo.setCompleted(true);
            mapService.getClient().getVectorServiceManager().update(mapService);
            ICacheable cacheable = mapService.getCacheInfo();
            // Cached data for the service is dropped only on a fresh run; a resumed run keeps it.
            if (null != cacheable && !resume) {
                cacheable.drop(mapService.getId(), null);
            }
        } catch (Exception e) {
            logger.error("保存瓦片元数据信息到mongo业务库失败：" + e.getMessage(), e);
            throw e;
        }
        super.success();
    }

    // 创建瓦片存储元数据与MongoDB瓦片存储
    private void creatTileDBSaver() {
        IStorageInfo storageInfo = mapService.getStorageInfo();
        // A fresh run deletes the old tiles; a failed delete is only logged and setup continues.
        if (!resume) {
            try {
                if (null != storageInfo) {
                    storageInfo.drop();
                }
            } catch (Exception ex) {
                logger.error("删除旧瓦片出错：" + ex.getMessage());
            }
        }
        MongodbDataSource tileMogo = tileMogoDS;
        // Tiles go into a collection named after the service id.
        String tileCollectionName = mapName;
        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(tileMogo.getId());
        storageInfoBean.setStartLevel(this.beginLevel);
        storageInfoBean.setEndLevel(this.endLevel);
        storageInfoBean.setStorageName(tileCollectionName);
        // Starts as incomplete; success flips it once the run completes.
        storageInfoBean.setCompleted(false);

        Client client = mapService.getClient();
        storageInfo = new StorageInfoShell(client, storageInfoBean);
        mapService.addStorageInfo(storageInfo);
        // A failed metadata update is logged, but the saver is still created, so cutting proceeds.
        try {
            client.getVectorServiceManager().update(mapService);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("地图服务" + mapName + "更新保存瓦片存储元数据失败！" + e.getMessage(), e);
        }

        this.tileSaver = new MongoTileSaver(tileMogo.getUri(), tileCollectionName);
        this.tileSaver.setEnableSharding(true);
        this.tileSaver.init();
    }

    private void buildTileOptimizer() {
        this.tileOptimizer = new TileOptimizer(this.tileSaver.getMongoDao());
        this.tileOptimizer.setEnableBatchLevel(enableBatchLevel);
    }

    // 将瓦片预热划分为多个Stage，每个Stage的层级范围由相邻层级的遮罩是否相同决定
    private void buildTaskShema() {
        this.cutSchema = new MapPrecutSchema();
        // Schema steps run in order: prepare extent and levels, refine grids with the resume flag,
        // then analyze the filters that calcDrillDownLevels compares.
        this.cutSchema.prepare(mapService, bbox, beginLevel, endLevel);
        this.cutSchema.refineGrids(this.tileOptimizer, this.resume);
        this.cutSchema.analyzeFilters(this.tileOptimizer);

        stages = new ArrayList<>();
        ParallelTaskStage stage = null;
        // Each pass makes one stage from level up to level + drillDownStep. Adding the step to i,
        // plus the loop's i++, lands on the first level after that stage. Example: levels 10~14
        // with a step of 2 at 10 give stage 10~12, and the loop continues at 13.
        for (int i = beginLevel; i <= endLevel; i++) {
            int level = i;
            if (isResume() && isSkipLevel(level)) {// 恢复的任务，跳过已完成的切图层级
                logger.info("恢复的任务跳过已完成的瓦片层级：" + level);
                continue;
            }

            // 瓦片切图增加跨层（批量切图），数值表示跨层数
            int drillDownStep = calcDrillDownLevels(level);
            String consumeStageName = "生产" + level + "级地图瓦片";
            if (drillDownStep > 0) {
                consumeStageName = String.format("生产%d~%d级地图瓦片 ", level, level + drillDownStep);
                i += drillDownStep;
            }

            stage = createTaskStage(level, level + drillDownStep);
            stage.setLogger(cutLogger);
            // Order is the zero-based index taken before adding, which ParallelTaskStage uses for
            // progress.
            stage.setStageOrder(stages.size());
            stages.add(stage);
        }

        logger.info("已完成瓦片预热任务规划");
        if (Log4jUtil.isDiagnoseEnable()) {
        	logger.info("瓦片预热区段个数：{}，子任务列表如下：\n {} ",
                    stages.size(), StringUtils.join(stages.stream().map(sta -> sta.getName()).iterator(), "\n "));	
        }
    }

    /**
     * A level is skipped only in non-batch resumed runs whose next level already has stored tiles.
     */
    private boolean isSkipLevel(int level) {
        if (enableBatchLevel) {// 批量切图，不跳过
            return false;
        }
        boolean hasNextLevelTiles = this.tileOptimizer.hasTileAtLevel(level + 1);// 该层级的输出瓦片，是下一层级的输入。因此检查下一层是否有瓦片存储
        return this.isResume() && hasNextLevelTiles;
    }

    /**
     * 计算切图跨层（批量切图）的跨层数，默认为0
     */
    private int calcDrillDownLevels(int currentLevel) {
        // Returns how many extra levels the stage starting at currentLevel covers; 0 means a
        // single level.
        if (!enableBatchLevel) {
            return 0;
        }

        int maxLevel = endLevel;
        if (currentLevel >= maxLevel) {
            return 0;
        }

        int step = 0;

        //只要遮罩相同,就可以批量切图 
        boolean isAllLevelSameFilter = this.tileOptimizer.isSameFilterAtLevels(currentLevel, maxLevel);//该层级的遮罩与最大层级的遮罩是否相同
        // Example with CUT_LEVEL_SPAN 3, current 10, end 18: step = min(8, 2) = 2, giving one
        // stage for 10~12.
        if (isAllLevelSameFilter) {
        	step = maxLevel - currentLevel;
            if (GlobalTileSettings.CUT_LEVEL_SPAN >0 ) {
				step = Math.min(step, GlobalTileSettings.CUT_LEVEL_SPAN - 1);
			} else {
                // Without a span setting, a stage below level 12 takes two levels. From 12 to 15
                // it stops at 15; for example, current 13 and end 18 give step 2. At 16 it runs to
                // endLevel. Above 16 the error is logged and step stays endLevel minus current.
                int SPLIT_LEVEL = 12;
                if (currentLevel < SPLIT_LEVEL) {
                    step = 1;
                } else if (currentLevel < 16) {
                	if(currentLevel + step > 15) {
                		step = 15 - currentLevel;
                	}
                } else if(currentLevel > 16) {
                	logger.error("阶段划分不合理！");
                }
			}
        } else {
        	// The filter at endLevel differs, so at most the next level joins this stage, and only
        	// when it shares the filter.
        	boolean isnextLevelSameFilter=this.tileOptimizer.isSameFilterAtLevels(currentLevel, currentLevel+1);//该层与下一层的遮罩是否相同
        	if(isnextLevelSameFilter) {//如果相同，可执行batch模式的切图
        		step = 1;
        	}
        }
        
        
        // Clamps so a stage never ends below its start.
        if (step < 0) {
            step = 0;
        }
        return step;
    }

    private ParallelTaskStage createTaskStage(int start, int end) {
        // Each stage gets its own context, holding the task, its level bounds, the shared schema
        // and optimizer, and its own grid scroll.
        ParallelTaskStage stage = new ParallelTaskStage(name + " level:" + start + "~" + end);
        ITileScroll scroll = getTileScroll(start, end);
        TaskContext taskCtx = new TaskContext();
        taskCtx.setCurrentTask(this);
        taskCtx.setStageLevel1(start);
        taskCtx.setStageLevel2(end);
        taskCtx.setCutSchema(this.cutSchema);
        taskCtx.setMapService(this.mapService);
        taskCtx.setGridsScroll(scroll);
        taskCtx.setTileOptimizer(tileOptimizer);
        stage.setTaskCtx(taskCtx);
        return stage;
    }

    private ITileScroll getTileScroll(int start, int end) {
        //采用规则网格
        ITileScroll bboxScroll = this.cutSchema.getScroll(start);
        
        // The tile layout scroll replaces the schema grid scroll only when all of these hold:
        // acceleration is on, the level is not the task's first, the level is above 12, and the
        // default scan has over 500,000 grids. For example, level 14 with 800,000 grids switches,
        // while level 12 never does.
        if (GlobalTileSettings.USE_MONGOTILE_ACCELERATE) {//采用瓦片方式加速
            if (start > beginLevel && start > 12
            		&& bboxScroll.getCount() > 500000) {//当grid扫描默认网格数大于50W采用bson扫描
            	return new TileLayoutScroll(start, grid, tileSaver, null, true);
			}
		}
        
        return bboxScroll;
    }

    @Override
    public void release() {
        // Returns at once on a repeated call.
        if (isReleased) {
            return;
        }

        // Shut down only if init created the pool and it is still running.
        if (null != cutThreadPool && !cutThreadPool.isShutdown()) {
            cutThreadPool.shutdown();
        }
        // Optimizer, schema and process caches are cleared before the base release.
        tileOptimizer.clearAll();
        cutSchema.release();
        ProcessList.clearCache();
        logger.info("任务缓存已清理");
        super.release();
    }
}
