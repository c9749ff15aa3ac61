/*
 * Builds area-statistics tiles for the levels beginLevel through endLevel, grouping features by
 * groupFields, and records the result as the data service's area tile storage in MongoDB. init
 * runs once: it opens the area storage saver, ensures an executor exists, resolves the bbox,
 * builds one consume stage per level, and registers an incomplete storage entry on the data
 * service. Each stage streams rows from the data service's table into a FeatureAreaHandler, which
 * writes into the shared saver. success marks that storage entry completed and saves the data
 * service.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_service.tileInfo.AreaTileInfoBean;
import com.garralin.vtile.model.data_service.tileInfo.AreaTileInfoShell;
import com.garralin.vtile.model.data_service.tileInfo.IAreaTileInfo;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.abstractclass.SubDataConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.FeatureAreaHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.AreaStatisTileDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.producer.TileLayoutProducer;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.AreaStatisCell;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.layout.ITileLayoutPrecutter;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds area-statistics tiles for each level from beginLevel to endLevel, grouped by
 * groupFields, and registers the result as the data service's area tile storage in MongoDB.
 */
public class AreaStatisCutTask extends AbstractTileDispatchTask{
    /**
     * Source layer; its level map supplies both the data service and the per-level data set used
     * by each consumer.
     */
    ILayer layer;
    MongodbDataSource mongodbDataSource;
    MongoTileSaver saver;
    /**
     * Grouping columns, copied to the front of each consumer's output field list and stored with
     * the area tile info.
     */
    protected String[] groupFields;

    /**
     * Only stores the arguments; storage, executor and stages are all created later by init.
     */
    public AreaStatisCutTask(String name,
                             ILayer layer,
                             IGridSystem grid,
                             MongodbDataSource dataSource,
                             Integer beginLevel,
                             Integer endLevel,
                             String[] groupFields) {
        super(name);

        this.layer = layer;
        this.grid = grid;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
        this.mongodbDataSource = dataSource;
        this.groupFields = groupFields;
    }

    @Override
    public void init() {
        if (isInit)
            return;
        // The flag is set before any work, so a later exception leaves init marked done and a
        // second call will not retry it. The saver is created next and reads resume, so resume
        // must be set before init.
        isInit = true;

        //统计数据相关存储
        this.saver = createTileSaver();

        // A preassigned executor is kept as is; otherwise one sized to the processor count is
        // created and also recorded as ownExecutor.
        if (this.executor == null) {
            int taskNum = Runtime.getRuntime().availableProcessors();
            this.executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();//清除程序缓存

        // The data service comes from whichever level the map's iterator yields first; an empty
        // level map makes next() throw NoSuchElementException.
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();

        //优先使用数据服务的边界范围
        this.bbox = StringUtils.isNotBlank(dataService.getBean().getBbox()) ? dataService.getBean().getBbox() : bbox;

        // One consume stage per level from beginLevel to endLevel.
        buildStages(LAYER_TYPE.layer);

        //更新数据服务相关信息
        Client client = dataService.getClient();
        // The entry starts as not completed and is added before any stage runs; success later
        // flips it to completed.
        IAreaTileInfo storageInfo = createStorageInfo(dataService);
        dataService.addAreaTileInfo(storageInfo);

        // A failed update is only printed, so init still returns normally with the stages already
        // built.
        try {
            client.getDataServiceManager().update(dataService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构建起始至结束级别的统计瓦片消费阶段
     *
     * @param layerType 图层类型
     */
    private void buildStages(LAYER_TYPE layerType) {
        // Each stage covers one level, so level 5 yields the stage name "生产5至5级别统计瓦片".
        for (int level = this.beginLevel; level <= this.endLevel; level++) {
            // end always equals level, so both numbers in the stage name are the same.
            int end = level;

            ITaskStage stage = null;
            Integer filterLevel = null;

            // start and end are the same level, so each consumer covers exactly one level.
            ITileConsumer tileConsumer = createConsumer(level, level, filterLevel);

            String consumeStageName = "生产" + level + "至" + end + "级别统计瓦片";
            stage = new TileConsumeStage(consumeStageName, tileConsumer);

            // Stages are appended in ascending level order and share the task's cut logger.
            stage.setLogger(this.cutLogger);
            stages.add(stage);
        }
    }

    /**
     * 创建统计瓦片的消费者
     *
     * @param start       统计的瓦片级别
     * @param end         结束级别
     * @param filterLevel 过滤级别
     */
    private ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
        // The cell gets the layer, grid, group fields and the single level start; the fourth
        // argument is null.
        AreaStatisCell cutterCell = new AreaStatisCell(this.layer, grid, this.groupFields, null, start);

        // Every level in the range needs an entry in the layer's level map, because get returns
        // null for a missing level.
        ILayerLevel layerLevel = layer.getLevelMap().get(start);
        IDataSet dbDataSet = layerLevel.getDataSet();
        ITable table = null;
        // A failed table lookup is rethrown as ServerException carrying only the message, which
        // aborts init part way through building stages.
        try {
            table = dbDataSet.getDataService().getTable();
        } catch (Exception exception) {
            throw new ServerException(exception.getMessage());
        }

        // Example: groupFields ["a","b"] gives ["a","b", idField, spatialField], a length of 2 + 2
        // = 4.
        String[] fields = new String[this.groupFields.length + 2];
        System.arraycopy(this.groupFields,0,fields,0,this.groupFields.length);
        fields[this.groupFields.length] = dbDataSet.getIdField();
        fields[this.groupFields.length + 1] = dbDataSet.getSpatialField();
        QueryFilter filter = new QueryFilter();
        filter.setOutputFieldNames(fields);


        // The consumer shuts its executor down when its level is done, so each later level gets a new one.
        ExecutorService levelExecutor = start == this.beginLevel ? this.executor : TileDispatchTaskManager.getInstance().getNewExecutor();
        // Every level's handler writes into the same area saver using the area-statistics document
        // encoder.
        FeatureAreaHandler handlerStream = new FeatureAreaHandler(levelExecutor, 1, (ITileCutterCell) cutterCell, this.saver, new AreaStatisTileDocumentEncoder());
        // Passes the task's resume flag to the handler.
        handlerStream.setResume(this.resume);

        // One sub-consumer scrolls the table with the filter into the handler.
        ITileConsumer tileConsumer = new SubDataConsumer(table, handlerStream, filter, new AtomicLong());
        tileConsumer.setLogPool(this.logPool);
        tileConsumer.setLogger(this.cutLogger);
        // The consumer is initialized here, while stages are being built, not when its stage runs.
        tileConsumer.init();

        return tileConsumer;
    }

    /**
     * 生产切图框架并保存
     *
     * @param start 开始级别
     * @param end   结束级别
     */
    private ITileProducer createProducer(int start, int end, ITileLayoutPrecutter cell) {
        // The producer lays out tile frames for start..end over this.bbox on the shared executor,
        // writing them to the area saver with the grid-extent encoder.
        ITileProducer tileProducer = new TileLayoutProducer(cell, this.saver, this.executor, start, end,
                this.grid, this.bbox, this.layer.getId(), new GridExtentDocumentEncoder());
        tileProducer.setLogPool(this.logPool);
        tileProducer.setLogger(this.cutLogger);
        // init is called before the producer is returned, so callers receive it ready to use.
        tileProducer.init();
        return tileProducer;
    }

    /**
     * Opens the area-statistics storage. Unless resuming, it first drops any existing area tile
     * info so that old results are discarded.
     */
    private MongoTileSaver createTileSaver() {
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        //删除非断点续传数据的历史信息
        if (!this.resume) {
            IAreaTileInfo areaTileInfo = dataService.getAreaTileInfo();
            // Nothing is dropped when the data service has no area tile info yet.
            if (areaTileInfo != null) areaTileInfo.drop();
        }

        String storageName = dataService.getAreaStorageName();
        //创建统计瓦片存储
        MongoTileSaver tileSaver = new MongoTileSaver(this.mongodbDataSource.getUri(), storageName);
        tileSaver.init();

        //创建相关表格索引
        MongodbDao mongoDao = tileSaver.getMongoDao();
        // Adds an index on the saver's fkey column in the area storage collection.
        mongoDao.createIndex(new String[]{MongoTileSaver.fkey});

        return tileSaver;
    }

    /**
     * 创建瓦片存储信息
     */
    private IAreaTileInfo createStorageInfo(IDataService dataService) {
        // Records the data source, the requested level range and the storage name for the data
        // service.
        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(this.mongodbDataSource.getId());
        storageInfoBean.setStartLevel(this.beginLevel);
        storageInfoBean.setEndLevel(this.endLevel);
        storageInfoBean.setStorageName(dataService.getAreaStorageName());
        // The entry stays incomplete until success runs.
        storageInfoBean.setCompleted(false);

        AreaTileInfoBean featureTileInfoBean = new AreaTileInfoBean();
        featureTileInfoBean.setStorageInfo(storageInfoBean);
        featureTileInfoBean.setGroupFields(this.groupFields);

        // Wraps the bean together with the data service's client.
        IAreaTileInfo featureTileInfo = new AreaTileInfoShell(dataService.getClient(), featureTileInfoBean);
        return featureTileInfo;
    }

    /**
     * 任务完成，更新存储完成状态
     */
    @Override
    public void success() throws Exception {
        // The storage is marked completed before super.success(); a failed update is printed and rethrown.
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        Client client = dataService.getClient();

        // Expects the area tile info that init registered to still be on the data service.
        IStorageInfo storageInfo = dataService.getAreaTileInfo().getStorageInfo();
        storageInfo.setCompleted(true);

        try {
            client.getDataServiceManager().update(dataService);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Reached only if the update succeeded; a rethrown exception skips the parent's success
        // handling.
        super.success();
    }
}
