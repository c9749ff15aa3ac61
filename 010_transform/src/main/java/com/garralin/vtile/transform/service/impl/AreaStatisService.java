/*
 * Computes the area of features inside a WKT region, grouped by a layer's group fields, and
 * returns the result as UTF-8 JSON. The region is cut into grid cells. The process starts at a
 * level chosen from the region's envelope area and splits cells by quadtree toward the configured
 * end level, flagging each resulting cell as fully or partly covered. Fully covered cells are
 * answered from precomputed statistic tiles in MongoDB. Partly covered cells load feature tiles
 * and measure each feature against that cell's piece of the region. The two bucket trees are
 * merged, then optionally flattened into rows, filtered by an expression, regrouped by a subset of
 * fields and rebuilt into a tree.
 */
package com.garralin.vtile.transform.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_service.tileInfo.IAreaTileInfo;
import com.garralin.vtile.model.data_service.tileInfo.IFeatureTileInfo;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.resources.MongodbDao;
import com.garralin.vtile.resources.MongodbFactory;
import com.garralin.vtile.resources.command.Constants;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.resources.datatable.IField;
import com.garralin.vtile.resources.inmemoryold.IMapFilter;
import com.garralin.vtile.resources.inmemoryold.QueryFilterToInMemory;
import com.garralin.vtile.spatial.geofeature.GeoFeature;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.ScanLine;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.bean.ExtentGeometry;
import com.garralin.vtile.transform.bean.FeatureTile;
import com.garralin.vtile.transform.bean.RtreeJtsGeometry;
import com.garralin.vtile.transform.dataholder.bucket.BucketHolder;
import com.garralin.vtile.transform.dataholder.metrics.ObjectArrayMetricsHolder;
import com.garralin.vtile.transform.service.IAreaStatisService;
import com.garralin.vtile.transform.task.ExtentGeometryForkTask;
import com.garralin.vtile.transform.tools.CTerranArea;
import com.garralin.vtile.transform.utils.GeometryUtils;
import com.garralin.vtile.type.Type;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCursor;

import io.protostuff.ProtostuffIOUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.Binary;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.operation.overlay.OverlayOp;

public class AreaStatisService implements IAreaStatisService {

    /**
     * Threshold areas per level, read by getLevelByArea; each entry is exactly one quarter of the
     * one before it.
     */
    public static final double[] areas = new double[]{
                518400.0,
                129600.0,
                32400.0,
                8100.0,
                2025.0,
                506.25,
                126.5625,
                31.640625,
                7.91015625,
                1.9775390625,
                0.494384765625,
                0.12359619140625,
                0.0308990478515625,
                0.007724761962890625,
                0.0019311904907226562,
                0.00048279762268066406,
                0.00012069940567016602,
                3.0174851417541504e-05,
                7.543712854385376e-06,
                1.885928213596344e-06
    };
    /**
     * Shared by the parallel edge-feature stream to turn feature bounding boxes into polygons.
     */
    public final static GeometryFactory geometryFactory = new GeometryFactory();
    /**
     * Consulted by getForkJoinPool for the calling thread's pool; when the thread holds none, a
     * fresh pool is made for that call.
     */
    public final static ThreadLocal<ForkJoinPool> forkLocal = new ThreadLocal<>();
    /**
     * Key under which each flattened row in filter carries its area value, alongside one key per
     * group field.
     */
    public static final String METRICS = "@value";
    /**
     * Joins the regroup field values into one grouping key in filter, e.g. values A and 7 give
     * "A@#7".
     */
    public static final String DELIMITER = "@#";

    /**
     * Validates the requested field subset against the layer's group fields, builds the merged
     * area tree and, when asked, applies the secondary filter and regrouping. Example: with group
     * fields [type, owner], fields "owner" gives fieldsArr [owner], while "owner,x" fails because
     * x is not a group field.
     */
    @Override
    public byte[] getArea(IVectorService service, String layerName, String filterStr, String spatialFilter,
                          String fields, String cacheKey) throws Exception {
        IDataSet dataSet = getDataSet(layerName, null,service);
        IDataService dataService = dataSet.getDataService();
        IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
        String[] allGroupFields = featureTileInfo.getGroupFields();
        String[] fieldsArr = allGroupFields;// 部分分组字段
        // The comma-separated list replaces the default of all group fields; names are not
        // trimmed, so "a, b" yields " b", which then fails the membership check.
        if (fields != null) {
            fieldsArr = fields.split(",");
        }
        // Caps the count before checking membership; repeated names within the cap still pass,
        // e.g. "a,a" against [a, b].
        if (fieldsArr.length > allGroupFields.length) {
            throw new ServerException("fields length can not large than group fields length");
        }
        for (int i = 0, len = fieldsArr.length; i < len; i++) {
            if (!ArrayUtils.contains(allGroupFields, fieldsArr[i])) {
                throw new ServerException("fields " + fieldsArr[i] + " must be in group fields " +
                        Arrays.toString(allGroupFields));
            }
        }

        BucketHolder root = this.getCacheByKey(cacheKey);

        if (root == null) {
            root = getArea(service, layerName, filterStr, spatialFilter, fields);
        }
        // The secondary filter and regrouping run only when there is data and a filter expression
        // or a field subset is supplied. Otherwise the merged tree (or null) is returned as built.
        if (root != null && (StringUtils.isNotEmpty(filterStr) || StringUtils.isNotEmpty(fields))) {
            // Types are looked up by name in fieldsArr order, so types[i] describes fieldsArr[i]
            // when filter builds its typed map.
            int size = fieldsArr.length;
            Type[] types = new Type[size];
            for (int i = 0; i < size; i++) {
                types[i] = dataService.getFieldMap().get(fieldsArr[i]).getType();
            }
            root = filter(root, allGroupFields, fieldsArr, types, filterStr);
        }
        // The response names the fields actually used for grouping, joined by commas, next to the
        // tree under "data".
        JSONObject result = new JSONObject();
        result.put("groupFields", StringUtils.join(fieldsArr, ","));
        result.put("data", root);
        return result.toJSONString().getBytes("utf-8");
    }

    private BucketHolder getCacheByKey(String cacheKey) {
        return null;
    }

    /**
     * Builds the area tree for the region without secondary filtering. It requires both the
     * statistic and feature tile infos, splits the region into cells, reads whole cells from
     * statistic tiles and partial cells from feature tiles, then merges the two. Returns null when
     * neither source yields a bucket.
     */
    public BucketHolder getArea(IVectorService service, String layerName, String filterStr, String spatialFilter,
                                String fields) throws Exception {
        IDataSet dataSet = getDataSet(layerName, null, service);
        if (dataSet == null) {
            throw new RuntimeException("没有在服务 " + service.getId() + " 中找到图层 " + layerName);
        }
        IDataService dataService = dataSet.getDataService();
        IAreaTileInfo areaTileInfo = dataService.getAreaTileInfo();
        if (areaTileInfo == null) {
            throw new ServerException("缺少统计缓存信息");
        }
        IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
        if (featureTileInfo == null) {
            throw new ServerException("缺少要素瓦片预热信息");
        }
        Integer startLevel = areaTileInfo.getStartLevel();
        int endLevel = areaTileInfo.getEndLevel();

        // The WKT spatial filter becomes the region that all cells are clipped against; start
        // marks the timing printed after the split.
        Geometry region = GeometryUtils.getGeometryFromWkt(spatialFilter);
        long start = System.currentTimeMillis();
        // Root cells are all flagged partial, so when the root level already equals endLevel every
        // cell is measured from feature tiles.
        List<ExtentGeometry> extents = getRootExtentByEnv(region, service.getGridTree(), endLevel);

        // All root cells share one level, and getLevelByArea never returns more than endLevel, so
        // rootLevel is at most endLevel.
        Integer rootLevel = extents.get(0).getExtent().getLevel();
        if (rootLevel != endLevel) {
            // A gap of more than five levels goes to the fork-join splitter; e.g. root 3 and end
            // 10 (gap 7) uses the pool, while root 6 and end 10 (gap 4) uses the sequential loop.
            if (endLevel - rootLevel > 5) {
                extents = getExtentByRoot(extents, endLevel, service.getGridTree());
            } else {
                extents = getExtentByRoot(extents, rootLevel, startLevel, endLevel, service.getGridTree());
            }
        }

        System.out.println("split region:" + (System.currentTimeMillis() - start));

        // Fully covered cells, at whatever level the splitter left them, are answered by their
        // grid key from the statistic store.
        List<String> coveredTileList = extents.stream().filter(extentGeometry -> extentGeometry.isFull()).
                map(extentGeometry -> extentGeometry.getExtent().getKey()).collect(Collectors.toList());

        start = System.currentTimeMillis();
        List<BucketHolder> bucketHolders = getAreaFromStatisTile(areaTileInfo.getStorageInfo(), coveredTileList);
        System.out.println("query cache:" + (System.currentTimeMillis() - start));
        BucketHolder tileRoot = BucketHolder.mergeBucketsList(bucketHolders);

        // Partly covered cells keyed by grid key for lookup in the feature pass; Collectors.toMap
        // throws IllegalStateException if two cells share a key.
        Map<String, ExtentGeometry> intersectExtentsMap = extents.stream().
                filter(extentGeometry -> !extentGeometry.isFull()).
                collect(Collectors.toMap(extentGeometry -> extentGeometry.getExtent().getKey(),
                        extentGeometry -> extentGeometry));

        BucketHolder dataRoot = getAreaFromFeatureTile(featureTileInfo, intersectExtentsMap, region);
        // Either part is null when it produced no buckets; when both exist the feature result is
        // merged into the statistic tree, which is returned.
        if (tileRoot == null && dataRoot == null) {
            return null;
        } else if (tileRoot == null) {
            return dataRoot;
        } else if (dataRoot == null) {
            return tileRoot;
        } else {
            BucketHolder.mergeBucket(tileRoot, dataRoot);
            return tileRoot;
        }

    }

    public BucketHolder filter(BucketHolder bucketHolder, String[] allFields, String[] fields, Type[] types,
                               String filter) throws Exception {
        // Depth -1 marks the root, whose own name is not written into any row.
        List<JSONObject> items = transform2Items(bucketHolder, allFields, -1);
        if (StringUtils.isNotEmpty(filter)) {
            QueryFilter queryFilter = new QueryFilter();
            // The expression is parsed as SQL and joined with AND; the type map covers only the
            // selected fields, not all group fields.
            queryFilter.addSQL(filter, Constants.RELATION.AND);
            Map<String, Object> mapType = new HashMap<>();
            for (int i = 0, size = fields.length; i < size; i++) {
                mapType.put(fields[i], types[i]);
            }
            IMapFilter mapFilter = new QueryFilterToInMemory(queryFilter, mapType).toMapFilter();
            // Any evaluation error aborts the whole request with a ServerException that carries no
            // original cause.
            items  = items.stream().filter(item -> {
                try {
                    return mapFilter.isSave(item);
                } catch (Exception e) {
                    throw new ServerException("二次过滤失败");
                }
            }).collect(Collectors.toList());
        }
        // getArea always passes a non-null fieldsArr, so the regrouping runs on every call from
        // there.
        if (fields != null) {
            Map<String, List<JSONObject>> groupMap = items.stream().collect(Collectors.groupingBy(item -> {
                return Arrays.stream(fields).map(field -> item.get(field).toString()).collect(Collectors.joining(DELIMITER));
            }));
            // The first row of each group is reused as the group's row, and its metric is
            // overwritten with the group sum. Its values for fields outside the subset stay in the
            // row, but mergeItems ignores them.
            items = groupMap.values().stream().map(group -> {
                JSONObject first = group.get(0);
                first.put(METRICS, group.stream().collect(Collectors.summingDouble(item -> {
                    return (Double) item.get(METRICS);
                })));
                return first;
            }).collect(Collectors.toList());
        }
        return mergeItems(items, fields);
    }

    /**
     * Turns each row into an ObjectArrayMetricsHolder whose properties follow the order of fields,
     * then folds them into one tree. The first holder seeds it through createBucket and each later
     * one is merged in; an empty list gives null.
     */
    private BucketHolder mergeItems(List<JSONObject> items, String[] fields) throws UnsupportedEncodingException {
        List<ObjectArrayMetricsHolder> collect = items.stream().map(item -> {
            Object[] properties = new Object[fields.length];
            for (int i = 0, size = fields.length; i < size; i++) {
                properties[i] = item.get(fields[i]);
            }
            return new ObjectArrayMetricsHolder(item.getDouble(METRICS), properties);
        }).collect(Collectors.toList());

        BucketHolder dataRoot = null;
        if (collect != null && !collect.isEmpty()) {
            dataRoot = BucketHolder.createBucket(collect.get(0));
            int size = collect.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    BucketHolder.mergeBuckets(dataRoot, collect.get(i));
                }
            }
        }
        return dataRoot;

    }

    private List<JSONObject> transform2Items(BucketHolder bucketHolder, String[] allFields, int fieldIndex) {
        Collection<BucketHolder> bucketsList = bucketHolder.getBucketsList();
        if (bucketsList == null || bucketsList.isEmpty()) {
            JSONObject item = new JSONObject();
            item.put(allFields[fieldIndex], bucketHolder.getName());
            item.put(METRICS, bucketHolder.getNumber());
            return Collections.singletonList(item);
        } else {
            List<JSONObject> list = new ArrayList<>();
            Iterator<BucketHolder> iterator = bucketsList.iterator();
            while (iterator.hasNext()) {
                List<JSONObject> sublist = transform2Items(iterator.next(), allFields, fieldIndex + 1);
                // Only real levels own a field; the root at -1 adds nothing to the rows of its
                // children.
                if (fieldIndex >= 0) {
                    for (JSONObject jsonObject : sublist) {
                        jsonObject.put(allFields[fieldIndex], bucketHolder.getName());
                    }
                }
                list.addAll(sublist);
            }
            return list;
        }
    }

    /**
     * Loads the statistic documents whose fkey is in ids and decodes each fstatis binary with
     * protostuff into one BucketHolder per document found; ids without a document simply
     * contribute nothing.
     */
    private List<BucketHolder> getAreaFromStatisTile(IStorageInfo areaStorageInfo, Collection<String> ids) {
        MongodbDataSource mongodbDataSource = (MongodbDataSource) (areaStorageInfo.getDataSource().getBean());
        MongodbFactory factory = mongodbDataSource.factory();
        MongodbDao dao = factory.getDao(areaStorageInfo.getStorageName());

        BasicDBObject query = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        values.addAll(ids);
        query.put("fkey", new BasicDBObject("$in", values));
        MongoCursor<Document> documentMongoCursor = dao.find(query);
        List<BucketHolder> tileBuckets = new ArrayList<>();
        Document doc = null;
        try {
            while (documentMongoCursor.hasNext()) {
                doc = documentMongoCursor.next();
                byte[] content = ((Binary) doc.get("fstatis")).getData();
                // A fresh message for each document means protostuff fills an empty holder instead
                // of piling values from several tiles into one.
                BucketHolder holder = BucketHolder.schema.newMessage();
                ProtostuffIOUtil.mergeFrom(content, holder, BucketHolder.schema);
                tileBuckets.add(holder);
            }
        } finally {
            // Closing in finally releases the cursor even when a document fails to decode.
            documentMongoCursor.close();
        }
        return tileBuckets;
    }

    /**
     * Loads the feature tile of each partly covered cell, takes candidate features from the tile's
     * search against that cell's piece of the region, and measures how much of each feature falls
     * inside. The results are folded into one bucket tree, or null if nothing intersects.
     */
    private BucketHolder getAreaFromFeatureTile(IFeatureTileInfo featureTileInfo, Map<String, ExtentGeometry> intersectsMap, Geometry region) throws IOException, ParseException {
        IStorageInfo featureStorageInfo = featureTileInfo.getStorageInfo();
        int groupFieldsNum = featureTileInfo.getGroupFields().length;
        MongodbDataSource mongodbDataSource = (MongodbDataSource) (featureStorageInfo.getDataSource().getBean());
        long start = System.currentTimeMillis();
        MongodbFactory factory = mongodbDataSource.factory();
        MongodbDao dao = factory.getDao(featureStorageInfo.getStorageName());

        BasicDBObject query = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        values.addAll(intersectsMap.keySet());
        query.put("fkey", new BasicDBObject("$in", values));
        // The projection limits each document to the tile payload and its key.
        BasicDBObject fields = new BasicDBObject();
        fields.put("fdata1", 1);
        fields.put("fkey", 1);

        MongoCursor<Document> documentMongoCursor = dao.find(query, fields);
        Document doc = null;
        List<Map.Entry<String, byte[]>> contentEntries = new ArrayList<>(values.size());
        try {
            while (documentMongoCursor.hasNext()) {
                doc = documentMongoCursor.next();
                String key = doc.getString("fkey");
                byte[] content = ((Binary) doc.get("fdata1")).getData();
                // Empty payloads are skipped, so FeatureTile is never built from zero bytes.
                if (content == null || content.length == 0) {
                    continue;
                }
                contentEntries.add(new AbstractMap.SimpleEntry(key, content));
            }
        } finally {
            documentMongoCursor.close();
        }
        System.out.println("tiles:" + contentEntries.size());
        System.out.println("query edge data:" + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        // Tiles are decoded and measured in a parallel stream. Each feature travels paired with
        // its cell key, so the map step can find that cell's clipped region again.
        List<ObjectArrayMetricsHolder> collect = contentEntries.parallelStream().flatMap(contentEntry -> {
                    String key = contentEntry.getKey();
                    byte[] content = contentEntry.getValue();
                    FeatureTile featureTile = null;
                    try {
                        featureTile = new FeatureTile(content);
                    } catch (IOException e) {
                        // Wrapping in the unchecked ServerException lets the decode failure escape
                        // the lambda.
                        throw new ServerException(e.getMessage());
                    }
                    Geometry extentIntersectRegion = intersectsMap.get(key).getGeometry();
                    RtreeJtsGeometry rgeom = new RtreeJtsGeometry(extentIntersectRegion);
                    List<GeoFeature> features = featureTile.search(rgeom);
                    List<Map.Entry<String, GeoFeature>> subEntries = new ArrayList<>(features.size());
                    for (GeoFeature feature : features) {
                        subEntries.add(new AbstractMap.SimpleEntry(key, feature));
                    }
                    return subEntries.stream();
                })
                .map(entry -> {
                    String key = entry.getKey();
                    GeoFeature feature = entry.getValue();
                    Object[] props = feature.getProperty();
                    int propLen = props.length;
                    double[] bbox = feature.getBbox();
                    // bbox is read as [minX, minY, maxX, maxY], since Envelope takes x1, x2, y1,
                    // y2.
                    Geometry bboxGeometry = geometryFactory.toGeometry(new Envelope(bbox[0], bbox[2], bbox[1], bbox[3]));
                    Geometry extentIntersectsGeom = intersectsMap.get(key).getGeometry();
                    // The last property holds the feature's precomputed area as a string, used
                    // unchanged when the feature lies wholly inside the cell's piece.
                    double standardArea = Double.valueOf((String) props[propLen - 1]);
                    // The cheap bbox test runs first. The full geometry is tested only when it
                    // fails, and an intersection is computed only when both fail.
                    if (bboxGeometry.coveredBy(extentIntersectsGeom)) {
                        return new ObjectArrayMetricsHolder(standardArea,
                                ArrayUtils.subarray(props, 0, groupFieldsNum));
                    } else {
                        Geometry feaGeo = feature.getGeometry();
                        if (feaGeo.coveredBy(extentIntersectsGeom)) {
                            return new ObjectArrayMetricsHolder(standardArea,
                                    ArrayUtils.subarray(props, 0, groupFieldsNum));
                        } else {
                            Geometry intersection = feaGeo.intersection(extentIntersectsGeom);
                            if (!intersection.isEmpty()) {
                                // With an area field configured, the measured part is scaled by
                                // the stored values: measured 30, total 120 (second-to-last
                                // property) and standard 100 give 30/120*100 = 25. Without an area
                                // field, the measured area is used unchanged.
                                double area = CTerranArea.CalculateTerranArea(intersection);
                                if (featureTileInfo.getAreaField() != null) {
                                    double totalArea = Double.valueOf((String) props[propLen - 2]);
                                    area = (area / totalArea) * standardArea;
                                }

                                // The group values are the first groupFieldsNum properties, in the
                                // same order as the layer's group fields.
                                return new ObjectArrayMetricsHolder(area, ArrayUtils.subarray(props, 0, groupFieldsNum));
                            } else {
                                return null;
                            }
                        }
                    }
                })
                .collect(Collectors.toList());
        System.out.println("calculate edge data:" + (System.currentTimeMillis() - start));
        System.out.println("features:" + collect.size());
        // Nulls from empty intersections are removed before folding; the features count printed
        // above still includes them.
        collect = collect.stream().filter(c -> c != null).collect(Collectors.toList());

        // Folds the holders into one tree as mergeItems does: the first seeds it and the rest are
        // merged in.
        BucketHolder dataRoot = null;
        if (collect != null && !collect.isEmpty()) {
            dataRoot = BucketHolder.createBucket(collect.get(0));
            int size = collect.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    BucketHolder.mergeBuckets(dataRoot, collect.get(i));
                }
            }
        }
        return dataRoot;
    }

    /**
     * Picks a root level from the area of the region's envelope, scans the envelope's points into
     * the grid cells it spans at that level, and clips the region to each cell. Cells with a
     * non-empty piece are kept with that piece and flagged not full; cells of the envelope that
     * miss the region are dropped.
     */
    private List<ExtentGeometry> getRootExtentByEnv(Geometry geometry, IGridSystem grid,
                                                    int level) throws Exception {
        Geometry env = geometry.getEnvelope();

        // filled from a parallel stream below, so it must be thread-safe
        List<ExtentGeometry> rootMaps = Collections.synchronizedList(new ArrayList<>(4));

        double envArea = env.getArea();
        Integer rootLevel = getLevelByArea(envArea, level);

        double[][] points = GeometryUtils.getPointsFromGeometry(env);

        // ScanLine runs for the single root level, and its result maps each level to "col_row"
        // strings such as "12_7", which are split below into x and y.
        ScanLine scanLine = new ScanLine((byte) 1, new Integer[]{rootLevel}, grid);
        scanLine.calculate(points);
        Set<String> set = scanLine.getExtents().get(rootLevel);

        // Regions with more than 1,000,000 coordinates are clipped cell by cell in parallel; the
        // order of rootMaps then depends on thread timing.
        if (geometry.getCoordinates().length > 1000000) {
            set.parallelStream().forEach(colrow -> {
                int x = Integer.valueOf(colrow.split("_")[0]);
                int y = Integer.valueOf(colrow.split("_")[1]);
                GridExtent extent = grid.getExtent(rootLevel, x, y);
                Geometry extentGeom = getGeometryByExtent(extent);
                Geometry intersection = getIntersectionWithExtent(geometry, extentGeom);
                if (intersection != null && !intersection.isEmpty()) {
                    rootMaps.add(new ExtentGeometry(extent, intersection,false));
                }
            });
        } else {
            for (String colrow : set) {
                int x = Integer.valueOf(colrow.split("_")[0]);
                int y = Integer.valueOf(colrow.split("_")[1]);
                GridExtent extent = grid.getExtent(rootLevel, x, y);
                Geometry extentGeom = getGeometryByExtent(extent);
                Geometry intersection = getIntersectionWithExtent(geometry, extentGeom);
                if (intersection != null && !intersection.isEmpty()) {
                    rootMaps.add(new ExtentGeometry(extent, intersection,false));
                }
            }
        }

        return rootMaps;
    }

    /**
     * Descends one level per pass from rootLevel to endLevel. Each partial cell is split into four
     * children clipped to its own piece of the region. A child fully covered above endLevel is set
     * aside whole, and the others go to the next pass. The result is the endLevel cells plus the
     * set-aside coarser full cells. This requires rootLevel < endLevel, since otherwise
     * nextLevelExtents stays null.
     */
    private List<ExtentGeometry> getExtentByRoot(List<ExtentGeometry> rootMaps, Integer rootLevel, Integer startLevel,
                                                 Integer endLevel, IGridSystem grid) {
        List<ExtentGeometry> nextLevelExtents = null;

        List<ExtentGeometry> startLevelExtents = new ArrayList<>();// 记录下掉到级别

        List<GridExtent> sub = null;
        while (rootLevel < endLevel) {
            nextLevelExtents = new ArrayList<>(rootMaps.size() * 4);
            for (ExtentGeometry holder : rootMaps) {
                // A full cell above endLevel is kept whole, so getArea reads its total from one
                // statistic tile instead of descending through its children.
                if (holder.getExtent().getLevel() < endLevel && holder.isFull()) {
                    startLevelExtents.add(holder);
                    continue;
                }
                sub = buildDownArray(holder.getExtent(), grid);
                for (GridExtent subExtent : sub) {
                    if (holder.isFull()) {
                        nextLevelExtents.add(new ExtentGeometry(subExtent, getGeometryByExtent(subExtent), true));
                    } else {
                        Geometry extentGeom = getGeometryByExtent(subExtent);
                        // Children are clipped against the parent's piece rather than the whole
                        // region; a child outside that piece is dropped.
                        Geometry intersection = getIntersectionWithExtent(holder.getGeometry(), extentGeom);
                        if (intersection == null || intersection.isEmpty()) {
                            continue;
                        }
                        // A child counts as full when its cell polygon is covered by its clipped
                        // piece, meaning the region covers the whole cell.
                        boolean isFull = extentGeom.coveredBy(intersection);
                        ExtentGeometry subHolder =
                                new ExtentGeometry(subExtent, intersection, isFull);
                        // Full children at endLevel stay in nextLevelExtents, still flagged full,
                        // so they are also read from statistic tiles.
                        if (subExtent.getLevel() < endLevel && isFull) {
                            startLevelExtents.add(subHolder);
                        } else {
                            nextLevelExtents.add(subHolder);
                        }
                    }
                }
            }
            rootMaps = nextLevelExtents;
            rootLevel++;
        }
        nextLevelExtents.addAll(startLevelExtents);
        return nextLevelExtents;
    }

    /**
     * Runs one ExtentGeometryForkTask per root cell, targeting endLevel, and concatenates their
     * lists in input order. The stream handles one element at a time, so each task is submitted
     * and awaited before the next is submitted, and any parallelism comes from within a task.
     * Interrupts and task failures become ServerException with the message only.
     */
    private List<ExtentGeometry> getExtentByRoot(List<ExtentGeometry> extents, Integer endLevel,
                                                 IGridSystem grid) {
        ForkJoinPool pool = this.getForkJoinPool();
        List<ExtentGeometry> all = new ArrayList<>();
        extents.stream().map(extent -> new ExtentGeometryForkTask(extent, grid, endLevel))
                .map(t -> pool.submit(t)).forEach(f -> {
            try {
                all.addAll(f.get());
            } catch (InterruptedException e) {
                throw new ServerException(e.getMessage());
            } catch (ExecutionException e) {
                throw new ServerException(e.getMessage());
            }
        });
        return all;
    }

    /**
     * Returns the four quadtree children one level down. Example: cell (3,5) at level 4 gives
     * (6,10), (7,10), (6,11) and (7,11) at level 5.
     */
    private List<GridExtent> buildDownArray(GridExtent extent, IGridSystem grid) {
        List<GridExtent> list = new ArrayList<>();
        int x = extent.getX();
        int y = extent.getY();
        int l = extent.getLevel() + 1;
        GridExtent extent0 = grid.getExtent(l, x * 2, y * 2);
        GridExtent extent1 = grid.getExtent(l, x * 2 + 1, y * 2);
        GridExtent extent2 = grid.getExtent(l, x * 2, y * 2 + 1);
        GridExtent extent3 = grid.getExtent(l, x * 2 + 1, y * 2 + 1);

        list.add(extent0);
        list.add(extent1);
        list.add(extent2);
        list.add(extent3);

        return list;
    }

    /**
     * Returns the first level below level whose table area the envelope exceeds, or level itself,
     * so the result never exceeds level. Example: area 1000 is not above 518400 through 2025 but
     * is above 506.25, giving 5 when level > 5. An area of 0, such as a point envelope, gives
     * level.
     */
    private Integer getLevelByArea(double area, int level) {
        for (int i = 0; i < level; i++) {
            if (area > areas[i]) {
                return i;
            }
        }
        return level;
    }

    /**
     * Intersects a geometry with a cell polygon. If the overlay throws, the geometry is repaired
     * with GeometryFixer and the intersection is retried once, and a second failure propagates.
     * The repair changes only the local reference, so callers keep their original geometry.
     */
    private Geometry getIntersectionWithExtent(Geometry geometry, Geometry extentGeom) {
        OverlayOp op = new OverlayOp(extentGeom, geometry);
        Geometry intersectArea = null;
        try {
            intersectArea = op.getResultGeometry(OverlayOp.INTERSECTION);
        } catch (Exception e) {
            geometry = GeometryFixer.fix(geometry);
            op = new OverlayOp(extentGeom, geometry);
            intersectArea = op.getResultGeometry(OverlayOp.INTERSECTION);
        }
        return intersectArea;
    }

    /**
     * Builds the cell polygon from the extent's bounding-box coordinates.
     */
    private Geometry getGeometryByExtent(GridExtent extent) {
        double[] points = GeometryUtils.getDoubleArrayFromExtent4Point(extent.getBBoxCoordinates());
        return GeometryUtils.getPolygonFromPoints(points);
    }

    /**
     * Returns the pool held for the calling thread or, when none is held, a new ForkJoinPool that
     * is not stored back.
     */
    private ForkJoinPool getForkJoinPool() {
        ForkJoinPool pool = forkLocal.get();
        if (pool == null) {
            pool = new ForkJoinPool();
        }
        return pool;
    }

    /**
     * Looks up the layer by name and throws if it is absent. With a null level it takes the data
     * set of whichever level the level map yields first, which is the case getArea uses. With a
     * level, it takes that level's entry.
     */
    private IDataSet getDataSet(String dataLayerName, Integer level,IVectorService vectorService) {
        ILayer layer = vectorService.getLayerMap().get(dataLayerName);
        if (layer == null) {
            throw new RuntimeException("未找到图层 : " + dataLayerName);
        }
        IDataSet dataSet = null;
        if (level == null) {
            dataSet = layer.getLevelMap().values().iterator().next().getDataSet();
        } else {
            dataSet = layer.getLevelMap().get(level).getDataSet();
        }
        return dataSet;
    }

}
