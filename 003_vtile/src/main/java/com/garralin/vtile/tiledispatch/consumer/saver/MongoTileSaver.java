/*
 * Stores and reads vector tile records in one MongoDB collection, each identified by level, x and
 * y fields, with optional begin and end time fields that mark versions and a flag field that marks
 * layout auxiliary records. init(ITaskLogger) builds the factory and dao from the URI and, when
 * the collection is absent, creates it with indexes and optional sharding; every read and write
 * method goes through that dao, so initialization must come first. Writes are sent as one
 * dao.insert or one dao.batchUpdate of write models per call. Reads collect every matching binary
 * fragment per tile key and join them in cursor order. A record without an end time counts as
 * current; setBeginTime, setEndTime and removeAndUpdateEndTime move records between versions.
 */
package com.garralin.vtile.tiledispatch.consumer.saver;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.manager.task.log.ITaskLogger;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.resources.MongodbFactory;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.transform.cell.layout.TileLayout;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.DeleteManyModel;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateManyModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mongodb瓦片保存器
 *
 */
public class MongoTileSaver implements ITileSaver {
    private static Logger LOG= LoggerFactory.getLogger(MongoTileSaver.class);

    /**
     * 初始化超时时间：单位s
     */
    private static int INITIALIZE_TIMEOUT_SECONDs=60;
    /**
     * 整型：层级
     */
    public static String lName                = "flevel";
    /**
     * 整型：X坐标
     */
    public static String rName                = "fx";
    /**
     * 整型：Y坐标
     */
    public static String cName                = "fy";
    /**
     * 字符串：要素关键字（行列号等）
     */
    public static String fkey                 = "fkey";
    /**
     * 字符串：矢量gzip格式名称
     */
    public static String zipName              = "fziptype";
    /**
     * 字符串：要素统计信息
     */
    public static String fstatis              = "fstatis";
    /**
     * 二进制：矢量切片
     */
    public static String fvectorName          = "fdata1";
    /**
     * 二进制：UTF字段
     */
    public static String futfName             = "fdata2";
    /**
     * 整型：是否是分区表辅助记录
     */
    public static String isLayout        = "fisLayout";

    // 分区表记录的瓦片类型参数
    public static final String layers     ="flayers";

    /**
     * Field holding a layout record's filter level; saveLayout writes it when the layout has one,
     * and hasRecord matches it when a filter level is passed.
     */
    public static final String filterLevel="ffilterLevel";
    /**
     * 整型：终止时间
     */
    public static String endTime = "_et__";
    /**
     * 整型：开始时间
     */
    public static String beginTime = "_bt__";
    /***
     * 字符串：压缩类型
     */
    public static String zipType = "snappy";

    /**
     * Set true only as the last step of init(ITaskLogger); both init methods return at once when
     * it is set, so later calls skip the setup.
     */
    protected boolean init = false;

    //正在执行或最近一次执行的异步初始化任务
    private CompletableFuture<Void> initPromise;

    //mongodb格式的uri(127.0.0.1:27017/database_name)，需要带用户的格式为 user:password@127.0.0.1:27017
    String         uri;

    //mongodb的ip
    String         ip;
    //mongodb的端口
    int            port;
    //mongodb的database
    String         namespace;
    //记录矢量瓦片mongodb的collection
    String         storageTableName;
    //mongodb用户名
    String         userName;
    //mongodb密码
    String         password;

    //mongodb工厂
    MongodbFactory factory;
    //mongodb操作对象
    MongodbDao     dao;
    // 开启分片
    boolean        enableSharding = false;

    /**
     * Only stores the URI and collection name; nothing connects until init. If the URI is empty,
     * getUri later builds it from the ip, port, namespace and credential fields.
     */
    public MongoTileSaver(String uri, String collectionName) {
        super();
        this.storageTableName = collectionName;
        this.uri = uri;
    }

    /**
     * Read only inside init when the collection is newly created, and it has effect only together
     * with GlobalTileSettings.ENABLE_MONGO_SHARDING.
     */
    public void setEnableSharding(boolean flag) {
        this.enableSharding = flag;
    }

    /**
     * 初始化
     */
    @Override
    public void init(ITaskLogger logger) {
        if (init) {
            return;
        }
        // getUri may build and cache the URI here when none was given.
        MongodbDataSource mongodbDataSource = new MongodbDataSource(this.getUri());
        factory = mongodbDataSource.factory();
        if(logger!=null){
            logger.log("判断是否存在 collection: "+ this.storageTableName);
        }
        boolean isExist = factory.collectionExist(this.storageTableName);
        dao = factory.getDao(this.storageTableName);

        // Indexes and sharding are set up only for a collection created in this call; an existing
        // collection is used as it is.
        if (!isExist) {
            if(logger!=null){
                logger.log("创建 collection: "+ this.storageTableName);
            }
            //创建集合
            LOG.info("创建瓦片集：" + this.storageTableName);
            factory.createCollection(this.storageTableName, new CreateCollectionOptions());
            //在指定集合上创建层级的索引
            dao.createIndex(new String[]{lName});
            //创建层级+行列号的索引
            dao.createIndex(new String[]{"flevel", "fx", "fy"});
            // Failures in either sharding step are logged and swallowed, so setup still finishes
            // and marks the saver initialized.
            if (this.enableSharding && GlobalTileSettings.ENABLE_MONGO_SHARDING) {
                // 分片
                try {
                    factory.setDBSharding();
                } catch (Exception ex) {
                    LOG.error("数据库开启分片失败", ex);
                }
                // 集合指定分片键
                LOG.info("指定集合{}的分片字段: {}", this.storageTableName, "fx");
                try {
                    factory.shardCollectionHashed(this.storageTableName, "fx");
                } catch (Exception ex) {
                    LOG.error("指定分片键失败", ex);
                }
            }
        }

        // Passes null as the default write mode to the dao; what that means is up to MongodbDao.
        if (GlobalTileSettings.MG_WRITECONCERN_DEFAULT) {
            dao.setDefaultWriteMode(null);
        }

        // Set last, so an exception anywhere above leaves init false and a later call retries the
        // whole setup.
        init = true;
    }

    /**
     * Runs init(null) on the common fork-join pool and waits at most INITIALIZE_TIMEOUT_SECONDs
     * seconds; synchronized so concurrent callers share one pending task instead of each starting
     * a setup.
     */
    @Override
    public synchronized void init(){
        if (init) {
            return;
        }
        // A still-running task is reused, so a call after a timeout waits on the same setup again;
        // a finished task, failed or not, is replaced by a fresh one.
        if (initPromise == null || initPromise.isDone()) {
            initPromise = CompletableFuture.runAsync(()->init(null));
        }
        CompletableFuture<Void> promise=initPromise;
        try {
            promise.exceptionally((ex)->{
                throw new RuntimeException("初始化mongo瓦片集"+this.storageTableName+"时发生异常！",ex);
            });
            // Throws TimeoutException after the wait or ExecutionException if setup failed; both
            // are caught below and wrapped in one RuntimeException.
            promise.get(INITIALIZE_TIMEOUT_SECONDs,TimeUnit.SECONDS);
        }catch (Exception e){
            throw new RuntimeException("初始化mongo瓦片集"+this.storageTableName+"超时，建议检查mongodb数据库配置。",e);
        }

    }

    /**
     * Null or empty input is ignored; otherwise every item is encoded without a begin time and all
     * documents go to the collection in one insert.
     */
    @Override
    public <T> void save(List<T> data, IDocumentEncoder<T> buildModel) {
        if (data == null || data.isEmpty()) {
            return;
        }

        // Items whose encoder returns null add no documents.
        List<Document> documents = getDocuments(data, buildModel, null);
        dao.insert(documents);
    }

    /**
     * Encodes a single item and inserts its documents; a null item or a null or empty encoding
     * writes nothing.
     */
    @Override
    public <T> void saveItem(T data, IDocumentEncoder<T> encoder) {
        if(data == null){
            return;
        }

        List<Document> documents = encoder.encode(data);

        if (null == documents || documents.isEmpty()) {
            return;
        }

        dao.insert(documents);
    }

    /**
     * Each element of datas must be an Object[] whose first element is a GridExtent, or the cast
     * throws ClassCastException. All non-layout records at those extents are deleted first, then
     * the items are saved; the two steps are separate dao calls.
     */
    public <T> void replaceAll(List<T> datas, IDocumentEncoder<T> buildModel) {
        List<Document> documents = new ArrayList<>();

        List<GridExtent> tileExtents = datas.stream().map(tiledat -> (GridExtent)((Object[])tiledat)[0]).collect(Collectors.toList());
        this.removeMany(tileExtents);
        this.save(datas, buildModel);
    }
    
    /**
     * A non-null beginTime selects the encode(item, beginTime) overload. A null list from the
     * encoder becomes a null stream, which flatMap treats as empty, and the filter drops null
     * entries inside lists: items encoding to [d1,d2], null and [d3] give [d1,d2,d3].
     */
    private<T>  List<Document> getDocuments(List<T> data, IDocumentEncoder<T> buildModel, Long beginTime) {
        List<Document> documents = data.stream()
                .flatMap(item -> {
                    List<Document> list = null;
                    if (beginTime != null) {
                        list = buildModel.encode(item, beginTime);
                    } else {
                        list = buildModel.encode(item);
                    }
                    if(list == null){
                        return null;
                    }
                    return list.stream();
                })
                .filter(doc -> doc != null)
                .collect(Collectors.toList());
        return documents;
    }

    @Override
    public void setEndTime(List<GridExtent> extents, long time) {
        if(extents == null || extents.isEmpty()){
            return;
        }
        List<WriteModel<Document>> writeModelList = extents.stream().map(extent -> {
            Document data = new Document();
            data.put(rName, extent.getX());
            data.put(cName, extent.getY());
            data.put(lName, extent.getLevel());
            Document exists = new Document("$exists", false);
            data.put(endTime, exists);
            Document notLayout = new Document("$exists", false);
            data.put(isLayout, notLayout);
            List<Document> btFilters = new ArrayList<>();
            btFilters.add(new Document(beginTime, new Document("$exists", false)));
            btFilters.add(new Document(beginTime, new Document("$lt", time)));
            // The $or keeps records saved with a begin time equal to or after the closing time
            // open.
            data.put("$or", btFilters);
            BasicDBObject endTimeObjInc = new BasicDBObject().append("$inc", new BasicDBObject().append(endTime, time));
            UpdateManyModel<Document> model = new UpdateManyModel<>(data, endTimeObjInc);
            return model;
        }).collect(Collectors.toList());
        dao.batchUpdate(writeModelList);
    }

    @Override
    public void remove(List<GridExtent> extents) {
        if(extents==null || extents.isEmpty())return;
        List<WriteModel<Document>> writeModelList = extents.stream().map(extent -> {
            Document data = new Document();
            data.put(rName, extent.getX());
            data.put(cName, extent.getY());
            data.put(lName, extent.getLevel());
            Document notLayout = new Document("$exists", false);
            data.put(isLayout, notLayout);
            DeleteOneModel<Document> model = new DeleteOneModel<>(data);
            return model;
        }).collect(Collectors.toList());
        dao.batchUpdate(writeModelList);
    }

    /**
     * Deletes every non-layout record at each extent, whatever its begin or end time; layout
     * records stay.
     */
    public void removeMany(List<GridExtent> extents) {
        if(extents==null || extents.isEmpty())return;
        List<WriteModel<Document>> writeModelList = extents.stream().map(extent -> {
            Document data = new Document();
            data.put(rName, extent.getX());
            data.put(cName, extent.getY());
            data.put(lName, extent.getLevel());
            Document notLayout = new Document("$exists", false);
            data.put(isLayout, notLayout);
            DeleteManyModel<Document> model = new DeleteManyModel<>(data);
            return model;
        }).collect(Collectors.toList());
        dao.batchUpdate(writeModelList);
    }

    @Override
    public <T> void updateEndTimeAndSave(List<T> data, long time, IDocumentEncoder<T> buildModel) {
        if(data == null || data.isEmpty()){
            return;
        }
        List<WriteModel<Document>> writeModelList = new ArrayList<>();

        List<Document> documents = getDocuments(data, buildModel, time);
        List<InsertOneModel<Document>> insertOneModels = documents.stream().map(document -> new InsertOneModel<>(document)).collect(Collectors.toList());
        writeModelList.addAll(insertOneModels);
        dao.batchUpdate(writeModelList);
    }

    @Override
    public void setBeginTime(List<GridExtent> extents, long time) {
        // Only open, non-layout records are touched; $set stores time as their begin time.
        List<WriteModel<Document>> writeModelList = extents.stream().map(extent -> {
            Document data = new Document();
            data.put(rName, extent.getX());
            data.put(cName, extent.getY());
            data.put(lName, extent.getLevel());
            Document exists = new Document("$exists", false);
            data.put(endTime, exists);
            Document notLayout = new Document("$exists", false);
            data.put(isLayout, notLayout);
            // $set overwrites any begin time the open record already had, for example 100 becomes
            // time.
            BasicDBObject beginTimeObjInc = new BasicDBObject().append("$set", new BasicDBObject().append(beginTime, time));
            UpdateManyModel<Document> model = new UpdateManyModel<>(data, beginTimeObjInc);
            return model;
        }).collect(Collectors.toList());
        dao.batchUpdate(writeModelList);
    }

    /**
     * Items must be GridExtent or TileLayout; any other type fails the cast. The records get
     * fisLayout 1, which every tile query excludes with $exists false, and a TileLayout also
     * stores its extra filter as the layers field.
     */
    private <T> void saveLayout(List<T> data) {
        List<Document> documents = data.stream().map(item -> {
            Document doc = new Document();
            GridExtent extent=null;
            if (item instanceof GridExtent) {
                extent=(GridExtent) item;
            } else {
                TileLayout layout = (TileLayout) item;
                extent = layout.getExtent();
                doc.put(layers, layout.getExtraFilter());
                // Without a filter level the field is left out, so a hasRecord lookup that passes
                // a filter level will not match this record.
                if (layout.getFilterLevel() != null) {
                    doc.put(filterLevel, layout.getFilterLevel());
                }
            }
            doc.put(rName, extent.getX());
            doc.put(cName, extent.getY());
            doc.put(lName, extent.getLevel());
            doc.put(isLayout, 1);
            return doc;
        }).collect(Collectors.toList());
        dao.insert(documents);
    }

    @Override
    public Map<String, byte[]> getTiles(List<GridExtent> extents, Long time) {

        BasicDBObject queryCondition = new BasicDBObject();

        {
            BasicDBList values = new BasicDBList();
            extents.stream().forEach(extent -> {
                Document doc1 = new Document();
                doc1.put(rName, extent.getX());
                doc1.put(cName, extent.getY());
                doc1.put(lName, extent.getLevel());
                doc1.put(isLayout, new Document("$exists", false));
                doc1.put(endTime, new Document("$exists", false));
                // This second put replaces the $exists condition, so with a time the query matches
                // records closed exactly at that time instead of current ones.
                if(time != null){
                    doc1.put(endTime, time);
                }
                values.add(doc1);
            });


            Document fields = new Document();
            fields.put(lName, 1);
            fields.put(rName, 1);
            fields.put(cName, 1);
            fields.put(fvectorName, 1);
            queryCondition.put("$or", values);
        }
        MongoCursor<Document> cursor = dao.find(queryCondition);

        Map<String, List<byte[]>> map = new HashMap<>();
        while (cursor.hasNext()) {
            Document doc = cursor.next();
            // Level 3, x 5, y 7 gives the key 3_5_7.
            String key = (doc.get(lName) + "_" + doc.get(rName) + "_" + doc.get(cName));

            // Several records for one key keep their fragments in cursor order.
            if (map.containsKey(key)) {
                map.get(key).add(((Binary) doc.get(fvectorName)).getData());
                continue;
            }

            List<byte[]> list = new ArrayList<>();
            list.add(((Binary) doc.get(fvectorName)).getData());
            map.put(key, list);
        }
        cursor.close();

        Iterator<String> iterator = map.keySet().iterator();

        Map<String, byte[]> result = new HashMap<>();
        List<byte[]> list = null;
        String key;

        int length;
        byte[] content = null;
        byte[] item = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            list = map.get(key);
            int size = list.size();
            content = null;
            // Fragments are joined in list order: pieces of 10 and 4 bytes become one 14-byte
            // array with the first at 0 to 9 and the second at 10 to 13. A single fragment is
            // returned without copying.
            if (size > 1) {
                length = list.stream().collect(Collectors.summingInt(listItem -> listItem.length));
                content = new byte[length];

                int pos = 0;
                for (int i = 0; i < size; i++) {
                    item = list.get(i);
                    System.arraycopy(item, 0, content, pos, item.length);
                    pos += item.length;
                }
            } else {
                content = list.get(0);
            }

            result.put(key, content);
        }

        return result;
    }

    @Override
    public Map<String, byte[]> getTiles(Set<String> extentKeys,Long time) {
        // fkey
        BasicDBObject query = new BasicDBObject();

        BasicDBList values = new BasicDBList(); // 这里的BasicDBList表示数组对象
        values.addAll(extentKeys);
        query.put(fkey, new BasicDBObject("$in", values));

        BasicDBObject fields = new BasicDBObject();
        fields.put(fvectorName,1);
        fields.put(fkey,1);

        MongoCursor<Document> cursor = dao.find(query,fields);

        Map<String, List<byte[]>> map = new HashMap<>();
        while (cursor.hasNext()) {
            Document doc = cursor.next();
            // Results are keyed by the stored fkey string, so a requested key with no record is
            // simply absent from the map.
            String key = doc.getString(fkey);

            if (map.containsKey(key)) {
                map.get(key).add(((Binary) doc.get(fvectorName)).getData());
                continue;
            }

            List<byte[]> list = new ArrayList();
            list.add(((Binary) doc.get(fvectorName)).getData());
            map.put(key, list);
        }
        cursor.close();

        Iterator<String> iterator = map.keySet().iterator();

        Map<String, byte[]> result = new HashMap<>();
        List<byte[]>        list   = null;
        String              key;

        int    length;
        byte[] content = null;
        byte[] item    = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            list = map.get(key);
            int size = list.size();
            content = null;
            if (size > 1) {
                length = list.stream().collect(Collectors.summingInt(listItem -> listItem.length));
                content = new byte[length];

                int pos = 0;
                for (int i = 0; i < size; i++) {
                    item = list.get(i);
                    System.arraycopy(item, 0, content, pos, item.length);
                    pos += item.length;
                }
            } else {
                content = list.get(0);
            }

            result.put(key, content);
        }

        return result;
    }

    @Override
    public void updateTiles(Map<String, byte[]> tiles) {
        if(tiles==null || tiles.isEmpty())return;
        List<WriteModel<Document>> writeModelList = new ArrayList<>();

        Iterator<String> iterator = tiles.keySet().iterator();
        String key = null;
        byte[] value=null;
        UpdateOneModel updateOneModel = null;
        Document data = null;
        while (iterator.hasNext()) {
            key=iterator.next();
            value = tiles.get(key);

            data=new Document();
            data.put(this.fkey, key);
            // Records with this fkey other than the first are deleted, then UpdateOne replaces the
            // data of the remaining record; no record is inserted when none matches.
            Document first = dao.findone(data, new Document("_id", 1));
            // When no record has the key, no delete is queued and the UpdateOne below matches
            // nothing.
            if (first != null) {
                Document others = new Document(this.fkey, key);
                others.put("_id", new Document("$ne", first.get("_id")));
                writeModelList.add(new DeleteManyModel<Document>(others));
            }
            updateOneModel = new UpdateOneModel<>(
                    data,
                    new BasicDBObject()
                            .append("$set", new BasicDBObject()
                                    .append(this.fvectorName, new Binary(value))
                            ));
            writeModelList.add(updateOneModel);
        }

        dao.batchUpdate(writeModelList);
    }

    /**
     * With isLayout false and isTileData false no flag condition is added, so layout and tile
     * records both count.
     */
    public Boolean hasRecord(GridExtent extent, Integer filterLevel, boolean isLayout) {
        return hasRecord(extent, filterLevel, isLayout, false, null);
    }

    /**
     * True when any non-layout record exists at the extent, whatever its version.
     */
    @Override
    public boolean hasRecord(GridExtent extent) {
        return this.hasRecord(extent, null, false, true, null);
    }

    /**
     * Looks for a non-layout record at the extent whose begin time equals beginTime exactly; a
     * null beginTime behaves like hasRecord(extent).
     */
    @Override
    public boolean hasRecord(GridExtent extent, Long beginTime) {
        return this.hasRecord(extent, null, false, true, beginTime);
    }

    @Override
    public void removeAndUpdateEndTime(GridExtent extent, Long timestamp, Long nextTime) {
        if(extent == null){
            return;
        }

        List<WriteModel<Document>> writeModelList = new ArrayList<>();
        Document removeFilter = new Document();
        removeFilter.put(rName, extent.getX());
        removeFilter.put(cName, extent.getY());
        removeFilter.put(lName, extent.getLevel());
        removeFilter.put(beginTime, timestamp);
        Document exists = new Document("$exists", false);
        removeFilter.put(isLayout, exists);

        DeleteManyModel deleteManyModel = new DeleteManyModel<>(removeFilter);

        Document data = new Document();
        data.put(rName, extent.getX());
        data.put(cName, extent.getY());
        data.put(lName, extent.getLevel());
        data.put(endTime, timestamp);
        Document notLayout = new Document("$exists", false);
        data.put(isLayout, notLayout);


        BasicDBObject endTimeObjInc = null;
        if(nextTime != null){
            endTimeObjInc = new BasicDBObject().append("$set", new BasicDBObject().append(endTime, nextTime));
        }else {
            // $unset ignores the value given, so the null only fills the field slot.
            endTimeObjInc = new BasicDBObject().append("$unset", new BasicDBObject().append(endTime, null));
        }
        UpdateManyModel updateManyModel = new UpdateManyModel<>(data, endTimeObjInc);

        // Delete is queued before the update in the same batch.
        writeModelList.add(deleteManyModel);
        writeModelList.add(updateManyModel);

        dao.batchUpdate(writeModelList);
    }

    /**
     * 判断是否存在瓦片记录
     *
     * @param extent
     * @param filterLevel
     * @param isLayout
     * @return true-存在记录；false-不存在记录
     */
    private Boolean hasRecord(GridExtent extent, Integer filterLevel, boolean isLayout, boolean isTileData, Long beginTime) {
        // isLayout wins over isTileData: the first requires fisLayout 1, the second requires the
        // flag to be missing, and with neither the flag is not checked. Only _id is fetched, since
        // the result is just found or not.
        Document data = new Document();
        data.put(rName, extent.getX());
        data.put(cName, extent.getY());
        data.put(lName, extent.getLevel());
        if (isLayout) {
            data.put(this.isLayout, 1);
        } else if (isTileData) {
            data.put(this.isLayout, new Document("$exists", false));
        }
        if (beginTime != null) {
            data.put(this.beginTime, beginTime);
        }
        if (filterLevel != null) {
            data.put(this.filterLevel, filterLevel);
        }
        Document info = new Document();
        info.put("_id", 1);
        Document found = dao.findone(data, info);
        if (found == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes one record at the extent; with isLayout false there is no flag condition, so the one
     * removed may be a layout or a tile record.
     */
    public void remove(GridExtent extent, boolean isLayout) {
        Document data = new Document();
        data.put(rName, extent.getX());
        data.put(cName, extent.getY());
        data.put(lName, extent.getLevel());

        if (isLayout) {
            data.put(this.isLayout, 1);
        }
        dao.deleteone(data);
    }

    /**
     * Returns null until init has set the dao.
     */
    public MongodbDao getMongoDao() {
        return this.dao;
    }

    public String getUri() {
        if(StringUtils.isEmpty(uri)){
            uri=ip+':'+port+'/'+namespace;
            if(StringUtils.isNotEmpty(userName)){
                uri=userName+':'+password+'@'+uri;
            }
            uri="mongodb://"+uri;
        }
        return uri;
    }

    /**
     * Changing the URI after a completed init does not reconnect, because both init methods return
     * early once init is true.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }
}
