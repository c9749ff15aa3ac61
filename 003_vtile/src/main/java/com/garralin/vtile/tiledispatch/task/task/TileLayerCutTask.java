/*
 * Cuts one layer's vector tiles into a MongoDB collection by splitting the requested level range
 * into consecutive bands and chaining stages for each band. init prepares the tile saver (dropping
 * old tiles unless resuming), a processor-sized executor when none was supplied, and the bbox.
 * buildStages then appends, per band, a produce stage that writes the grid layout into the saver
 * and a consume stage that scrolls that layout and writes cut tiles through the same saver. init
 * records the storage in the data service, and success marks it completed and drops the cache of
 * every vector service that reads this data service.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.Constants;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.TileListCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.producer.TileLayoutProducer;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.stage.TileProduceStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.LayerTileCutterCell;
import com.garralin.vtile.transform.cell.layout.ITileLayoutPrecutter;
import com.garralin.vtile.transform.cell.layout.LayerTilePrecutter;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图层下所有图层级别的分级逻辑
 */
public class TileLayerCutTask extends AbstractTileDispatchTask {
    /**
     * Instance logger for storage-info update messages; stage progress goes to the inherited
     * cutLogger instead.
     */
    Logger logger = LoggerFactory.getLogger(TileLayerCutTask.class);
    /**
     * Layer being cut: its level map drives the band filters, and the data set of its first level
     * supplies the data service used by init, createTileSaver and success.
     */
    protected ILayer layer;
    /**
     * Supplies the MongoDB URI for the savers and the id written into the storage record.
     */
    protected MongodbDataSource mongodbDataSource;
    /**
     * Shared by every producer and consumer built in buildStages: producers write layout documents
     * into it and consumer scrolls read them back, so it must exist before buildStages runs.
     */
    protected MongoTileSaver saver;

    /**
     * Chooses the output being cut; it also decides whether the saver targets the label collection
     * and whether init always registers storage. Both constructors overwrite this default.
     */
    protected LAYER_TYPE layerType = LAYER_TYPE.all;

    //级别间隔
    public static final int CUT_INTERVAL = 4;

    /**
     * Same as the other constructor plus an explicit bbox, assigned after delegation so it is
     * already set when init tests it for blank.
     */
    public TileLayerCutTask(String name,
                            ILayer layer,
                            IGridSystem grid,
                            MongodbDataSource dataSource,
                            Integer beginLevel,
                            Integer endLevel,
                            LAYER_TYPE layerType,
                            String bbox){
        this(name, layer, grid, dataSource, beginLevel, endLevel, layerType);
        this.bbox = bbox;
    }

    public TileLayerCutTask(String name,
                     ILayer layer,
                     IGridSystem grid,
                     MongodbDataSource dataSource,
                     Integer beginLevel,
                     Integer endLevel,
                     LAYER_TYPE layerType){
        // The task name carries the layer type, e.g. "roads - label".
        super(name + " - " + layerType);
        this.layer = layer;
        this.grid = grid;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
        this.layerType = layerType;
        mongodbDataSource = dataSource;
    }

    @Override
    public void init() {
        // Makes init run once; a second run would drop the tiles again and append a duplicate set
        // of stages to the same list.
        if(isInit)
            return;
        isInit = true;

        //构建瓦片mongodb存储结构
        this.saver = createTileSaver();

        //切图线程池
        if(executor == null){
            // One worker per available processor; the executor is also stored in ownExecutor,
            // which is assigned only on this branch.
            int taskNum = Runtime.getRuntime().availableProcessors();
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }

        //清空处理缓存
        ProcessList.clearCache();

        //米制网格未指定范围时使用数据服务的范围
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        // Only the blank case is filled in: a caller-given bbox, or a grid whose unit is not
        // meter, keeps its own value. It must be settled before buildStages because each producer
        // takes bbox when it is created.
        if(dataService.getBean().getGridUnit().equals(Constants.GRID_UNIT.meter)
                && StringUtils.isBlank(bbox)
                && StringUtils.isNotBlank(dataService.getBean().getBbox())){
            bbox = dataService.getBean().getBbox();
        }

        //构建IStage任务;
        buildStages();

        Client client = dataService.getClient();
        // Plain layer cutting registers a storage record; other layer types write to their
        // collection and add one here only when the data service has none yet.
        if (layerType == LAYER_TYPE.layer || dataService.getStorageInfo() == null) {
            //生成瓦片需要修改数据集信息
            IStorageInfo si = createStorageInfo(dataService);
            // The record is added to the in-memory data service before update so that the
            // persisted record includes it; an update failure is only logged, so init still
            // completes.
            dataService.addStorageInfo(si);

            //更新数据集信息
            try {
                client.getDataServiceManager().update(dataService);
                if(logger.isDebugEnabled())
                    logger.debug("更新瓦片存储信息: {}", si.getStorageName());
            }
            catch (Exception exception){
                logger.error("更新瓦片存储信息失败", exception);
            }
        }
    }

    /**
     * 根据level范围构建stage链对象
     *
     */
    protected void buildStages() {
        // Worked example for levels 1 to 18: the interval starts at 2 and gives the bands 1-3
        // (produced from 0), 4-6, 7-9 and 10-12. Once a band ends at 10 or more, the interval
        // widens to 4, and 13-17 is stretched to 18 because only one level would remain.
        int interval = beginLevel < 10 ? 2 : CUT_INTERVAL;
        int end = beginLevel;
        List<String> filterList = new ArrayList<>();

        ITaskStage stage = null;
        // START_LEVEL advances to end + 1, so the bands are contiguous and never overlap; if
        // beginLevel exceeds endLevel, no stage is built.
        for(Integer START_LEVEL = beginLevel;START_LEVEL <= endLevel ; START_LEVEL = end + 1) {
            //计算切图区间
            end = START_LEVEL + interval < endLevel ? START_LEVEL + interval : endLevel;
            // Avoids a short trailing band: when two or fewer levels would be left after end, they
            // are folded into this band.
            if(endLevel - end <= 2) {
                end = endLevel;
            }
            int startLevel = START_LEVEL;
            if (end >= 10) {
                interval = CUT_INTERVAL;
            }

            //数据生产者
            //检查当前构建是否需要构建新的数据产出流阶段
            boolean needProducer = true;
            String filter = getDataSetFilter(START_LEVEL, end);
            // A band whose merged filter equals the previous band's reuses the layout already
            // produced, so it gets only a consume stage. Objects.equals also treats two null
            // filters as equal.
            if(filterList.size() > 0){
                if(Objects.equals(filter, filterList.get(filterList.size() - 1))){
                    needProducer = false;
                }
            }
            filterList.add(filter);

            Integer filterLevel = null;
            if(needProducer){
                //构建范围网格
                int gridBeginLevel = START_LEVEL == 1 ? 0 : grid.getBeginLevel();
                START_LEVEL = START_LEVEL == 1 ? 0 : START_LEVEL;

                String produceStageName = "构建" + (gridBeginLevel) + "至" + (START_LEVEL) + "级别数据服务瓦片框架";
                LayerTilePrecutter cell = new LayerTilePrecutter(layer);
                cell.setMainLevel(START_LEVEL);
                // The precutter spans the band from its main level down end minus start levels,
                // e.g. band 4-6 gives a down of 2.
                cell.setDown(end - START_LEVEL);

                ITileProducer producer = createProducer(START_LEVEL, end, cell);

                // When the precutter reports that the band's filters differ, its start level is
                // passed to the consumer scroll as filterLevel; otherwise filterLevel stays null.
                if(!cell.isSameFilter()){
                    filterLevel = START_LEVEL;
                }

                stage = new TileProduceStage(produceStageName, producer, START_LEVEL, end);
                stage.setLogger(cutLogger);
                stages.add(stage);
            }

            //按照范围网格从mongodb中消费数据, 并生产瓦片切片数据写入mongodb集合
            String consumeStageName = "生产" + (START_LEVEL) + "至" + (end) + "级别数据服务（" + layerType + "）瓦片";

            ITileConsumer tileConsumer = createConsumer(START_LEVEL, end, filterLevel);

            stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            stages.add(stage);
        }
    }

    /**
     * Builds the consume side of a band. A scroll reads the layout records from saver starting at
     * level start, narrowed by filterLevel when it is set, and the handler stream cuts the layer
     * for end minus start further levels on the shared executor, writing encoded tile documents
     * back to the same saver.
     */
    protected ITileConsumer createConsumer(int start, int end, Integer filterLevel){
        ITileCutterCell cutterCell = new LayerTileCutterCell(layer, layerType);
        cutterCell.setDown(end - start);

        //瓦片切图处理器流
        ITileHandlerStream handlerStream = new TileListCutHandler(
                executor, 1, cutterCell, saver,
                new TileDataDocumentEncoder());
        handlerStream.setLogger(cutLogger);
        handlerStream.setResume(resume);

        //创建消费者
        ITileScroll scroll = new TileLayoutScroll(start, grid, saver, filterLevel, true);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();

        return tileConsumer;
    }

    /**
     * Builds the produce side of a band: the layout producer runs the precutter over levels start
     * to end within bbox for this layer id and stores grid-extent documents in saver, which that
     * band's consumer later scrolls.
     */
    protected ITileProducer createProducer(int start, int end, ITileLayoutPrecutter cell){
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
     * Returns a sharded saver on the label collection for a label-only cut, and on the main tile
     * collection for any other type; it must run before buildStages.
     */
    private MongoTileSaver createTileSaver(){
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        // A fresh run drops the storage it writes to first (a label-only cut its label collection,
        // below, so the layer tiles stay); with resume the stored tiles are kept.
        if(!resume && layerType != LAYER_TYPE.label) {
            IStorageInfo si = dataService.getStorageInfo();
            if (si != null) {
                log("删除瓦片, 开始");
                si.drop();
                log("删除瓦片, 结束");
            }
        }

        String storageName = dataService.getStorageName();
        if(layerType == LAYER_TYPE.label){
            storageName = dataService.getLabelStorageName();
            if(!resume) {
                // The collection is dropped by name through the data source, because the
                // storage-record drop above is skipped for label cuts.
                mongodbDataSource.drop(storageName);
            }
        }

        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
        tileSaver.setEnableSharding(true);
        tileSaver.init(cutLogger);

        return tileSaver;
    }

    @Override
    public void success() throws Exception {
        // Expects the storage record registered by init. It is marked completed and persisted
        // before any cache is touched, so caches are dropped only after the completion has been
        // saved.
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        Client client = dataService.getClient();

        IStorageInfo storageInfo = dataService.getStorageInfo();
        storageInfo.setCompleted(true);

        //更新数据集信息
        try {
            // A failed update is logged and rethrown, so the task does not report success.
            client.getDataServiceManager().update(dataService);
        }
        catch (Exception exception){
            logger.error("更新瓦片存储信息失败", exception);
            throw exception;
        }

        //清除引用该数据服务的矢量服务缓存
        IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
        client.getStyleManager();

        // Lists every vector service and keeps those where any level of any layer reads from this
        // data service, matched by id.
        List<IVectorService> services = vectorServiceManager.list(new QueryFilter());
        services.stream()
                .filter(iVectorService -> {
                    Iterator<ILayer> ils = iVectorService.getLayerMap().values().iterator();
                    while(ils.hasNext()){
                        ILayer l = ils.next();
                        Iterator<ILayerLevel> lls = l.getLevelMap().values().iterator();
                        while(lls.hasNext()){
                            ILayerLevel ll = lls.next();
                            if(dataService.getId().equals(ll.getDataSet().getDataService().getId())){
                                return true;
                            }
                        }
                    }
                    return false;
                })
                .forEach(iVectorService -> {
                    ICacheable sceneTree = iVectorService.getCacheInfo();
                    // A resumed run keeps the caches. Otherwise a failed drop is wrapped in a
                    // RuntimeException, which stops the forEach and skips super.success().
                    if(sceneTree != null && !resume){
                        try {
                            sceneTree.drop(iVectorService.getId(), null);
                        }
                        catch (Exception e){
                            throw new RuntimeException(e);
                        }
                    }
                });

        super.success();
    }

    /**
     * Merges the filter expressions of levels beginLevel to endLevel with " or ", e.g. levels 4-6
     * with filters a, b and c give "a or b or c". It returns null if any level in the range is
     * missing, or if any non-virtual level has a null or empty filter.
     */
    private String getDataSetFilter(Integer beginLevel, Integer endLevel) {
        //返回层级间合并筛选条件
        Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();
        for (int i = beginLevel; i <= endLevel; i++){
            ILayerLevel layerLevel = levelMap.get(i);
            if(levelMap.get(i) == null)
                return null;
            if(!layerLevel.isVirtual()){
                String filterStr = layerLevel.getFilterExpression();
                if(filterStr == null)
                    return null;
                if("".equalsIgnoreCase(filterStr))
                    return null;
            }
        }

        List<String> filters = new ArrayList<>();
        for (int i = beginLevel; i <=endLevel; i++) {
            if(levelMap.get(i) == null)
                continue;
            String filterStr = levelMap.get(i).getFilterExpression();
            filters.add(filterStr);
        }
        if (!filters.isEmpty())
            return StringUtils.join(filters, " or ");
        return null;
    }

    /**
     * Builds a storage record for the full cut range and the main collection with completed set to
     * false, which success later sets to true. The label collection is named only when the layer
     * has a label whose type is not point.
     */
    private IStorageInfo createStorageInfo(IDataService dataService) {
        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(mongodbDataSource.getId());
        storageInfoBean.setStartLevel(beginLevel);
        storageInfoBean.setEndLevel(endLevel);
        storageInfoBean.setStorageName(dataService.getStorageName());
        if(this.layer.getLabel() != null &&
                this.layer.getLabel().getType() != com.garralin.vtile.model.Constants.LABEL_TYPE.point) {
            storageInfoBean.setLabelStorageName(dataService.getLabelStorageName());
        }
        storageInfoBean.setCompleted(false);
        return new StorageInfoShell(dataService.getClient(), storageInfoBean);
    }
}
