/*
 * Rolls back tiles inside given regions of an existing tile store: a vector service's tile or
 * UTFGrid store, or a data service's layer or label store. The constructors resolve the store and
 * its level range, and throw at once when it is missing. init opens a saver on that store and
 * builds consume stages; each scrolls the regions' tiles at its first level and hands them to a
 * rollback handler bound to timestamp and nextTime. success then drops the caches of the affected
 * vector services.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.utfgrid.IUtfgridInfo;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.UpdateRollbackHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.WktArrayScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.tiledispatch.task.task.update.TileLayerUpdateTask;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 指定增量更新区域和时间
 */
public class UpdateRollbackTask extends AbstractTileDispatchTask {

    /**
     * 数据源
     */
    MongodbDataSource mongodbDataSource;
    /**
     * Opened once in init on the existing store and shared by every stage's handler.
     */
    MongoTileSaver saver;

    public static final int CUT_INTERVAL = 2;
    /**
     * 异步处理线程池
     */
    ExecutorService cutExecutor;

    /**
     * Passed unchanged to the scroll of every stage.
     */
    Map<String, List<String>> updateRegions;
    /**
     * Filled from the current time in milliseconds when the caller passes null.
     */
    long timestamp;
    /**
     * May stay null; passed unchanged to each handler.
     */
    Long nextTime;

    //service
    IVectorService vectorService;
    //datasource
    IDataService dataService;

    //通用
    IStorageInfo storageInfo;

    /**
     * Set only by the data-service constructor; label selects the label storage name in
     * createTileSaver, and on the vector-service path it stays null, so the plain storage name is
     * used.
     */
    LAYER_TYPE layerType;

    /**
     * With isUtf the UTFGrid store replaces the service's tile store; a missing UTFGrid info or
     * store throws before the data source or levels are read.
     */
    public UpdateRollbackTask(String name, IVectorService vectorService, boolean isUtf,IGridSystem grid,
                              Map<String, List<String>> updateRegions, Long timestamp, Long nextTime) {
        this(name, grid, updateRegions, timestamp, nextTime);
        this.vectorService = vectorService;
        this.storageInfo = this.vectorService.getStorageInfo();
        if(isUtf){
            IUtfgridInfo utfgridInfo = this.vectorService.getUtfgridInfo();
            if (utfgridInfo == null) {
                throw new RuntimeException("缺少utf信息，无法回滚");
            }
            this.storageInfo = utfgridInfo.getStorageInfo();
        }
        if (this.storageInfo == null) {
            throw new RuntimeException("缺少瓦片库信息，无法回滚");
        }
        // The store's data source bean must be a MongodbDataSource, otherwise the cast throws
        // ClassCastException.
        this.mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
        // The level range comes from the store itself, not from the caller.
        this.beginLevel = storageInfo.getStartLevel();
        this.endLevel = storageInfo.getEndLevel();
        // Only this path sets a bbox; the data-service path leaves it unset.
        this.bbox = vectorService.getBbox();
    }

    /**
     * Throws when the data service has no store; levels again come from that store.
     */
    public UpdateRollbackTask(String name, IDataService dataService, LAYER_TYPE layerType, IGridSystem grid,
                              Map<String, List<String>> updateRegions, Long timestamp, Long nextTime) {
        this(name, grid, updateRegions, timestamp, nextTime);
        this.dataService = dataService;
        this.storageInfo = this.dataService.getStorageInfo();
        if (this.storageInfo == null) {
            throw new RuntimeException("缺少瓦片库信息，无法回滚");
        }
        this.layerType = layerType;
        this.mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
        this.beginLevel = storageInfo.getStartLevel();
        this.endLevel = storageInfo.getEndLevel();
    }

    /**
     * Common setup, run first by both public constructors before they set the service and store.
     */
    private UpdateRollbackTask(String name, IGridSystem grid, Map<String, List<String>> updateRegions, Long timestamp, Long nextTime) {
        super(name);
        this.grid = grid;
        this.updateRegions = updateRegions;
        this.timestamp = timestamp == null ? new Date().getTime() : timestamp;
        this.nextTime = nextTime;
    }

    @Override
    public void init() {
        if (isInit) {
            return;
        }
        isInit = true;
        // The saver is made before the stages, which all share it.
        saver = createTileSaver();
        int taskNum = Runtime.getRuntime().availableProcessors();
        if (executor == null) {
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();
        // Sized to twice the CPU count, unlike executor, which is sized to the CPU count itself.
        cutExecutor = new DoubleQueueExecutor(taskNum * 2);
        buildStages();
    }

    /**
     * 创建矢量瓦片消费器
     *
     * @param level
     * @return
     */
    private ITileConsumer createConsumer(int level, int down) {
        // Each stage gets its own handler, bound to this task's timestamp and nextTime.
        ITileHandlerStream handlerStream = new UpdateRollbackHandler(executor, 1, saver,  timestamp, nextTime, down);
        // Each stage gets its own scroll over the same regions, starting at its first level.
        ITileScroll scroll = getTileScroll(level);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }

    private ITileScroll getTileScroll(int start) {
        return new WktArrayScroll(updateRegions, grid, start);
    }

    /**
     * 创建瓦片保存器
     *
     * @return
     */
    private MongoTileSaver createTileSaver() {
        String storageName = storageInfo.getStorageName();
        // ObjectUtils.equals tolerates a null layerType, which selects the plain storage name.
        if (ObjectUtils.equals(layerType, LAYER_TYPE.label)) {
            storageName = storageInfo.getLabelStorageName();
        }
        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
        // Unlike the pre-cut saver, nothing is dropped and sharding is not enabled; the existing
        // store is opened as it is.
        tileSaver.init();
        return tileSaver;
    }

    @Override
    public void success() throws Exception {
        // The vector-service path drops only that service's cache; the data-service path searches
        // for every vector service that uses the data service.
        if(null != vectorService){
            ICacheable cacheable = vectorService.getCacheInfo();
            if (cacheable != null && !this.resume) {
                cacheable.drop(vectorService.getId(), null);
            }
        }else if(null != dataService){
            Client client = dataService.getClient();
            IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
            // Lists all vector services with an empty filter and keeps those where any level of
            // any layer has a dataset from this data service; each check stops at the first match.
            List<IVectorService> services = vectorServiceManager.list(new QueryFilter());
            services.stream().filter(service -> {
                Iterator<ILayer> it = service.getLayerMap().values().iterator();
                while(it.hasNext()){
                    ILayer layer = it.next();
                    Iterator<ILayerLevel> levelIterator = layer.getLevelMap().values().iterator();
                    while(levelIterator.hasNext()){
                        ILayerLevel level = levelIterator.next();
                        if(dataService.getId().equals(level.getDataSet().getDataService().getId())){
                            return true;
                        }
                    }
                }
                return false;
            }).forEach(service -> {
                ICacheable cacheable = service.getCacheInfo();
                // On resume the caches are kept, although the service scan still runs.
                if (cacheable != null && !this.resume) {
                    try{
                        cacheable.drop(service.getId(), null);
                    }catch (Exception exception){
                        // drop's checked exception is wrapped, which ends forEach, skips
                        // super.success and leaves later services' caches in place.
                        throw new RuntimeException(exception);
                    }
                }
            });
        }
        super.success();
    }

    /**
     * 构建任务阶段: 与同一时间的更新相同的瓦片回滚消费阶段
     */
    private void buildStages() {
        stages = new ArrayList<>();
        // The stages of the update with this time, TileLayerUpdateTask's for a data service and
        // TileServerUpdateTask's otherwise: each walks the region's tiles at its first level and
        // rolls them back with their children down to its last level. beginLevel > endLevel gives
        // none.
        boolean layer = dataService != null;
        int cutInterval = layer ? TileLayerUpdateTask.CUT_INTERVAL : CUT_INTERVAL;
        // Service path, levels 0 to 15: interval 0 gives single stages 0 to 10, then 11 with
        // interval 2 ends at 13, within 3 of 15, so the last stage is 11~15. Layer path, levels 5
        // to 9: interval 2 ends at 7, within 2 of 9, so there is one stage 5~9.
        int interval = layer ? (beginLevel < 10 ? 2 : cutInterval) : (beginLevel > 10 ? cutInterval : 0);
        int end = beginLevel;
        for (int start = beginLevel; start <= endLevel; start = end + 1) {
            end = ((start + interval) < endLevel) ? start + interval : endLevel;
            // The trailing gap that is absorbed is 2 levels for data-service layers and 3 for
            // vector services.
            if ((endLevel - end) <= (layer ? 2 : 3)) end = endLevel;
            if (end >= 10) {
                interval = cutInterval;
            }
            /**
             * 创建瓦片回滚消费器
             */
            ITileConsumer tileConsumer = createConsumer(start, end - start);
            String consumeStageName = "回滚" + start + "至" + end + "级别瓦片";
            ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            stages.add(stage);
        }
    }
}
