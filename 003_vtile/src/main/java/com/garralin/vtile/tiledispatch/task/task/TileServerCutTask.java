/*
 * Pre-cuts a vector map service's tiles into a MongoDB tile store over a level range, as a staged
 * dispatch task. init prepares one shared saver, two thread pools and the service's storage
 * record, then buildStages splits the levels into intervals. For each interval it adds a produce
 * stage that writes tile layouts through the saver, followed by a consume stage that scrolls that
 * same saver at the interval's first level and cuts tile data. success marks the storage completed
 * in the service metadata before dropping the service's cache. release shuts down the cutting pool
 * and clears the ProcessList cache; init must run first, since it builds the stages.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.ProjConfigBean;
import com.garralin.vtile.model.vector_service.ProjectedMapInfo;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.spatial.grid.Constants;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.TileListCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileLayoutDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.producer.TileLayoutProducer;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.stage.TileProduceStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.ServerTileCutterCell;
import com.garralin.vtile.transform.cell.layout.ITileLayoutPrecutter;
import com.garralin.vtile.transform.cell.layout.MapTilePrecutter;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地图矢量服务瓦片预热更新任务
 */
public class TileServerCutTask extends AbstractTileDispatchTask {
    private static Logger logger = LoggerFactory.getLogger(TileServerCutTask.class);

    /**
     * 地图矢量服务
     */
    IVectorService vectorService;
    /**
     * 地图数据源
     */
    MongodbDataSource mongodbDataSource;
    /**
     * Created once in init and handed to every produce and consume stage, so layouts and tile data
     * go to one store named after the service id.
     */
    MongoTileSaver saver;
    LAYER_TYPE layerType = LAYER_TYPE.layer;
    /**
     * Level step per stage once an interval reaches level 10, and also the distance to endLevel
     * within which the last interval is stretched to endLevel.
     */
    public static final int CUT_INTERVAL = 2;
    Integer taskNum;
    /**
     * 异步处理线程池
     */
    ExecutorService cutExecutor;

    /**
     * Delegates first, so the given bbox replaces the service bbox the other constructor sets; a
     * blank value still lets init fall back to metadata for meter grids.
     */
    public TileServerCutTask(String name,
                             IVectorService vectorService,
                             IGridSystem grid,
                             MongodbDataSource dataSource,
                             Integer beginLevel,
                             Integer endLevel,
                             String bbox) {
        this(name, vectorService, grid, dataSource, beginLevel, endLevel);
        this.bbox = bbox;
    }

    /**
     * Levels are kept as given; if beginLevel is greater than endLevel, buildStages adds no
     * stages.
     */
    public TileServerCutTask(String name,
                             IVectorService vectorService,
                             IGridSystem grid,
                             MongodbDataSource dataSource,
                             Integer beginLevel,
                             Integer endLevel) {
        super(name);
        this.vectorService = vectorService;
        this.grid = grid;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
        this.layerType = layerType;
        this.mongodbDataSource = dataSource;
        this.bbox = vectorService.getBbox();
    }

    @Override
    public void init() {
        // The flag is set before any work, so init runs at most once even if a later step throws.
        if (isInit) {
            return;
        }
        isInit = true;
        // The saver is made first because createTileSaver may drop the old store when not
        // resuming, and every stage built below is given this saver.
        saver = createTileSaver();
        int taskNum = Runtime.getRuntime().availableProcessors();
        // An executor supplied from outside is kept; otherwise one sized to the CPU count is
        // created and also recorded as ownExecutor.
        if (executor == null) {
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        // Cleared here and again in release, bracketing the task's use of the ProcessList cache.
        ProcessList.clearCache();
        int nThreads = TileDispatchTaskManager.getPoolThreadCount();
        // Second pool, sized by the task manager's thread count, goes to the precutter and cutter
        // cells, while producers and handlers run on executor.
        cutExecutor = new DoubleQueueExecutor(nThreads);

        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info("初始化地图矢量瓦片预热任务: {}, 层级范围: {}~{}, 瓦片预热线程池大小: {}", name, beginLevel, endLevel, nThreads);
        }

        /**
         * 米制grid且未指定范围时，使用服务元数据中的范围
         */
        if (vectorService.getGridTree().getUnit().equals(Constants.GRID_UNIT.meter) && StringUtils.isBlank(bbox) && StringUtils.isNotBlank(vectorService.getBean().getBbox())) {
            // Only meter grids take this fallback; with any other unit a blank bbox stays blank.
            this.bbox = vectorService.getBean().getBbox();
        }
        // Runs after the bbox is settled because createProducer reads bbox for each interval.
        buildStages();
        // A new storage record with completed false is attached and saved; if saving throws, the
        // trace is printed and init still returns normally.
        IStorageInfo storageInfo = createStorageInfo();
        vectorService.addStorageInfo(storageInfo);
        try {
            vectorService.getClient().getVectorServiceManager().update(vectorService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建瓦片保存器
     *
     * @return
     */
    private MongoTileSaver createTileSaver() {
        if (!this.resume) {
            // 非续传时清理已有瓦片库
            IStorageInfo storageInfo = vectorService.getStorageInfo();
            if (storageInfo != null) {
                storageInfo.drop();
            }
        }
        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), vectorService.getId());
        tileSaver.setEnableSharding(true);
        tileSaver.init();
        return tileSaver;
    }

    @Override
    public void success() throws Exception {
        // Reuses the storage record that init attached to the service and flips it to completed.
        IStorageInfo storageInfo = vectorService.getStorageInfo();
        //set completed is true
        storageInfo.setCompleted(true);
        // 更新元数据
        try {
            // Failure is logged and rethrown, so the cache is kept and the task does not report
            // success.
            vectorService.getClient().getVectorServiceManager().update(vectorService);
        } catch (Exception e) {
            logger.error("更新服务元数据completed状态失败: " + e.getMessage(), e);
            throw e;
        }
        // 清除该服务的临时缓存信息
        ICacheable cacheable = vectorService.getCacheInfo();
        // On resume the temporary cache is kept.
        if (cacheable != null && !this.resume) {
            cacheable.drop(vectorService.getId(), null);
        }
        // Reached only after the metadata save and the cache drop; an exception from drop
        // propagates and skips it.
        super.success();
    }

    /**
     * 瓦片存储信息
     *
     * @return
     */
    private IStorageInfo createStorageInfo() {
        // Storage name is the service id, the same name the saver was opened with, and the level
        // range matches the task's.
        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(mongodbDataSource.getId());
        storageInfoBean.setStartLevel(beginLevel);
        storageInfoBean.setEndLevel(endLevel);
        storageInfoBean.setStorageName(vectorService.getId());
        storageInfoBean.setCompleted(false);
        return new StorageInfoShell(vectorService.getClient(), storageInfoBean);
    }

    /**
     * 构建任务阶段: 每个层级区间生成一个瓦片下发阶段和一个瓦片消费阶段
     * -> 10级及以下逐级划分,之后每个区间最多跨CUT_INTERVAL级
     */
    private void buildStages() {
        // Trace for levels 8 to 18: interval 0 gives single-level stages 8, 9 and 10; ending at 10
        // sets the interval to 2, giving 11~13; then 14~16 lies within CUT_INTERVAL of 18 and is
        // stretched to 14~18.
        stages = new ArrayList<>();
        // A start at or below level 10 cuts one level per stage until an interval ends at level 10
        // or more.
        int interval = beginLevel <= 10 ? 0 : CUT_INTERVAL;
        int end = beginLevel;
        for (int start = beginLevel; start <= endLevel; start = end + 1) {
            end = start + interval < endLevel ? start + interval : endLevel;
            // Avoids a short trailing interval even while the interval is 0; for example, levels 8
            // to 10 become a single stage 8~10 because 10 - 8 <= 2.
            if (endLevel - end <= CUT_INTERVAL) {
                end = endLevel;
            }
            int startLevel = start;
            if (end >= 10) {
                interval = CUT_INTERVAL;
            }

            if (Log4jUtil.isDiagnoseEnable()) {
                if (end > start) {
                    logger.info("瓦片预热子任务层级区间：{}~{}", start, end);
                } else {
                    logger.info("瓦片预热子任务层级区间：{}", start);
                }
            }
            String produceStageName = "预制" + start + "级地图服务瓦片框架";
            // Each interval gets its own precutter on cutExecutor, set to start with end - start
            // levels below it.
            MapTilePrecutter cell = new MapTilePrecutter(vectorService, cutExecutor);
            //FIXME  使用的是start级数据产生layer切图框架
            cell.setMainLevel(start);
            cell.setDown(end - start);
            /**
             * 创建矢量imageServer瓦片下发器
             */
            ITileProducer producer = createProducer(start, end, cell);
            // The produce stage is added before its consume stage, so the layouts are written
            // before they are scrolled.
            ITaskStage stage = new TileProduceStage(produceStageName, producer, start, end);
            stage.setLogger(cutLogger);
            stages.add(stage);
            logger.info("已添加阶段>>> " + produceStageName);

            String consumeStageName = "生产" + start + "至" + end + "级地图服务瓦片";
            // Null when the precutter reports the same filter across its levels; otherwise start
            // is passed to the scroll as the filter level.
            Integer filterLevel = null;
            if (!cell.isSameFilter()) {
                filterLevel = start;
            }
            /**
             * 创建矢量imageServer瓦片消费器
             */
            ITileConsumer tileConsumer = createConsumer(start, end, filterLevel);
            stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            stages.add(stage);
            logger.info("已添加阶段>>> " + consumeStageName);

        }
        logger.info("已完成瓦片预热任务规划");
        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info("瓦片预热子区段个数：{}，子任务列表如下：\n {} ", stages.size(),
                    StringUtils.join(stages.stream().map(sta -> sta.getName()).iterator(),
                            "\n "));

        }
    }

    /**
     * 创建矢量imageServer瓦片下发器
     *
     * @param beginLevel
     * @param endLevel
     * @param cell       实际分割标准
     * @return
     */
    private ITileProducer createProducer(int beginLevel, int endLevel, MapTilePrecutter cell) {
        // With projection enabled, both grid and extent come from the projected metadata, so the
        // task bbox is not used.
        IGridSystem grid = this.vectorService.getGridTree();
        String mapExtent = bbox;
        ProjConfigBean projConf = vectorService.getProjConfig();
        if (null != projConf && projConf.isProject) {
            ProjectedMapInfo projectMeta = vectorService.getProjectedMeta();
            grid = projectMeta.getGridTree();
            mapExtent = projectMeta.getBbox();
        }
        // The producer writes layouts through the shared saver with the layout encoder, running on
        // executor.
        ITileProducer tileProducer = new TileLayoutProducer((ITileLayoutPrecutter) cell, saver, executor,
                beginLevel, endLevel, grid, mapExtent,
                vectorService.getId(), new TileLayoutDocumentEncoder());
        tileProducer.setLogPool(logPool);
        tileProducer.setLogger(cutLogger);
        tileProducer.init();
        return tileProducer;
    }

    /**
     * 创建矢量imageServer瓦片消费器
     *
     * @param start
     * @param end
     * @return
     */
    private ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
        // Picks the grid the same way as createProducer, so the scroll uses the grid the layouts
        // were produced in.
        IGridSystem grid = this.vectorService.getGridTree();
        ProjConfigBean projConf = vectorService.getProjConfig();
        if (null != projConf && projConf.isProject) {
            ProjectedMapInfo projectMeta = vectorService.getProjectedMeta();
            grid = projectMeta.getGridTree();
        }
        // The cutter cell runs on cutExecutor with the same level window as the interval's
        // precutter.
        ITileCutterCell cutterCell = new ServerTileCutterCell(vectorService, cutExecutor);
        cutterCell.setMainLevel(start);
        cutterCell.setDown(end - start);
        ITileHandlerStream handlerStream = new TileListCutHandler(executor, 1, cutterCell, saver, new TileDataDocumentEncoder());
        handlerStream.setLogger(cutLogger);
        // Passes the task's resume flag to the handler.
        handlerStream.setResume(resume);
        // Scrolls the saver the producer wrote to, starting at level start; filterLevel may be
        // null.
        ITileScroll scroll = new TileLayoutScroll(start, grid, saver, filterLevel, true);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }

    @Override
    public void release() {
        // Shut down only if not already shut down, so release can run more than once; shutdown
        // does not wait for running work.
        if (null != cutExecutor && !cutExecutor.isShutdown()) {
            cutExecutor.shutdown();
        }
        ProcessList.clearCache();
        logger.info("任务缓存已清理");
        // The parent's release runs after this task's own cleanup.
        super.release();
    }
}
