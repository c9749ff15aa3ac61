/*
 * Re-cuts a whole vector service's tiles inside per-layer WKT regions and writes them back into
 * the MongoDB storage named by the service id. Storage info read in the constructor supplies the
 * data source and level range. init creates the saver, a shared executor if none was set, and a
 * separate cut executor of twice the processor count, then builds one TileConsumeStage per level
 * band. On success the service is saved as completed and its cache dropped unless resuming;
 * release then shuts the cut executor down.
 */
package com.garralin.vtile.tiledispatch.task.task.update;

import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.update.VectorServerUpdateHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.WktArrayScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractUpdateTask;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.ServerTileCutterCell;
import com.garralin.vtile.transform.cell.process.ProcessList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 矢量服务瓦片更新任务
 */
public class TileServerUpdateTask  extends AbstractUpdateTask{

    //矢量服务
    IVectorService vectorService;
    //连接任务结果存储的mongodb
    MongodbDataSource mongodbDataSource;
    //存储器
    MongoTileSaver saver;
    //切图间隔
    public static final int CUT_INTERVAL = 2;
    //切图线程池
    ExecutorService cutExecutor;
    //更新的Geomerty
    Map<String, List<String>> updateRegions;
    //更新时间戳
    long timestamp;

    /**
     * 配置任务名称，矢量服务，格网系统类型，更新范围和时间戳
     * @param name 配置任务的名称
     * @param vectorService 矢量服务
     * @param grid 格网系统类型
     */
    public TileServerUpdateTask(String name,
                                IVectorService vectorService,
                                IGridSystem grid,
                                Map<String, List<String>> updateRegions,
                                Long timestamp) {
        super(name);
        this.vectorService = vectorService;
        this.grid = grid;
        //获取存储信息
        IStorageInfo storageInfo = this.vectorService.getStorageInfo();
        // Construction fails without storage info, since the level range and Mongo source come
        // only from it.
        if(storageInfo==null){
            throw new RuntimeException("未预热瓦片的服务无法更新");
        }
        this.mongodbDataSource = (MongodbDataSource)storageInfo.getDataSource().getBean();
        this.beginLevel = storageInfo.getStartLevel();
        this.endLevel = storageInfo.getEndLevel();
        this.updateRegions = updateRegions;
        // A null timestamp falls back to the current time in epoch milliseconds.
        this.timestamp = timestamp == null?new Date().getTime():timestamp;
    }


    /**
     * 初始化预加载信息
     */
    @Override
    public void init() {
        // Runs once per task; repeated calls keep the first stages and the settings they captured.
        if (isInit) {
            return;
        }
        isInit = true;
        //创建存储器
        saver = createTileSaver();
        //计算线程数
        int taskNum = Runtime.getRuntime().availableProcessors();
        if (executor == null) {
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();
        // Created unconditionally, unlike executor, and handed to every ServerTileCutterCell.
        cutExecutor = new DoubleQueueExecutor(taskNum * 2);
        buildStages();
    }

    /**
     * 新建切图中缓存消费者
     *
     * @param start 生产瓦片的开始级别
     * @param end   生产瓦片的结束级别
     * @return
     */
    private ITileConsumer createConsumer(int start, int end) {
        ITileCutterCell cutterCell = new ServerTileCutterCell(this.vectorService, cutExecutor);
        cutterCell.setDown(end - start);
        // The cell works from the band's start as main level with a span of end - start; for
        // example, band 11-16 gives main level 11 and down 5.
        cutterCell.setMainLevel(start);
        ((ServerTileCutterCell) cutterCell).setReturnWriter(true);

        //设置处理回调
        ITileHandlerStream handlerStream = new VectorServerUpdateHandler(executor, 1, cutterCell,
                this.saver, this.timestamp, removeOldTile);
        // Handler and consumer capture executor, saver, resume, removeOldTile, logPool and
        // cutLogger now, so those must be set before init.
        handlerStream.setResume(resume);
        //设置瓦片游标
        ITileScroll scroll = getTileScroll(start);
        //创建消费者
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();

        return tileConsumer;
    }

    /**
     * 获取瓦片游标
     *
     * @param start
     * @return
     */
    private ITileScroll getTileScroll(int start) {
        // The region map is used as the caller keyed it, whereas the layer update task builds a
        // one-entry map from its layer id.
        return new WktArrayScroll(updateRegions, grid, start);
    }


    /**
     * 创建存储器
     *
     * @return
     */
    private MongoTileSaver createTileSaver() {

        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), vectorService.getId());
        tileSaver.init();
        return tileSaver;
    }


    /**
     * 瓦片更新完毕
     *
     * @throws Exception
     */
    @Override
    public void success() throws Exception {
            IStorageInfo storageInfo = this.vectorService.getStorageInfo();
            // The service is marked completed before the update call. A failed update clears the
            // flag again and is rethrown, so the cache is not dropped.
            storageInfo.setCompleted(true);
            try {
                this.vectorService.getClient().getVectorServiceManager().update(this.vectorService);
            }catch (Exception e){
                storageInfo.setCompleted(false);
                throw e;
            }
            ICacheable cacheable = this.vectorService.getCacheInfo();
            // Resumed tasks keep the existing cache. A drop failure propagates out before
            // super.success, so start logs it and marks error.
            if (cacheable != null && !resume) {
                cacheable.drop(this.vectorService.getId(), null);
            }
            super.success();
    }


    /**
     * 构建任务队列
     */
    private void buildStages() {
        // Replacing the list discards any stages added earlier.
        this.stages = new ArrayList<>();
        // A service starting at or below level 10 begins with single-level bands. The interval
        // becomes 2 (three-level bands) once a band reaches level 10, and a tail of three levels
        // or fewer is merged. Example for levels 0 to 16: 0 through 10 each alone, then 11-16.
        int interval =  this.beginLevel > 10 ? CUT_INTERVAL : 0;
        int end = this.beginLevel;
        for (int start = this.beginLevel; start <= this.endLevel; start = end + 1) {
            end = ((start + interval) < this.endLevel) ? start + interval : this.endLevel;
            // Example: start 11 with endLevel 16 gives end 13, and the three remaining levels join
            // it as 11-16.
            if ((this.endLevel - end) <= 3) end = this.endLevel;
            int startLevel = start;
            if (end >= 10) {
                interval = CUT_INTERVAL;
            }
            ITileConsumer tileConsumer = createConsumer(start, end);
            String consumeStageName = "生产" + start + "至" + end + "级别瓦片";
            ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            this.stages.add(stage);
        }
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // shutdown() lets queued cut work finish but accepts no new work. executor is shut down
        // by super.release() only when the task made it itself.
        if (null != cutExecutor && !cutExecutor.isShutdown()) {
            cutExecutor.shutdown();
        }
        // Clears the same static ProcessList cache that init clears before building stages.
        ProcessList.clearCache();
        super.release();
    }


}
