/*
 * Answers dataset queries for a vector service layer: paged feature rows as JSON, a filtered row
 * count and a field description. Each public method first resolves the dataset through getDataSet,
 * then builds a QueryFilter with buildFilter from the attribute SQL, the intersects geometry and
 * the id list. Spark sources run one paged query; other sources first page over ids sorted by the
 * id field, then fetch full rows by those ids in batches. transformResult finally turns stored
 * geometry into WKT, extent or centroid strings before serialisation.
 */
package com.garralin.vtile.transform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datatable.FieldEncoder;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.SpatialInfo;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.transform.service.IDataSetService;
import com.garralin.vtile.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

public class DataSetService implements IDataSetService {

    /**
     * Returns the matching rows as a UTF-8 JSON array, with dates as yyyy-MM-dd HH:mm:ss and null
     * values kept as keys, or the bytes of "[]" when nothing matches; an unknown layer or level
     * raises a RuntimeException.
     */
    @Override
    public byte[] getDataSetData(IVectorService service, String dataLayerName, String filterStr, String spatialFilter, String fields, String ids, Integer start, Integer limit, Integer level, Boolean withGeometry, Boolean withExtent, Boolean withCenter) throws Exception {

        String fieldsStr = fields;

        IDataSet dataSet = getDataSet(dataLayerName, level, service);
        if (dataSet == null) {
            throw new RuntimeException("没有在服务 " + service.getId() + " 中找到图层 " + dataLayerName);
        }

        IDataSource dataSource = dataSet.getDataSource().getBean();

        ITable oriTable = dataSet.getDataService().getTable();

        String[] allFields = oriTable.getTableOperator().getColumnNames();

        // The table below is opened with this encoder, and aliasFields holds each column's encoded
        // name in column order.
        FieldEncoder fieldEncoder = getFieldEncoder(allFields);
        String[] aliasFields = Arrays.stream(allFields).map(f -> fieldEncoder.encode(f)).toArray(String[]::new);

        ITable table = dataSource.getTableOperator(dataSet.getDataService().getTableName()).getTable(fieldEncoder);

        SpatialInfo spatialInfo = oriTable.spatialInfo();

        // Paging defaults to start 0 and limit 100, so an unpaged request asks for the first 100
        // rows.
        if (start == null) {
            start = 0;
        }
        if (limit == null) {
            limit = 100;
        }
        // Naming the spatial field in the field list turns geometry output on; the match against
        // the spatial field name is exact and case-sensitive.
        if (StringUtils.isNotEmpty(fieldsStr)) {
            String[] selectFieldsArr = fieldsStr.split(",");
            boolean hasGeometryInSelect = Arrays.stream(selectFieldsArr).filter(f -> spatialInfo.getSpatialField().equals(f)).findFirst().isPresent();
            if (hasGeometryInSelect) { //如果选择字段里面有shape字段
                withGeometry = true;   //withGeometry标记置为true
            }
        }
        // When a geometry flag is set but no fields are given, fieldsStr stays empty and
        // buildFilter sets no output field list.
        if (!withGeometry && !withExtent && !withCenter && StringUtils.isEmpty(fields)) {  //用户没有选择字段
            fieldsStr = Arrays.stream(aliasFields).filter(f -> !spatialInfo.getSpatialField().equals(f)).collect(Collectors.joining(","));  //选择字段为除shape字段之外的所有字段
        }

        Type type = table.idFieldType();

        // An empty id string gives null, so no id condition is added.
        List<Object> inputIdList = transformIds(ids, type);

        List<Map<String, Object>> list = null;
        long startTime = System.currentTimeMillis();

        // Both paths return null or an empty list when nothing matches, which falls through to
        // "[]".
        if (dataSource.getDataSourceType() == Constants.DATA_SOURCE_TYPE.spark) { //spark 数据源
            list = queryFromSpark(dataSource, table, spatialInfo, fieldsStr, filterStr, spatialFilter, inputIdList, start, limit);
        } else {                                                                   //非spark数据源
            list = queryFromDB(dataSource, table, spatialInfo, fieldsStr, filterStr, spatialFilter, inputIdList, start, limit);
        }
        System.out.println("query time：" + (System.currentTimeMillis() - startTime));

        if (list != null && !list.isEmpty()) {

            transformResult(list, spatialInfo, withGeometry, withExtent, withCenter);

            return JSON.toJSONStringWithDateFormat(list, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue).getBytes("utf-8");
        }
        return "[]".getBytes();
    }

    /**
     * Applies the attribute, spatial and id filters, the field list and paging in one query.
     */
    private List queryFromSpark(IDataSource dataSource, ITable table, SpatialInfo spatialInfo, String fieldsStr, String filterStr, String spatialFilter, List<Object> inputIdList, Integer start, Integer limit) throws Exception {
        QueryFilter filter = buildFilter(table, spatialInfo, filterStr, spatialFilter, fieldsStr, inputIdList, start, limit);
        IMapDAO<Object> dao = table.mapDao();
        List<Map<String, Object>> list = dao.query(filter, 1000);
        return list;
    }

    /**
     * The first query outputs only the id field under the user's filters, sorted by id and paged
     * by start and limit, so pages are stable. The second query keeps none of those filters and
     * fetches the chosen fields for exactly those ids. Returns null when no id matches.
     */
    public List queryFromDB(IDataSource dataSource, ITable table, SpatialInfo spatialInfo, String fieldsStr, String filterStr, String spatialFilter, List<Object> inputIdList, Integer start, Integer limit) throws Exception {
        QueryFilter filter = buildFilter(table, spatialInfo, filterStr, spatialFilter, table.getIdField(), inputIdList, start, limit);

        IMapDAO dao = table.mapDao();

        filter.addSorted(table.getIdField());
        List<Object[]> idList = dao.queryArray(filter, 1000);

        List<Object> resultIdList = transformIds(idList);

        if (idList != null && !idList.isEmpty()) {
            List<Map> list = null;
            QueryFilter dataFilter = buildFilter(table, null, null, null, fieldsStr, resultIdList, null, null);

            // Caps the ids in one IN list at 10000, 1000 for Oracle, and no cap for Spark.
            // Example: 2500 ids on Oracle run as three queries over ids 0–999, 1000–1999 and
            // 2000–2499, whose rows are appended in that order.
            int maxSize = 10000;

            if(dataSource.getDataSourceType() == Constants.DATA_SOURCE_TYPE.oracle){
                maxSize = 1000;
            }else if(dataSource.getDataSourceType() == Constants.DATA_SOURCE_TYPE.spark){
                maxSize = Integer.MAX_VALUE;
            }

            if (idList.size() > maxSize) {    //如果id数量太大，分次查询
                list = new ArrayList<>();
                for (int i = 0; i < idList.size(); i += maxSize) {
                    int endIndex = i + maxSize < idList.size() ? i + maxSize : idList.size();
                    dataFilter = buildFilter(table, null, null, null, fieldsStr, resultIdList.subList(i, endIndex), null, null);
                    List<Map> tempList = dao.query(dataFilter, 1000);
                    list.addAll(tempList);
                }
            } else {
                list = dao.query(dataFilter, 1000);
            }
            return list;
        }
        return null;
    }

    /**
     * Counts the rows passing the attribute, spatial and id filters, with no paging and only the
     * dataset's id field as output. Returns the count as a decimal UTF-8 string; the configured
     * table is used without the alias encoder.
     */
    @Override
    public byte[] getDataSetDataCount(IVectorService service, String dataLayerName, String filterStr, String spatialFilter, String ids, Integer level) throws Exception {
        IDataSet dataSet = getDataSet(dataLayerName, level, service);
        if (dataSet == null) {
            throw new RuntimeException("没有在服务 " + service.getId() + " 中找到图层 " + dataLayerName);
        }

        ITable table = dataSet.getDataService().getTable();
        SpatialInfo spatialInfo = table.spatialInfo();
        IMapDAO dao = table.mapDao();
        Type type = table.idFieldType();

        List<Object> inputIdList = transformIds(ids, type);
        QueryFilter filter = buildFilter(table, spatialInfo, filterStr, spatialFilter, null, inputIdList, null, null);
        filter.setOutputFieldNames(dataSet.getIdField());
        Long count = dao.count(filter);

        return String.valueOf(count).getBytes("utf-8");
    }

    /**
     * Describes the dataset as JSON: the id field's name and type, the spatial field name, and one
     * entry per field with its type, name and alias. A field without an alias reuses its own name.
     */
    @Override
    public byte[] getDataSetInfo(IVectorService service, String dataLayerName, Integer level) throws Exception {
        IDataSet dataSet = getDataSet(dataLayerName, level, service);
        if (dataSet == null) {
            throw new RuntimeException("没有在服务 " + service.getId() + " 中找到图层 " + dataLayerName);
        }

        IDataService dataService = dataSet.getDataService();
        Map<String, Object> m = new HashMap<>();
        m.put("id", dataService.getIdField().getName());
        m.put("idType", dataService.getIdField().getType());
        m.put("spatial", dataService.getSpatialFieldName());

        List<Map<String, String>> fieldsArr = new ArrayList<>();

        Map<String, String> aliasMap = dataService.getAliasMap();
        dataService.getFieldMap().forEach((name, dbField) -> {
            Map<String, String> field = new HashMap<>();
            field.put("type", dbField.getType().name());
            field.put("name", dbField.getFieldName());
            field.put("alias", aliasMap.getOrDefault(dbField.getFieldName(), dbField.getFieldName()));
            fieldsArr.add(field);
        });

        m.put("fields", fieldsArr);
        return JSON.toJSONString(m).getBytes("utf-8");
    }

    /**
     * Each part is skipped when null or empty. Paging is set only when limit is given, so a null
     * limit also drops start. A spatial filter adds INTERSECTS on the spatial field with its SRID,
     * ids add an IN on the id field, and raw SQL is ANDed in unless it starts with Q_. Callers
     * that pass a null SpatialInfo also pass no spatial filter.
     */
    private QueryFilter buildFilter(ITable table, SpatialInfo spatial, String filterStr, String spatialFilter, String fields, List<Object> idArr, Integer start, Integer limit) {
        QueryFilter filter = new QueryFilter();
        if (limit != null) {
            filter.setStart(start);
            filter.setLimit(limit);
        }
        if (StringUtils.isNotEmpty(fields)) {
            filter.setOutputFieldNames(fields);
        }

        if (spatialFilter != null && !"".equalsIgnoreCase(spatialFilter)) {
            filter.setSRID(spatial.getSrid());
            filter.addFilter(spatial.getSpatialField(), com.garralin.vtile.resources.command.Constants.OPERATION.INTERSECTS, spatialFilter);
        }

        if (idArr != null && !idArr.isEmpty()) {
            filter.addFilter(table.getIdField(), com.garralin.vtile.resources.command.Constants.OPERATION.IN, idArr.stream().toArray());
        }
        if (StringUtils.isNotEmpty(filterStr) && !filterStr.startsWith("Q_")) {  //带参数处理暂不添加
            filter.addSQL(filterStr, com.garralin.vtile.resources.command.Constants.RELATION.AND);
        }
        return filter;
    }

    /**
     * Looks up the layer by exact name and throws when it is absent. With no level, takes the
     * dataset of the first entry the level map's iterator yields. Otherwise takes that level's
     * dataset, or null when the level is not configured, so the callers can report it.
     */
    private IDataSet getDataSet(String dataLayerName, Integer level, IVectorService service) {
        ILayer layer = service.getLayerMap().get(dataLayerName);
        if (layer == null) {
            throw new RuntimeException("未找到图层 : " + dataLayerName);
        }
        IDataSet dataSet;
        if (level == null) {
            dataSet = layer.getLevelMap().values().iterator().next().getDataSet();
        } else {
            ILayerLevel layerLevel = layer.getLevelMap().get(level);
            dataSet = layerLevel == null ? null : layerLevel.getDataSet();
        }
        return dataSet;
    }

    /**
     * Converts each comma-separated token with the id type's strToType, so "7,8" gives two typed
     * values. A token that fails conversion aborts the request as a RuntimeException wrapping the
     * cause.
     */
    private List<Object> transformIds(String ids, Type type) {
        if (StringUtils.isEmpty(ids)) {
            return null;
        }
        String[] idsArr = ids.split(",");
        return Arrays.stream(idsArr).map(id -> {
            try {
                return type.strToType(id);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Keeps the first column of each row, which is the id because the first query in queryFromDB
     * outputs only the id field.
     */
    private List<Object> transformIds(List<Object[]> idList) {
        return idList.stream().map(id -> id[0]).collect(Collectors.toList());
    }

    /**
     * Rewrites each row's spatial value in place. The first pass decodes the stored Geom to a JTS
     * geometry and simplifies it with Douglas-Peucker at tolerance 0.00001 when it has more than
     * 1000 points; rows without geometry are skipped. Extent runs before center, and each removes
     * the geometry only when no later output needs it. The last pass writes the remaining geometry
     * as WKT.
     */
    private void transformResult(List<Map<String, Object>> list, SpatialInfo spatialInfo, Boolean withGeometry, Boolean withExtent, Boolean withCenter) {
        if (withGeometry || withExtent || withCenter) {
            long start = System.currentTimeMillis();
            list.stream().forEach(item -> {
                Geom geom = (Geom) item.get(spatialInfo.getSpatialField());
                if (geom == null) {
                    return;
                }
                Geometry geometry = geom.toJTSGeometry();
                if (geometry.getNumPoints() > 1000) {
                    geometry = DouglasPeuckerSimplifier.simplify(geometry, 0.00001);
                }
                item.put(spatialInfo.getSpatialField(), geometry);
            });
            System.out.println("deserilize time : " + (System.currentTimeMillis() - start));
        }

        if (withExtent) {
            WKTWriter writer = new WKTWriter();
            list.forEach(item -> {
                Geometry geometry = (Geometry) item.get(spatialInfo.getSpatialField());
                item.put("@extent", geometry == null ? null : writer.write(geometry.getEnvelope()));
                if (!withGeometry && !withCenter) {
                    item.remove(spatialInfo.getSpatialField());
                }
            });
        }

        if (withCenter) {
            WKTWriter writer = new WKTWriter();
            list.forEach(item -> {
                Geometry geometry = (Geometry) item.get(spatialInfo.getSpatialField());
                item.put("@center", geometry == null ? null : writer.write(geometry.getCentroid()));
                if (!withGeometry) {
                    item.remove(spatialInfo.getSpatialField());
                }
            });
        }

        if (withGeometry) {
            long start = System.currentTimeMillis();
            list.stream().forEach(item -> {
                Geometry geometry = (Geometry) item.get(spatialInfo.getSpatialField());
                if (geometry != null) {
                    item.put(spatialInfo.getSpatialField(), geometry.toText());
                }
            });
            System.out.println("wkt time : " + (System.currentTimeMillis() - start));
        }

    }

    /**
     * Encodes a column name by lower-casing it and looking it up in the alias map built from the
     * table's columns; a name missing from that map encodes to null.
     */
    private FieldEncoder getFieldEncoder(String[] fields) {
        Map<String, String> aliasMap = getAliasMap(fields);
        return new FieldEncoder() {
            @Override
            public String encode(String fieldInDB) {
                return aliasMap.get(fieldInDB.toLowerCase());
            }

            public String getFieldEncoderName() {
                return "";
            }
        };
    }

    /**
     * Maps each lower-cased column name to its default-encoded alias, and the LinkedHashMap keeps
     * the columns' order.
     */
    public Map<String, String> getAliasMap(String[] fields) {
        Map<String, String> aliasMap = new LinkedHashMap<>();
        for (String field : fields) {
            String aliaseName = aliasMap.get(field);
            if (aliaseName == null) {
                aliaseName = FieldEncoder.DEFAULT_ENCODER.encode(field);
            }
            aliasMap.put(field.toLowerCase(), aliaseName);
        }
        return aliasMap;
    }

}
