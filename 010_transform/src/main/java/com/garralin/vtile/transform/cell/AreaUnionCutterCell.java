/*
 * Produces a grid cell's aggregated statistics from MongoDB documents matched on "fkey". For a
 * cell at mainLevel, calculate decodes the feature tiles stored in "fdata1", turns each feature
 * into an area plus group attributes, and folds them into one BucketHolder. For a cell at any
 * other level, merge reads the Protostuff-serialized buckets in "fstatis" for the cell's mainLevel
 * descendants, or for the cell itself when it is not coarser than mainLevel, and merges them. Both
 * paths return the cell key paired with the bucket, or null when nothing matched.
 */
package com.garralin.vtile.transform.cell;

import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.spatial.geofeature.GeoFeature;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.bean.FeatureTile;
import com.garralin.vtile.transform.cell.abstractclass.AbstractLayerTileCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.dataholder.IMetricsHolder;
import com.garralin.vtile.transform.dataholder.bucket.BucketHolder;
import com.garralin.vtile.transform.dataholder.metrics.ObjectArrayMetricsHolder;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCursor;

import io.protostuff.ProtostuffIOUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AreaUnionCutterCell extends AbstractLayerTileCell
        implements ITileCutterCell<GridExtent, Object[]> {

    Logger logger = LoggerFactory.getLogger(AreaUnionCutterCell.class);

    MongodbDao mongodbDao;

    // 是否计算了面积
    boolean hasAreaField = false;

    public AreaUnionCutterCell(ILayer layer, MongodbDao mongodbDao, Integer mainLevel, boolean hasAreaField) {
        this.layer = layer;
        this.mongodbDao = mongodbDao;
        this.mainLevel = mainLevel;
        this.hasAreaField = hasAreaField;
    }

    @Override
    public void init() {

    }

    @Override
    public Object[] cut(GridExtent item,
                        TileCutOptions options) throws Exception {
        if (item.getLevel() != mainLevel) {
            return merge(item);
        } else {
            return calculate(item);
        }
    }

    /***
     * 聚合计算
     * 1.按格网key从数据库中获得数据
     * 2.获得GeoFeature数据
     * 3.面积、属性分组
     */
    private Object[] calculate(GridExtent extent) throws IOException {
        String key = extent.getKey();

        //查询等于
        BasicDBObject query = new BasicDBObject();
        query.put("fkey", key);
        MongoCursor<Document> documentMongoCursor = mongodbDao.find(query);

        Document doc = null;
        //属性汇总
        List<IMetricsHolder<Object[]>> collect = new ArrayList<>();
        int propLen = 0;
        try {
            // Documents with empty content are skipped.
            while (documentMongoCursor.hasNext()) {
                doc = documentMongoCursor.next();
                byte[] content = ((Binary) doc.get("fdata1")).getData();
                if (content == null || content.length == 0) {
                    continue;
                }
                FeatureTile featureTile = new FeatureTile(content);

                List<GeoFeature> features = featureTile.getFeatures();

                for (GeoFeature feature : features) {
                    Object[] props = feature.getProperty();
                    propLen = props.length;
                    // Example: with 6 properties and hasAreaField true, groupFieldsNum is 3, so
                    // props[0..2] become the group key. The area is parsed from props[5], which
                    // must be a String.
                    int groupFieldsNum = propLen - 2;//去掉空间字段geo、面积字段area
                    if (hasAreaField)
                        groupFieldsNum--;
                    collect.add(new ObjectArrayMetricsHolder(Double.valueOf((String) props[props.length - 1]), ArrayUtils.subarray(props, 0, groupFieldsNum)));
                }
            }
        } finally {
            // Closing in finally releases the cursor even when decoding or parsing throws.
            documentMongoCursor.close();
        }
        BucketHolder dataRoot = null;
        if (collect == null || collect.isEmpty()) {
            return null;
        } else {
            // The first holder seeds the bucket and every later holder is merged into it, so a
            // cell with one feature still yields a bucket.
            dataRoot = BucketHolder.createBucket(collect.get(0));
            int size = collect.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    BucketHolder.mergeBuckets(dataRoot, collect.get(i));
                }
            }
            return new Object[]{key, dataRoot};
        }
    }

    /***
     * 汇总合并
     * 1.从数据库中获得多个格网
     * 2.拿到BucketHolder字段
     * 3.合并汇总
     */
    private Object[] merge(GridExtent extent) {

        // Example: a cell at level 8 with mainLevel 10 goes down two levels, giving 16 keys for
        // the $in query.
        GridExtent[] extents = getDown(extent, mainLevel - extent.getLevel());
        List<String> ids = Arrays.stream(extents).map(item -> item.getKey()).collect(Collectors.toList());


        BasicDBObject query = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        values.addAll(ids);
        query.put("fkey", new BasicDBObject("$in", values));
        MongoCursor<Document> documentMongoCursor = mongodbDao.find(query);

        List<BucketHolder> tileBuckets = new ArrayList<>();
        BucketHolder tileRoot = null;

        Document doc = null;
        // 获取多个下级格网数据
        try {
            while (documentMongoCursor.hasNext()) {
                doc = documentMongoCursor.next();
                byte[] content = ((Binary) doc.get("fstatis")).getData();
                BucketHolder holder = BucketHolder.schema.newMessage();
                // Each document must contain "fstatis", which is decoded into a fresh message from
                // BucketHolder's schema.
                ProtostuffIOUtil.mergeFrom(content, holder, BucketHolder.schema);
                tileBuckets.add(holder);
            }
        } finally {
            documentMongoCursor.close();
        }

        // If none of the descendant cells has stored statistics, the result is null, the same as
        // an empty calculate.
        if (tileBuckets.isEmpty()) return null;

        // 合并下级格网数据
        tileRoot = BucketHolder.mergeBucketsList(tileBuckets);

        return new Object[]{extent.getKey(), tileRoot};
    }

    private GridExtent[] getDown(GridExtent extent, int downLevel) {
        // At or below mainLevel there is nothing to expand, so only the cell's own key is queried.
        if (downLevel <= 0) {
            return new GridExtent[]{extent};
        } else {
            LinkedList<GridExtent> list = new LinkedList<>();
            int endLevel = extent.getLevel() + downLevel;
            buildDownArray(extent, list, endLevel);

            return list.toArray(new GridExtent[list.size()]);
        }
    }

    /**
     * This recurses depth-first into each of the four children until they reach endLevel. push
     * adds at the head of the list, so the cells come out in reverse order, which the $in query
     * does not depend on.
     */
    private void buildDownArray(GridExtent extent, LinkedList<GridExtent> list, int endLevel) {
        int x = extent.getX();
        int y = extent.getY();

        int l = extent.getLevel() + 1;
        GridExtent extent0 = extent.getGrid().getGridExtent(l, x * 2, y * 2);
        if (extent0.getLevel() < endLevel) {
            buildDownArray(extent0, list, endLevel);
        } else {
            list.push(extent0);
        }

        GridExtent extent1 = extent.getGrid().getGridExtent(l, x * 2 + 1, y * 2);
        if (extent1.getLevel() < endLevel) {
            buildDownArray(extent1, list, endLevel);
        } else {
            list.push(extent1);
        }

        GridExtent extent2 = extent.getGrid().getGridExtent(l, x * 2, y * 2 + 1);
        if (extent2.getLevel() < endLevel) {
            buildDownArray(extent2, list, endLevel);
        } else {
            list.push(extent2);
        }
        GridExtent extent3 = extent.getGrid().getGridExtent(l, x * 2 + 1, y * 2 + 1);
        if (extent3.getLevel() < endLevel) {
            buildDownArray(extent3, list, endLevel);
        } else {
            list.push(extent3);
        }

    }
}
