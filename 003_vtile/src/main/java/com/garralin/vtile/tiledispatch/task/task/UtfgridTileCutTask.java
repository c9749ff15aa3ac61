/*
 * Builds UTFGrid tiles for one vector service from its existing vector tiles in MongoDB, as a
 * staged dispatch task. init checks the service, attaches storage metadata with completed set to
 * false, opens the Mongo saver and executors, waits a sync interval, then builds the stages. The
 * stages run a layout producer from the grid's begin level to endLevel + 1, then a consumer for
 * level endLevel + 1, then one consumer per level from endLevel down to beginLevel. The saver,
 * executor, cutExecutor and grid are set in init and read by the stage builders. success marks the
 * storage completed and saves the service before delegating.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.model.vector_service.utfgrid.IUtfgridInfo;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.TileListCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileLayoutDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.UtfgridMongoDataScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.producer.TileLayoutProducer;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.stage.TileProduceStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.UtfGridCell;
import com.garralin.vtile.transform.cell.layout.MapTilePrecutter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtfgridTileCutTask extends AbstractTileDispatchTask {

    private static Logger logger = LoggerFactory.getLogger(UtfgridTileCutTask.class);
    /**
     * Default wait of 30000 ms; init replaces it with the global setting when that is positive,
     * and because the field is static the new value applies to every instance created later.
     */
    private static int SYNC_TIMEOUT_MILLIS = 30000;
    IVectorService vectorService;
    MongodbDataSource mongodbDataSource;
    MongoTileSaver saver;
    /**
     * One saver per source tile storage returned by getVtileStorageInfo, opened in init.
     */
    List<MongoTileSaver> vtileSaver;
    Integer beginLevel;
    Integer endLevel;
    ExecutorService cutExecutor;
    /**
     * When true and the service has its own storage info, that single storage is the vector-tile
     * source; otherwise storages are gathered from the data services of matching layers.
     */
    boolean useServiceStorage = true;
    /**
     * Only layers whose data service id equals this value are validated and used; all other layers
     * are recorded as ignored.
     */
    String dataServiceId = "";

    /**
     * The bbox assignment runs after the delegate constructor, so it replaces the service bbox set
     * there.
     */
    public UtfgridTileCutTask(String name, IVectorService vectorService, MongodbDataSource dataSource, Integer beginLevel, Integer endLevel, String bbox) {
        this(name, vectorService, dataSource, beginLevel, endLevel);
        this.bbox = bbox;
    }

    /**
     * The task name gets a suffix, e.g. "roads" becomes "roads-UTFGrid-Task".
     */
    public UtfgridTileCutTask(String name, IVectorService vectorService, MongodbDataSource dataSource, Integer beginLevel, Integer endLevel) {
        super(name + "-UTFGrid-Task");
        this.vectorService = vectorService;
        this.mongodbDataSource = dataSource;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
        this.bbox = vectorService.getBbox();
    }

    @Override
    public void init() {
        // The flag is set before any work, so a second call is a no-op even if the first call
        // threw from checkService.
        if (isInit) {
            return;
        }
        isInit = true;

        // Validation runs before any metadata, storage or executor is touched, so a rejected
        // service leaves nothing created.
        checkService();

        IStorageInfo storageInfo = createStorageInfo();

        IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
        // The storage info starts with completed false; the update below persists it together with
        // the ignored layer list that checkService wrote onto the utfgrid bean. A failed update is
        // only logged and init continues.
        utfgridInfo.setStorageInfo(storageInfo);
        try {
            vectorService.getClient().getVectorServiceManager().update(vectorService);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("地图服务" + vectorService.getId() + "更新保存utfgrid元数据失败！" + e.getMessage(), e);
        }

        //创建存储
        saver = createTileSaver(getStorageName());

        // Source storages are looked up again here with the same rules used in checkService.
        vtileSaver = getVtileSaver(vectorService);

        //创建切割线程池
        int taskNum = Runtime.getRuntime().availableProcessors();
        // An executor supplied before init is kept; only when none exists is one created, sized by
        // the processor count.
        if (this.executor == null) {
            this.executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }

        // Sized at twice the processor count, e.g. 8 processors give 16; it is handed to the
        // layout precutter and shut down in success.
        cutExecutor = new DoubleQueueExecutor(taskNum * 2);

        // buildStages reads the begin level of this grid as the first layout level.
        this.grid = vectorService.getGridTree();

        //等待utfgrid元数据同步
        try {
            // A zero or negative global setting leaves the current wait unchanged.
            if (GlobalTileSettings.UTFGRID_SYNC_TIMEOUT_MILLIS > 0) {
                SYNC_TIMEOUT_MILLIS = GlobalTileSettings.UTFGRID_SYNC_TIMEOUT_MILLIS;
            }
            logger.info("等待utrgrid元数据信息同步， {} ms", SYNC_TIMEOUT_MILLIS);
            // This blocks the calling thread so the metadata saved in init can sync before stages
            // are built. If the sleep is interrupted, the interrupt status is restored and init
            // stops without building stages.
            Thread.sleep(SYNC_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new RuntimeException("等待utfgrid元数据同步被中断", e);
        }
        this.buildStages();
    }

    private IStorageInfo createStorageInfo() {
        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(mongodbDataSource.getId());
        storageInfoBean.setStartLevel(beginLevel);
        storageInfoBean.setEndLevel(endLevel);
        storageInfoBean.setStorageName(getStorageName());
        storageInfoBean.setCompleted(false);

        IStorageInfo storageInfo = new StorageInfoShell(vectorService.getClient(), storageInfoBean);
        return storageInfo;
    }

    private void checkService() {
        //逻辑检测
        if (vectorService.getUtfgridInfo() == null)
            throw new RuntimeException("服务 " + vectorService.getId() + " 不包含utfgrid信息， 无法提取");
        Iterator<ILayer> iterator = vectorService.getLayerMap().values().iterator();
        //check 融合字段是否在字段中
        String[] mergeFields = vectorService.getUtfgridInfo().getMergeFields().split(",");
        List<String> ignoreLayers = new ArrayList<>();
        while (iterator.hasNext()) {
            ILayer layer = iterator.next();
            // Non-matching layers are skipped before any geometry or field check, so they may be
            // of any type.
            if (!dataServiceId.equals(layer.getDataServiceId())) {
                ignoreLayers.add(layer.getId());
                continue;
            }

            //只支持面状图层
            IDataSet dataSet = layer.getLevelMap().values().iterator().next().getDataSet();
            Constants.GEO_TYPE geometryType = dataSet.getGeometryType();
            if (!(geometryType == Constants.GEO_TYPE.POLYGON || geometryType == Constants.GEO_TYPE.MULTIPOLYGON)) {
                throw new RuntimeException("服务 " + vectorService.getId() + "的图层 " + layer.getId() + " 不是面状图层，无法提取");
            }

            //融合字段不能有主键
            String idField = dataSet.getIdField();
            // A merge field equal to the dataset id field rejects the whole service.
            Optional<String> hasIdFieldInMerge = Arrays.stream(mergeFields).filter(field -> idField.equals(field)).findFirst();
            if (hasIdFieldInMerge.isPresent()) {
                throw new RuntimeException("融合字段不能包括主键字段");
            }

            // Every merge field must exist in each matching layer; the first missing one aborts
            // with its name.
            List<String> fieldsArr = Arrays.asList(dataSet.getFieldsArr());
            for (int i = 0; i < mergeFields.length; i++) {
                if (!fieldsArr.contains(mergeFields[i])) {
                    throw new RuntimeException("图层" + layer.getId() + "不包含融合字段" + mergeFields[i]);
                }
            }
        }
        String ignoLayers = StringUtils.join(ignoreLayers, ',');
        logger.info("不参与UTFGrid生成的图层：" + ignoLayers);
        // Setting the ignored list here, before init calls update, means it is saved with the
        // storage metadata.
        vectorService.getUtfgridInfo().getBean().setIgnoreLayer(ignoLayers);

        //检测数据源是否存在
        List<IStorageInfo> storageInfoList = getVtileStorageInfo(vectorService);
        // With no source storage there are no vector tiles to read, so the task stops here.
        if (storageInfoList == null || storageInfoList.isEmpty()) {
            throw new RuntimeException("服务 " + vectorService.getId() + " 没有预热瓦片，无法提取");
        }

        //检测是否有此级别的瓦片数据
        for (IStorageInfo tstorageInfo : storageInfoList) {
            int cutStartLevel = tstorageInfo.getStartLevel();
            int cutEndLevel = tstorageInfo.getEndLevel();
            int utfEndLevel = endLevel;
            // Every source storage must cover endLevel + 1; e.g. with endLevel 14, a storage
            // covering 10 to 16 passes, while one covering 10 to 14 fails.
            if (utfEndLevel + 1 < cutStartLevel || utfEndLevel + 1 > cutEndLevel) {
                throw new RuntimeException("需要从提取终止级别的下一级的矢量瓦片开始构建utfgrid，但该级别目前没有预热瓦片");
            }
        }
    }

    @Override
    public void success() throws Exception {
        IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
        IStorageInfo storageInfo = utfgridInfo.getStorageInfo();
        // Marking the storage completed happens before super.success(). A failed update is logged
        // and rethrown, so success does not proceed.
        cutExecutor.shutdown();
        // The completed flag goes on the storage info attached to the utfgrid info in init.
        storageInfo.setCompleted(true);
        try {
            vectorService.getClient().getVectorServiceManager().update(vectorService);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("地图服务" + vectorService.getId() + "更新保存utfgrid状态失败！" + e.getMessage(), e);
            throw e;
        }
        super.success();
    }

    private String getStorageName() {
        // e.g. service id "s1" gives "s1_utfgrid"; the same name is the storage name in the
        // metadata and the Mongo collection name.
        return vectorService.getId() + "_utfgrid";
    }

    private void buildStages() {
        stages = new ArrayList<>();
        ITileProducer producer;
        ITileConsumer tileConsumer;
        ITileScroll scroll;
        ITaskStage stage;
        String consumeStageName;
        UtfGridCell cell = null;

        //第一阶段，生产矢量切割源头
        int start = grid.getBeginLevel();
        // The extra level below endLevel is the finest one built, e.g. grid begin 0 and endLevel
        // 14 lay out levels 0 to 15.
        int end = endLevel + 1;
        String produceStageName = "生产" + start + "至" + end + "级别瓦片框架";

        MapTilePrecutter layoutCell = new MapTilePrecutter(vectorService, cutExecutor);
        layoutCell.setMainLevel(end);
        layoutCell.setDown(0);

        producer = createProducer(start, end, layoutCell);

        stage = new TileProduceStage(produceStageName, producer, null, null);
        stage.setLogger(cutLogger);
        stages.add(stage);

        // The bottom-level stage uses a cell built with the flag true; the upper levels share one
        // cell built with false.
        cell = new UtfGridCell(vectorService.getId(), vectorService.getUtfgridInfo(), vectorService.getClient().getMapServerAccess(), true);

        //第二阶段，先生产最细级别的一级
        //再生产上层utfgrid
        scroll = new UtfgridMongoDataScroll(end, grid, saver, null, true);

        tileConsumer = createConsumer(cell, scroll, endLevel + 1);
        consumeStageName = "生产底层第" + end + "级别utfgrid瓦片";
        stage = new TileConsumeStage(consumeStageName, tileConsumer);
        stage.setLogger(cutLogger);
        stages.add(stage);

        cell = new UtfGridCell(vectorService.getId(), vectorService.getUtfgridInfo(), vectorService.getClient().getMapServerAccess(), false);

        // Levels go from fine to coarse, so each level's stage follows the finer one; e.g.
        // endLevel 14 and beginLevel 10 add stages for 14, 13, 12, 11, 10 after level 15. If
        // beginLevel exceeds endLevel, only the level endLevel + 1 consumer is added.
        for (int level = endLevel; level >= beginLevel; level--) {
            scroll = new UtfgridMongoDataScroll(level, grid, saver, null, true);

            tileConsumer = createConsumer(cell, scroll, level);
            consumeStageName = "生产第" + level + "级别utfgrid瓦片";
            stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            stages.add(stage);
        }

    }

    private ITileProducer createProducer(int beginLevel, int endLevel, MapTilePrecutter cell) {
        // Layout documents go to the same saver the consumers later scroll, and init is called
        // here so the stage receives a ready producer.
        TileLayoutProducer tileProducer = new TileLayoutProducer(cell, saver, executor, beginLevel, endLevel, grid, bbox, vectorService.getId(), new TileLayoutDocumentEncoder());
        tileProducer.setUtfgrid(true);
        tileProducer.setLogPool(logPool);
        tileProducer.setLogger(cutLogger);
        tileProducer.init();
        return tileProducer;
    }

    private ITileConsumer createConsumer(UtfGridCell cell, ITileScroll scroll, Integer level) {
        // Every consumer writes through the shared saver and executor, and the handler takes the
        // task's resume flag.
        ITileHandlerStream handlerStream = new TileListCutHandler(executor, 1, cell, saver, new TileDataDocumentEncoder());
        handlerStream.setResume(resume);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        // The consumer is initialised before it is wrapped in a stage, as the producer is.
        tileConsumer.init();
        return tileConsumer;
    }

    private MongoTileSaver createTileSaver(String collectionName) {
        // On a fresh run the existing utfgrid data is dropped before the collection is opened; on
        // resume it is kept.
        if (!resume) {
            IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
            if (utfgridInfo != null) {
                utfgridInfo.drop();
            }
        }
        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), collectionName);
        tileSaver.setEnableSharding(true);
        tileSaver.init();
        return tileSaver;
    }

    private List<IStorageInfo> getVtileStorageInfo(IVectorService vectorService) {
        List<IStorageInfo> list = new ArrayList<>();
        IStorageInfo storageInfo = vectorService.getStorageInfo();
        // The service storage wins only when it exists and the flag is true; otherwise each
        // matching layer contributes its data service storage if one exists.
        if (storageInfo != null && this.useServiceStorage) {
            list.add(storageInfo);
        } else {
            Iterator<ILayer> iterator = vectorService.getLayerMap().values().iterator();
            while (iterator.hasNext()) {
                ILayer layer = iterator.next();
                if (!dataServiceId.equals(layer.getDataServiceId())) {
                    continue;
                }
                // As in checkService, the first level's dataset represents the layer.
                IDataSet dataSet = layer.getLevelMap().values().iterator().next().getDataSet();
                storageInfo = dataSet.getDataService().getStorageInfo();
                if (storageInfo != null) {
                    list.add(storageInfo);
                }
            }
        }
        return list;
    }

    private List<MongoTileSaver> getVtileSaver(IVectorService vectorService) {
        List<IStorageInfo> storageInfoList = getVtileStorageInfo(vectorService);
        List<MongoTileSaver> list = new ArrayList<>(storageInfoList.size());
        for (IStorageInfo storageInfo : storageInfoList) {
            // The data source bean is cast to MongodbDataSource, so a storage backed by another
            // source type throws ClassCastException.
            MongodbDataSource mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
            MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageInfo.getStorageName());
            tileSaver.setEnableSharding(true);
            tileSaver.init();
            list.add(tileSaver);
        }
        return list;
    }

    public void setUseServiceStorage(boolean useServiceStorage) {
        this.useServiceStorage = useServiceStorage;
    }

    /**
     * Must be called before init, since checkService and the storage lookup read this id there.
     */
    public void setPickDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public void setUseDataStorageId(String dataServiceId) {
        // Forces the per-layer storage lookup and sets the layer filter in one call; like the
        // other setters it only takes effect before init.
        this.useServiceStorage = false;
        this.dataServiceId = dataServiceId;
    }
}
