/*
 * Cuts feature tiles for one level of a layer and stores them in MongoDB. init creates the tile
 * saver, which drops the previous feature tile storage unless resuming. It then creates an
 * executor if none was supplied and builds a single consume stage. Finally it registers a new, not
 * yet completed, feature tile info on the data service. That stage reads the source table in five
 * id ranges, and each range's handler cuts features with one shared cutter cell and writes through
 * one shared buffer to the saver. success marks that storage completed and persists the data
 * service before delegating to the parent.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_service.tileInfo.FeatureTileInfoBean;
import com.garralin.vtile.model.data_service.tileInfo.FeatureTileInfoShell;
import com.garralin.vtile.model.data_service.tileInfo.IFeatureTileInfo;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.sql.jdbc.IJDBCGenericDao;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.abstractclass.AbstractDataConsumer;
import com.garralin.vtile.tiledispatch.consumer.abstractclass.SubDataConsumer;
import com.garralin.vtile.tiledispatch.consumer.buffer.FeatureWriterBuffer;
import com.garralin.vtile.tiledispatch.consumer.buffer.IDataBuffer;
import com.garralin.vtile.tiledispatch.consumer.handler.FeatureTileCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.FeatureTileDocumentEncoder;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.FeatureTileCutCell;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
*   要素瓦片切割任务
*
* */
public class FeatureTileCutTask extends AbstractTileDispatchTask{

    //目标图层
    ILayer layer;

    //瓦片矢量存储库
    MongodbDataSource mongodbDataSource;

    //要素瓦片存储
    MongoTileSaver saver;

    //聚合字段
    protected String[] groupFields;

    //面积字段
    String areaField;



    /**
     * The level is stored as beginLevel. groupFields must be non-null because createConsumer reads
     * its length. areaField may be null, in which case no area column is read.
     */
    public FeatureTileCutTask(String name,
                              ILayer layer,
                              IGridSystem grid,
                              MongodbDataSource dataSource,
                              Integer level,
                              String[] groupFields,
                              String areaField) {
        super(name);
        this.layer = layer;
        this.grid = grid;
        this.beginLevel = level;
        this.mongodbDataSource = dataSource;
        this.groupFields = groupFields;
        this.areaField = areaField;
    }

    @Override
    public void init() {
        // The flag is set before any work, so later calls return at once even if this call fails
        // part-way.
        if (isInit) return;
        isInit = true;
        // The saver must exist before buildStages, because createConsumer hands it to every
        // handler and to the shared buffer.
        saver = createTileSaver();
        //创建线程池
        if (executor == null) {
            // An executor is created only when none was injected, and the new one is also kept in
            // ownExecutor.
            int taskNum = Runtime.getRuntime().availableProcessors();
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        //清除计算缓存
        ProcessList.clearCache();
        //创建阶段
        this.buildStages(LAYER_TYPE.layer);

        //数据库
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        // The data service comes from the first value of the level map, so which level supplies it
        // depends on that map's iteration order.
        Client client = dataService.getClient();
        //建立矢量瓦片库信息
        IFeatureTileInfo storageInfo = this.createFeatureTileInfo(dataService);
        // The new info is added to the data service and then persisted. A failed update is only
        // printed and init still returns normally.
        dataService.addFeatureTileInfo(storageInfo);
        try {
            client.getDataServiceManager().update(dataService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * end equals beginLevel, so exactly one stage is added and its name repeats the level, e.g.
     * level 12 gives "生产12至12级别要素瓦片".
     */
    private void buildStages(LAYER_TYPE layerType) {

            //建立生产任务，没有切图任务了，所以消耗就是生产
            int end = beginLevel;
            ITileConsumer tileConsumer = this.createConsumer(this.beginLevel);
            String consumeStageName = "生产" + beginLevel + "至" + end + "级别要素瓦片";
            ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            stages.add(stage);

    }

    /**
     * The level map must contain an entry for start. The one cutter cell built here is shared by
     * all five handlers.
     */
    private ITileConsumer createConsumer(int start) {
        FeatureTileCutCell cutterCell = new FeatureTileCutCell(layer, grid,groupFields,areaField,start);
        ILayerLevel layerLevel = layer.getLevelMap().get(start);
        IDataSet dbDataSet = layerLevel.getDataSet();
        ITable table = null;
        try {
            table = dbDataSet.getDataService().getTable();
        } catch (Exception exception) {
            // Only the message of the original exception is kept in the ServerException.
            throw new ServerException(exception.getMessage());
        }

        //设置输出字段：聚合字段、面积字段、id、geom
        int filedsNum = groupFields.length + 2;
        if (areaField != null) {
            filedsNum ++;
        }
        String[] fields = new String[filedsNum];
        System.arraycopy(groupFields , 0 , fields , 0 , groupFields.length);
        if (areaField != null) {
            fields[groupFields.length] = areaField;
        }
        fields[fields.length - 2] = dbDataSet.getIdField();//id
        fields[fields.length - 1] = dbDataSet.getSpatialField();//geom

        // The table's data source must be a DbDataSource, because its JDBC dao runs the min/max
        // query over the whole table.
        IJDBCGenericDao ijdbcGenericDao = ((DbDataSource)table.getDataSource()).genericDao();
        String tablename = table.getTablename();
        String idField = table.getIdField();
        String sql = "select min("+idField+") as minid, max("+idField+") as maxid from " + tablename;
        List<Map<String, Object>> maps = ijdbcGenericDao.queryBySql(sql, null);
        Map<String, Object> minmaxMap = maps.get(0);
        // On an empty table SQL min/max return null, so both default to 0 and the ranges select no
        // rows.
        Long minId = minmaxMap.get("minid") == null ? 0L : Long.valueOf(minmaxMap.get("minid").toString());
        Long maxId = minmaxMap.get("maxid") == null ? 0L : Long.valueOf(minmaxMap.get("maxid").toString());

        //按id区间拆分为多个子消费者
        int split = 5;
        // Integer division sets the range width. With minId 1 and maxId 103 the interval is 20,
        // giving ranges [1,21), [21,41), [41,61), [61,81) and [81,104).
        long interval = (maxId - minId) / split;
        // One buffer is shared by every sub consumer and by the combined consumer built below.
        IDataBuffer<Object[]> dataBuffer = new FeatureWriterBuffer(saver, new FeatureTileDocumentEncoder(), grid);

        List<SubDataConsumer> subDataConsumers = new ArrayList<>(split);
        long current = minId;
        for (int i = 0; i < split; i++) {
            // The last range always ends at maxId + 1, so maxId is included and the division
            // remainder lands there. With minId 1 and maxId 3 the interval is 0, so the first four
            // ranges are empty and [1,4) holds everything.
            long endId = i == split - 1 ? maxId + 1 : (current + interval);
            String extraFilter = idField + " >= " + current + " and " + idField + " < " + endId;
            QueryFilter filter = new QueryFilter();
            filter.setOutputFieldNames(fields);
            filter.addSQL(extraFilter);
            // Each handler takes a fresh executor from TileDispatchTaskManager rather than the
            // task's own executor.
            FeatureTileCutHandler handlerStream = new FeatureTileCutHandler(TileDispatchTaskManager.getInstance().getNewExecutor(), 1, grid,
                    cutterCell, saver, dataBuffer);

            // The resume flag is passed to each handler so a resumed run behaves consistently
            // across all ranges.
            handlerStream.setResume(resume);
            SubDataConsumer subDataConsumer = new SubDataConsumer(table, handlerStream, filter, null);
            subDataConsumer.init();
            subDataConsumers.add(subDataConsumer);
            current = endId;
        }

        // The combined consumer is initialised only after its log pool and logger are set.
        ITileConsumer tileConsumer = new AbstractDataConsumer(subDataConsumers, dataBuffer);

        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }


    /**
     * The data service is resolved the same way as in init, from the first value of the level map.
     */
    private MongoTileSaver createTileSaver() {
        //数据库
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();

        //创建结果库对象
        if (!resume) {
            //非断点续算的情况，删除矢量瓦片库
            IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
            // When resuming, the existing storage is left intact; otherwise any registered feature
            // tile storage is dropped first.
            if (featureTileInfo != null) {
                featureTileInfo.drop();
            }
        }

        //结果存储名称
        String storageName = dataService.getFeatureStorageName();
        //创建存储池
        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
        tileSaver.init();
        MongodbDao mongoDao = tileSaver.getMongoDao();
        // These index changes run on every call, resuming or not. The lName index and the lName,
        // rName, cName compound index are dropped, and an fkey index is created.
        mongoDao.dropIndex(new String[]{MongoTileSaver.lName});
        mongoDao.dropIndex(new String[]{MongoTileSaver.lName, MongoTileSaver.rName, MongoTileSaver.cName});
        mongoDao.createIndex(new String[]{MongoTileSaver.fkey});
        return tileSaver;
    }


    /**
     * Start and end level are both beginLevel. completed stays false until success sets it.
     */
    private IFeatureTileInfo createFeatureTileInfo(IDataService dataService) {
        StorageInfoBean storageInfo = new StorageInfoBean();
        storageInfo.setDataSourceId(mongodbDataSource.getId());
        storageInfo.setStartLevel(beginLevel);
        storageInfo.setEndLevel(beginLevel);
        storageInfo.setStorageName(dataService.getFeatureStorageName());
        storageInfo.setCompleted(false);
        FeatureTileInfoBean featureTileInfoBean = new FeatureTileInfoBean();
        featureTileInfoBean.setStorageInfo(storageInfo);
        featureTileInfoBean.setLevel(beginLevel);
        featureTileInfoBean.setGroupFields(groupFields);
        featureTileInfoBean.setAreaField(areaField);
        IFeatureTileInfo ret = new FeatureTileInfoShell(dataService.getClient(), featureTileInfoBean);
        return ret;
    }

    @Override
    public void success() throws Exception {
        IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
        Client client = dataService.getClient();
        IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
        // Nothing is marked complete when no tile info is registered. A failed update is printed
        // and rethrown, so super.success does not run.
        if(featureTileInfo != null) {
            IStorageInfo storageInfo = featureTileInfo.getStorageInfo();
            // The info is changed in place and takes effect only through the data service update
            // below.
            storageInfo.setCompleted(true);
            try {
                client.getDataServiceManager().update(dataService);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        super.success();
    }
}
