/*
 * Cuts a layer's tiles and its labels in one pass, writing tiles to the data service's main
 * collection and labels to its label collection. It reuses the parent's buildStages banding, which
 * calls the createProducer and createConsumer overrides here, so init must create both savers
 * before buildStages. Producers write the layout into the tile saver only, while each consumer's
 * handler writes to both savers. Unlike the parent, init always registers a storage record that
 * names the label collection.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.Constants;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.TileListCutLabelHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.producer.TileLayoutProducer;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.LayerLabelTileCutterCell;
import com.garralin.vtile.transform.cell.layout.ITileLayoutPrecutter;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileLayerLabelCutTask extends TileLayerCutTask {
    /**
     * Shadows the parent's logger field, so messages from this class's init are logged under this
     * class name.
     */
    Logger logger = LoggerFactory.getLogger(TileLayerLabelCutTask.class);

    /**
     * Receives the label output; it is assigned in createTileSaver together with saver and passed
     * to every consumer's handler stream.
     */
    MongoTileSaver labelSaver;

    public TileLayerLabelCutTask(String name,
                                 ILayer layer,
                                 IGridSystem grid,
                                 MongodbDataSource dataSource,
                                 Integer beginLevel,
                                 Integer endLevel,
                                 LAYER_TYPE layerType) {
        super(name, layer, grid,dataSource,beginLevel, endLevel, layerType);
    }

    public TileLayerLabelCutTask(String name,
                     ILayer layer,
                     IGridSystem grid,
                     MongodbDataSource dataSource,
                     Integer beginLevel,
                     Integer endLevel,
                     LAYER_TYPE layerType,
                     String bbox){
        super(name, layer, grid,dataSource,beginLevel, endLevel, layerType, bbox);
    }

    @Override
    public void init() {
        // Same run-once guard as the parent; repeating init would drop the tiles again and
        // duplicate the stages.
        if (isInit)
            return;
        isInit = true;
        //构建瓦片/标注mongodb存储结构
        createTileSaver();
        //切图线程池
        if (executor == null) {
            int taskNum = Runtime.getRuntime().availableProcessors();
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }

        //清空处理缓存
        ProcessList.clearCache();

        //米制网格未指定范围时使用数据服务的范围
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        // Resolved before buildStages because producers take bbox when they are created.
        if(dataService.getBean().getGridUnit().equals(Constants.GRID_UNIT.meter)
                && StringUtils.isBlank(bbox)
                && StringUtils.isNotBlank(dataService.getBean().getBbox())){
            bbox = dataService.getBean().getBbox();
        }

        //构建IStage任务;
        buildStages();

        Client client = dataService.getClient();

        //生成瓦片需要修改数据集信息
        IStorageInfo si = createStorageInfo(dataService);
        // Registered on every init, unlike the parent, which first checks the layer type and any
        // existing record; an update failure is only logged.
        dataService.addStorageInfo(si);

        //更新数据集信息
        try {
            client.getDataServiceManager().update(dataService);
            logger.debug("更新瓦片存储信息: {}", si.getStorageName());
        }

        catch(Exception exception){
            logger.error("更新瓦片存储信息失败", exception);
        }
    }

    @Override
    public ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
        ITileCutterCell cutterCell = new LayerLabelTileCutterCell(layer, layerType);
        cutterCell.setDown(end - start);

        //瓦片及标注切图处理器流
        ITileHandlerStream handlerStream = new TileListCutLabelHandler(
                executor, 1, cutterCell,
                saver, labelSaver,
                new TileDataDocumentEncoder(),
                new TileDataDocumentEncoder());
        handlerStream.setResume(resume);

        //创建消费者
        ITileScroll scroll = new TileLayoutScroll(start, grid, saver, filterLevel, true);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();

        return tileConsumer;
    }

    @Override
    public ITileProducer createProducer(int start, int end, ITileLayoutPrecutter cell) {
        ITileProducer tileProducer = new TileLayoutProducer(cell, saver,
                executor, start, end, grid,
                bbox, layer.getId(),
                new GridExtentDocumentEncoder());

        tileProducer.setLogPool(logPool);
        tileProducer.setLogger(cutLogger);
        tileProducer.init();

        return tileProducer;
    }

    /**
     * Drops the previous storage on any run that is not resuming, whatever the layer type, then
     * opens sharded savers on the main and label collection names; neither saver's init receives
     * cutLogger. Being private, it is separate from the parent's method and is reached only from
     * this init.
     */
    private void createTileSaver() {
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        if(!resume) {
            IStorageInfo si = dataService.getStorageInfo();
            if (si != null) {
                si.drop();
            }
        }

        String storageName = dataService.getStorageName();
        String labelStorageName = dataService.getLabelStorageName();

        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
        MongoTileSaver labelTileSaver = new MongoTileSaver(mongodbDataSource.getUri(), labelStorageName);

        tileSaver.setEnableSharding(true);
        tileSaver.init();
        labelTileSaver.setEnableSharding(true);
        labelTileSaver.init();
        this.saver = tileSaver;
        this.labelSaver = labelTileSaver;
    }

    /**
     * Like the parent's record, but the label collection is always named, whatever the layer's
     * label type.
     */
    private IStorageInfo createStorageInfo(IDataService dataService) {
        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(mongodbDataSource.getId());
        storageInfoBean.setStartLevel(beginLevel);
        storageInfoBean.setEndLevel(endLevel);
        storageInfoBean.setStorageName(dataService.getStorageName());
        storageInfoBean.setLabelStorageName(dataService.getLabelStorageName());
        storageInfoBean.setCompleted(false);
        return new StorageInfoShell(dataService.getClient(), storageInfoBean);
    }
}
