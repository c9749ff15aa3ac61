/*
 * Builds area tiles for the levels from beginLevel up to the feature tile info's level, then
 * writes them to the data service's area storage in MongoDB. The stages are added in this order: a
 * producer lays out tile frames, a consumer computes the finest level, and one merge consumer per
 * coarser level follows, working downward. The consumer stages scroll frames from the shared area
 * saver and write results back into it, so each merge relies on results stored for the level above
 * it. init registers an incomplete storage entry, and success marks it completed.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_service.tileInfo.AreaTileInfoBean;
import com.garralin.vtile.model.data_service.tileInfo.AreaTileInfoShell;
import com.garralin.vtile.model.data_service.tileInfo.IAreaTileInfo;
import com.garralin.vtile.model.data_service.tileInfo.IFeatureTileInfo;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.Constants;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.TileDataCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.AreaStatisTileDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.producer.TileLayoutProducer;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.stage.TileProduceStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.AreaUnionCutterCell;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.layout.ITileLayoutPrecutter;
import com.garralin.vtile.transform.cell.layout.LayerTilePrecutter;
import com.garralin.vtile.transform.cell.process.ProcessList;

import org.apache.commons.lang3.StringUtils;

/**
 * Unlike the statistics task, the end level is not a constructor argument; it comes from the data
 * service's feature tile info.
 */
public class AreaUnionCutTask extends AbstractTileDispatchTask {
    ILayer layer;
    MongodbDataSource mongodbDataSource;
    MongoTileSaver saver;

    /**
     * Only stores the arguments; the saver, executor and stages are created by init.
     */
    public AreaUnionCutTask(String name,
                            ILayer layer,
                            IGridSystem grid,
                            MongodbDataSource dataSource,
                            Integer beginLevel) {
        super(name);

        this.layer = layer;
        this.grid = grid;
        this.beginLevel = beginLevel;
        this.mongodbDataSource = dataSource;
    }

    @Override
    public void init() {
        if (isInit)
            return;
        // The flag is set before work, so init runs at most once even if it fails. createTileSaver
        // reads resume, so resume must already be set.
        isInit = true;

        //统计数据相关存储
        this.saver = createTileSaver();

        // A preassigned executor is kept; otherwise one sized to the processor count is created
        // and recorded as ownExecutor.
        if (this.executor == null) {
            int taskNum = Runtime.getRuntime().availableProcessors();
            this.executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();//清除程序缓存

        IDataService dataService = getDataService();

        //优先使用数据服务的边界范围
        this.bbox = StringUtils.isNotBlank(dataService.getBean().getBbox()) ? dataService.getBean().getBbox() : bbox;

        buildStages();

        //更新数据服务相关信息
        Client client = dataService.getClient();
        // Stored as not completed until success; this entry's end level and group fields come from
        // the feature tile info.
        IAreaTileInfo areaTileInfo = createAreaTileInfo(dataService);
        dataService.addAreaTileInfo(areaTileInfo);

        // An update failure is only printed, so init still completes with its stages built.
        try {
            client.getDataServiceManager().update(dataService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按照瓦片最大和最小层级构建切图事务
     */
    private void buildStages() {
        IDataService dataService = getDataService();
        // All later stages depend on the feature tile info, so it must exist before any stage is
        // built.
        IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
        if (featureTileInfo == null){
            throw new ServerException(dataService.getName() + " 数据服务缺少featureTile信息");
        }

        ITaskStage stage = null;

        //第一步 生产框架
        int beginLevel = this.beginLevel;
        // The feature tile level is the finest level; statistics are computed there first.
        int endLevel = featureTileInfo.getLevel();
        // The name uses the grid's begin level; the producer lays out frames from there (one
        // level further down on degree grids) to endLevel.
        String produceStageName = "生产" + grid.getBeginLevel() + "至" + endLevel + "级别瓦片框架";
        LayerTilePrecutter cell = new LayerTilePrecutter(this.layer);
        // The producer is created and initialized before setMainLevel is applied to the same cell.
        ITileProducer producer = createProducer(beginLevel, endLevel, cell);
        cell.setMainLevel(endLevel);
        // The stage gets beginLevel..endLevel, although the producer itself starts at the
        // grid-derived level.
        stage = new TileProduceStage(produceStageName, producer, beginLevel, endLevel);
        stage.setLogger(this.cutLogger);
        stages.add(stage);

        //第二步 计算最大层级

        boolean hasAreaField = featureTileInfo.getAreaField() != null;
        // The compute stage reads from the feature storage through getFeatureSaver and writes into
        // the area saver.
        ITileConsumer tileConsumer = createCaculateConsumer(endLevel, hasAreaField);
        String consumeStageName = "生产" + endLevel + "级别统计瓦片";
        stage = new TileConsumeStage(consumeStageName, tileConsumer);
        stage.setLogger(this.cutLogger);
        stages.add(stage);

        //第三步 合并层级
        for (int i = endLevel-1; i >= beginLevel; i--) {
            // Scrolls frames at level i and gives the cell level i+1, whose results must already
            // be in the area storage.
            tileConsumer = createMergeConsumer(i,i+1);

            consumeStageName = "生产" + i + "级别统计瓦片";
            stage = new TileConsumeStage(consumeStageName, tileConsumer);

            stage.setLogger(this.cutLogger);
            stages.add(stage);
        }
    }

    /**
     * 从格网起始级别生产切图框架并保存
     *
     * @param start 开始级别
     * @param end   结束级别
     */
    private ITileProducer createProducer(int start, int end, ITileLayoutPrecutter cell) {
        // Degree-unit grids start one level after the grid's begin level, e.g. 0 becomes 1; other
        // units start at the begin level itself. Frames are laid out on every level from there to
        // end, as for utfgrid.
        Integer gridBeginLevel = grid.getUnit().equals(Constants.GRID_UNIT.degree) ? grid.getBeginLevel() + 1 : grid.getBeginLevel();
        // The frames are written to the area saver, which the consumers later scroll by level.
        TileLayoutProducer tileProducer = new TileLayoutProducer(cell, this.saver, this.executor,
                gridBeginLevel,
                end,
                this.grid,
                this.bbox,
                this.layer.getId(),
                new GridExtentDocumentEncoder());
        // Marks the producer as utfgrid before it is initialized.
        tileProducer.setUtfgrid(true);
        tileProducer.setLogPool(this.logPool);
        tileProducer.setLogger(this.cutLogger);
        // Initialized before it is returned, so the stage receives a ready producer.
        tileProducer.init();
        return tileProducer;
    }

    /**
     * 创建计算统计结果
     */
    private ITileConsumer createCaculateConsumer(int level, boolean hasAreaField){
        // The cell is given a DAO on the feature tile storage, not the area storage, together with
        // the finest level.
        AreaUnionCutterCell cutterCell = new AreaUnionCutterCell(
                this.layer,
                this.getFeatureSaver().getMongoDao(),
                level,
                hasAreaField
        );

        // Compute and merge handlers all share this.executor and the area saver.
        ITileHandlerStream handlerStream = new TileDataCutHandler(this.executor, 1, (ITileCutterCell) cutterCell, this.saver, new AreaStatisTileDocumentEncoder());
        handlerStream.setResume(this.resume);

        // Reads the frames that the producer stored for this level from the area saver.
        ITileScroll scroll = new TileLayoutScroll(level, grid, this.saver, null, true);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(this.logPool);
        tileConsumer.setLogger(this.cutLogger);
        tileConsumer.init();

        return tileConsumer;
    }

    /**
     * 合并统计结果
     */
    private ITileConsumer createMergeConsumer(int level, int parentLevel){
        // Merging takes the area storage's own DAO and the level above; no area field is passed.
        AreaUnionCutterCell cutterCell = new AreaUnionCutterCell(
                this.layer,
                this.saver.getMongoDao(),
                parentLevel,
                false
        );

        ITileHandlerStream handlerStream = new TileDataCutHandler(this.executor, 1, (ITileCutterCell) cutterCell, this.saver, new AreaStatisTileDocumentEncoder());
        handlerStream.setResume(this.resume);

        // Walks level's frames; each is handled by a cell that was given parentLevel.
        ITileScroll scroll = new TileLayoutScroll(level, grid, this.saver, null, true);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(this.logPool);
        tileConsumer.setLogger(this.cutLogger);
        tileConsumer.init();

        return tileConsumer;
    }

    /**
     * Opens the area storage. Unless resuming, it first drops the previous area tile info so
     * earlier results are not reused.
     */
    private MongoTileSaver createTileSaver() {
        IDataService dataService = getDataService();
        //删除非断点续传数据的历史信息
        if (!this.resume) {
            IAreaTileInfo storageInfo = dataService.getAreaTileInfo();
            if (storageInfo != null) storageInfo.drop();
        }

        String storageName = dataService.getAreaStorageName();
        //创建统计瓦片存储
        MongoTileSaver tileSaver = new MongoTileSaver(this.mongodbDataSource.getUri(), storageName);
        tileSaver.init();

        //创建相关表格索引
        MongodbDao mongoDao = tileSaver.getMongoDao();
        // Adds an index on fkey in the area storage.
        mongoDao.createIndex(new String[]{MongoTileSaver.fkey});

        return tileSaver;
    }

    /**
     * Each call opens a new saver on the feature storage; no index is created and nothing is
     * dropped.
     */
    private MongoTileSaver getFeatureSaver(){
        IDataService dataService = getDataService();
        String storageName = dataService.getFeatureStorageName();

        //要素瓦片存储
        MongoTileSaver tileSaver = new MongoTileSaver(this.mongodbDataSource.getUri(), storageName);
        tileSaver.init();

        return tileSaver;
    }

    /**
     * 创建瓦片存储信息
     */
    private IAreaTileInfo createAreaTileInfo(IDataService dataService) {
        IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();

        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(this.mongodbDataSource.getId());
        storageInfoBean.setStartLevel(this.beginLevel);
        // The end level is the feature tile level, which matches the last level that buildStages
        // computes.
        storageInfoBean.setEndLevel(featureTileInfo.getLevel());
        storageInfoBean.setStorageName(dataService.getAreaStorageName());
        storageInfoBean.setCompleted(false);

        AreaTileInfoBean areaTileInfoBean = new AreaTileInfoBean();
        areaTileInfoBean.setStorageInfo(storageInfoBean);
        // The group fields are copied from the feature tile info, not given to this task.
        areaTileInfoBean.setGroupFields(featureTileInfo.getGroupFields());

        IAreaTileInfo areaTileInfo = new AreaTileInfoShell(dataService.getClient(), areaTileInfoBean);
        return areaTileInfo;
    }

    /**
     * 任务完成，更新存储完成状态
     */
    @Override
    public void success() throws Exception {
        IDataService dataService = getDataService();
        Client client = dataService.getClient();

        IAreaTileInfo areaTileInfo = dataService.getAreaTileInfo();
        // If there is no area tile info, the update is skipped but the parent's success still
        // runs.
        if (areaTileInfo != null){
            IStorageInfo storageInfo = areaTileInfo.getStorageInfo();
            storageInfo.setCompleted(true);

            try {
                client.getDataServiceManager().update(dataService);
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is rethrown, so super.success is not reached after a failed
                // update.
                throw e;
            }
        }
        super.success();
    }

    private IDataService getDataService(){
        // Uses the first level's data set; an empty level map makes next() throw
        // NoSuchElementException.
        return layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
    }
}
