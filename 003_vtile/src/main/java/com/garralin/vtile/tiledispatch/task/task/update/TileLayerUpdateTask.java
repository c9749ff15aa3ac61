/*
 * Re-cuts one layer's stored tiles inside the given WKT regions and writes them back to the
 * MongoDB storage of the layer's data service. The constructor resolves that data service from the
 * layer's first level and takes the level range and data source from its storage info. init builds
 * a saver, an executor if none was set, and one TileConsumeStage per level band, each consumer
 * scrolling the regions from the band's start level. success drops the cache of every vector
 * service reading from the same data service, unless resuming.
 */
package com.garralin.vtile.tiledispatch.task.task.update;

import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.update.VectorLayerUpdateHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.WktArrayScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractUpdateTask;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.LayerTileCutterCell;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 矢量服务图层更新
 */
public class TileLayerUpdateTask extends AbstractUpdateTask {
    ILayer layer;
    //连接任务结果存储的mongodb
    MongodbDataSource mongodbDataSource;
    //存储器
    MongoTileSaver saver;
    //瓦片类型
    LAYER_TYPE layerType = LAYER_TYPE.all;
    //切图间隔
    public static final int CUT_INTERVAL = 4;
    //更新的Geomerty
    List<String> updateRegions;
    long timestamp;

    //数据表的服务
    IDataService dataService;


    /**
     *
     * @param name
     */
    public TileLayerUpdateTask(String name, ILayer layer, IGridSystem grid, LAYER_TYPE layerType, List<String> updateRegions, Long timestamp) {
        super(name);
        this.layer = layer;
        this.grid = grid;
        this.layerType = layerType;
        this.updateRegions = updateRegions;
        //获取数据表的服务
        this.dataService = getDataService();
        //获取存储信息
        IStorageInfo storageInfo = this.dataService.getStorageInfo();
        // A null storage info aborts construction, because the Mongo source and the level range
        // both come from it.
        if(storageInfo==null){
            throw new RuntimeException("未预热瓦片的服务无法更新");
        }
        // The data source bean must be a MongodbDataSource; any other type fails this cast with
        // ClassCastException.
        this.mongodbDataSource = (MongodbDataSource)storageInfo.getDataSource().getBean();
        this.beginLevel = storageInfo.getStartLevel();
        this.endLevel = storageInfo.getEndLevel();
        // A null timestamp falls back to the current time in epoch milliseconds, and the value
        // goes to every update handler.
        this.timestamp = timestamp == null?new Date().getTime():timestamp;

    }

    @Override
    public void init() {
        // init runs once; later calls keep the first stages and the executor, logger, log pool,
        // resume and removeOldTile values they captured.
        if (isInit) {
            return;
        }
        isInit = true;
        saver = createTileSaver();
        if (executor == null) {
            int taskNum = Runtime.getRuntime().availableProcessors();
            // Only an executor made here lands in ownExecutor, so release shuts it down but leaves
            // one passed through setExecutor running.
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();

        buildStages(LAYER_TYPE.layer);
    }

    private void buildStages(LAYER_TYPE layerType) {
        int interval = beginLevel < 10 ? 2 : 4;
        int end = beginLevel;
        List<ITaskStage> layerStages = new ArrayList<>();
        ITaskStage stage = null;

        // Levels are split into bands of interval + 1 levels: three while bands end below 10 for a
        // low beginLevel, then five, with a remainder of at most two levels merged into the last
        // band. Example for levels 0 to 16: 0-2, 3-5, 6-8, 9-11, 12-16.
        for (int start = beginLevel; start <= endLevel; start = end + 1) {
            end = ((start + interval) < endLevel) ? start + interval : endLevel;
            // Example: start 9 with endLevel 12 gives end 11, and since only one level remains,
            // the band becomes 9-12.
            if ((endLevel - end) <= 2) end = endLevel;

            int startLevel = start;
            if (end >= 10) {
                // The wider interval applies from the next band, because this band's end is
                // already fixed.
                interval = CUT_INTERVAL;
            }
            Integer filterLevel = null;
            ITileConsumer tileConsumer = createConsumer(start, end, filterLevel);

            String consumeStageName = "生产" + start + "至" + end + "级别瓦片";
            stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            // Each consumer is created and initialised during init, well before its stage runs.
            stages.add(stage);
        }
    }

    /**
     * 新建切图中缓存消费者
     *
     * @param start 生产瓦片的开始级别
     * @param end   生产瓦片的结束级别
     * @return
     */
    private ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
        ITileCutterCell cutterCell = new LayerTileCutterCell(layer, layerType);
        // The cell receives the band's span, for example 2 for band 3-5, while the scroll below
        // starts at the band's start level.
        cutterCell.setDown(end - start);
        // The handler shares the executor and saver made in init, so both must exist before stages
        // are built; changing removeOldTile after init does not reach it.
        ITileHandlerStream handlerStream = new VectorLayerUpdateHandler(executor, 1, cutterCell, this.saver, this.timestamp, new TileDataDocumentEncoder(), removeOldTile);
        handlerStream.setResume(resume);
        ITileScroll scroll = getTileScroll(start);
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

        Map<String, List<String>> updatesMap = new HashMap<>();
        // The scroll gets a one-entry map keyed by this layer's id, and the same region list is
        // reused for every band.
        updatesMap.put(this.layer.getId(), this.updateRegions);

        return new WktArrayScroll(updatesMap, grid, start);
    }



    /**
     * 创建存储器
     *
     * @return
     */
    private MongoTileSaver createTileSaver() {
		String storageName = dataService.getStorageName();
		// Label tiles go to the data service's label storage; every other layer type uses its main
		// storage name.
		if (layerType == LAYER_TYPE.label) {
			 storageName = dataService.getLabelStorageName();
        }
        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
        tileSaver.init();
        return tileSaver;
    }


    /**
     * 获取数据服务
     *
     * @return
     */
    private IDataService getDataService() {
        // Takes the first entry of the layer's level map; an empty map makes next() throw
        // NoSuchElementException and the constructor fail.
        return  this.layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
    }

    /**
     * 瓦片更新完毕
     *
     * @throws Exception
     */
    @Override
    public void success() throws Exception {
        //需更新矢量缓存的服务
        Client client = this.dataService.getClient();
        IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
        List<IVectorService> services = vectorServiceManager.list(new QueryFilter());

        // A service is kept when any level of any of its layers reads from this task's data
        // service, compared by id.
        services.stream().filter(s -> {
            Iterator<ILayer> it = s.getLayerMap().values().iterator();
            while (it.hasNext()) {
                ILayer layer = it.next();
                Iterator<ILayerLevel> levelIterator = layer.getLevelMap().values().iterator();
                while (levelIterator.hasNext()) {
                    ILayerLevel layerLevel = levelIterator.next();
                    if (this.dataService.getId().equals(layerLevel.getDataSet().getDataService().getId())) {
                        return true;
                    }
                }
            }
            return false;
        }).forEach(s -> {
            ICacheable cacheable = s.getCacheInfo();
            // Resumed tasks keep existing caches. A failing drop is wrapped in RuntimeException,
            // which stops forEach before super.success, so onSuccess does not fire and start marks
            // the task as error.
            if (cacheable != null && !resume) {
                try {
                    cacheable.drop(s.getId(),null);
                }catch (Exception ex){
                    throw new RuntimeException(ex);
                }
            }

        });

        super.success();
    }



}
