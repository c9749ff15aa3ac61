/*
 * Keeps image-cache tiles in one MongoDB collection. init opens the data source from getUri and
 * creates the collection if it is absent. It hash-shards that collection on _id only when both the
 * instance flag and the global setting allow it. Only hasRecord(tile, cell) and remove(tile, cell)
 * touch stored data. Both address a document by an _id built from tile coordinates plus cell
 * attributes, and both use the dao that init assigns, so init must run first. The other interface
 * methods do nothing or return null or false.
 */
package com.garralin.vtile.tiledispatch.consumer.saver;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.manager.task.log.ITaskLogger;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.resources.MongodbFactory;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.transform.cell.ImgCacheCell;
import com.mongodb.client.model.CreateCollectionOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCacheTileSaver implements ITileSaver {

  private static Logger LOG = LoggerFactory.getLogger(ImageCacheTileSaver.class);

  /**
   * Set only at the end of init, so an exception before that leaves it false and a later init call
   * retries.
   */
  protected boolean init = false;

  public static String lName = "flevel";
  public static String rName = "fx";
  public static String cName = "fy";
  /**
   * When empty, getUri assembles it from ip, port, namespace and the optional credentials, then
   * keeps the result here.
   */
  String uri;
  String ip;
  int port;
  String namespace;
  String storageTableName;
  String userName;
  String password;

  /**
   * Both stay null until init runs; hasRecord(tile, cell) and remove(tile, cell) dereference dao.
   */
  MongodbFactory factory;
  MongodbDao dao;

  /**
   * Has effect only if set before init, and only when init has to create the collection.
   */
  boolean enableSharding = false;

  public void setEnableSharding(boolean flag) {
    this.enableSharding = flag;
  }

  /**
   * 构造
   */
  public ImageCacheTileSaver(String uri, String collectionName) {
    this.storageTableName = collectionName;
    this.uri = uri;
  }

  /**
   * 初始化
   *
   */
  public void init(ITaskLogger logger) {
    if (init) {
      return;
    }
    //判断是否需要初始化 collection
    MongodbDataSource mongodbDataSource = new MongodbDataSource(getUri());
    factory = mongodbDataSource.factory();
    if(logger!=null) logger.log("判断是否存在 collection: "+storageTableName);
    // The existence check happens before createCollection, so an existing collection is never
    // re-created or re-sharded.
    boolean isExist = factory.collectionExist(storageTableName);
    dao = factory.getDao(storageTableName);
    if (!isExist) {
      if(logger!=null) logger.log("创建 collection: "+storageTableName);
      factory.createCollection(storageTableName, new CreateCollectionOptions());

      if (enableSharding && GlobalTileSettings.ENABLE_MONGO_SHARDING) {
        //开启当前库的分片
        try {
          // A failure is logged and swallowed, and shardCollectionHashed is still attempted
          // afterwards.
          factory.setDBSharding();
        } catch (Exception ex) {
          LOG.error("数据库开启分片失败", ex);
        }
        //指定集合的分片字段
        LOG.info("指定集合{}的分片字段: {}", storageTableName, "_id");
        try {
          factory.shardCollectionHashed(storageTableName, "_id");
        } catch (Exception ex) {
          LOG.error("指定分片键失败", ex);
        }
      }
    }
    // Reached even when sharding failed, so sharding is never retried on this instance.
    init = true;
  }

  public void init() {
    init(null);
  }

  @Override
  public <T> void save(List<T> batchData, IDocumentEncoder<T> encoder) {

  }

  @Override
  public <T> void saveItem(T data, IDocumentEncoder<T> encoder) {

  }

  public void setEndTime(List<GridExtent> batchData, long endTime) {

  }

  @Override
  public <T> void updateEndTimeAndSave(List<T> cells, long endTime, IDocumentEncoder<T> encoder) {

  }

  public void setBeginTime(List<GridExtent> batchData, long beginTime) {

  }

  public Map<String, byte[]> getTiles(List<GridExtent> batchData,Long modifyTime) {
    return null;
  }

  /**
   * Both getTiles overloads return null rather than an empty map.
   */
  public Map<String, byte[]> getTiles(Set<String> batchData, Long modifyTime) {
    return null;
  }


  public void updateTiles(Map<String, byte[]> batchData) {

  }

  public boolean hasRecord(GridExtent tile) {
    return false;
  }

  @Override
  public boolean hasRecord(GridExtent tile, Long beginTime) {
    // Ignores beginTime and delegates to hasRecord(tile), which always answers false.
    return hasRecord(tile);
  }

  public void remove(List<GridExtent> batchData) {

  }

  public boolean hasRecord(GridExtent tile, ImgCacheCell cell) {
    Document data = new Document();
    // For x=3, y=5, level 2, the id starts with "3_5_2_", followed by tile size, ratio and cache
    // type.
    String idStr= tile.getX() + "_" + tile.getY() + "_" + tile.getLevel() +
            "_"+ cell.getTileSize() + "_" + cell.getRatio() + "_" + cell.getImgCacheType();
    data.put("_id", idStr);
    Document info = new Document();
    // The projection returns only _id, because the method needs existence alone.
    info.put("_id", 1);
    Document p=dao.findone(data,info);
    if (p==null) {
      return false;
    } else {
      return true;
    }
  }

  public void remove(GridExtent tile, ImgCacheCell cell) {
    Document data = new Document();
    // Must build the same key format as hasRecord(tile, cell), or the removal targets a different
    // document.
    String idStr= tile.getX() + "_" + tile.getY() + "_" + tile.getLevel() +
            "_"+ cell.getTileSize() + "_" + cell.getRatio() + "_" + cell.getImgCacheType();
    data.put("_id", idStr);
    dao.deleteone(data);
  }

  @Override
  public void removeAndUpdateEndTime(GridExtent tile, Long timestamp, Long endTime) {

  }

  public String getUri() {
    if (StringUtils.isEmpty(uri)) {
      // With ip "host", port 27017 and namespace "tiles", this yields "host:27017/tiles".
      uri = ip + ':' + this.port + '/' + this.namespace;
      if (StringUtils.isNotEmpty(userName)) {
        uri = this.userName + ':' + password + '@' + uri;
      }
      uri = "mongodb://" + uri;
    }
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }
}
