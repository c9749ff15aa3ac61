/*
 * Reads the metadata and rows of one hbase feature table through AtlasGisToolkitApi. Each method
 * fetches the table's SimpleFeatureType for "gw-vector" using the connection URL and namespace.
 * From it the method derives existence, SRID, extent, geometry type, feature count or the column
 * list, and getTableList lists the namespace's feature class names. getData builds on getFields
 * and reads a page of features through an HbaseReader. Apart from that, the methods share no state
 * except one GeometryFactory.
 */
package com.garralin.vtile.resources.hbasemeta;

import com.garralin.atlas.common.error.NotFoundException;
import com.garralin.atlas.gis.toolkit.meta.api.AtlasGisToolkitApi;
import com.garralin.atlas.gis.toolkit.meta.api.AtlasHbaseDataApi;
import com.garralin.atlas.gis.toolkit.meta.bean.hbase.HbaseReader;
import com.garralin.vtile.resources.datasource.hbase.connection.HbaseConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

public class HBaseTableMeta {

    /**
     * Used only by getExtentWKT to turn an envelope into a geometry.
     */
    private static GeometryFactory factory = new GeometryFactory();

    public static Boolean exists(HbaseConnection conn, String tableName) {
        // 表不存在会抛出异常
        try {
            SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType("gw-vector",conn.getUrl(), conn.getNamespace(), tableName);
            return StringUtils.isNotBlank(sft.getTypeName());
        } catch (Exception ex) {
            // A missing table surfaces as NotFoundException and becomes false, and a type with a
            // blank name also gives false. Every other exception propagates.
            if (ex instanceof NotFoundException) {
                return false;
            }
            throw ex;
        }
    }

    /**
     * 空间参照
     *
     * @param conn hbase连接信息
     * @return SRID
     */
    public static Integer getSRID(HbaseConnection conn, String tableName) {
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType("gw-vector",conn.getUrl(), conn.getNamespace(), tableName);
        return AtlasGisToolkitApi.getCoordinateReferenceSystem(sft).getSrid();
    }

    /**
     * 数据范围
     *
     * @param conn hbase连接信息
     * @return 范围
     */
    public static String getExtentWKT(HbaseConnection conn, String tableName) {
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType("gw-vector",conn.getUrl(), conn.getNamespace(), tableName);
        Envelope extent = AtlasGisToolkitApi.getEnvelope(sft);
        // JTS builds a polygon from a normal envelope, but a point or a line when the envelope has
        // zero width or height, and an empty point when it is null.
        Geometry geometry = factory.toGeometry(extent);
        return geometry.toText();
    }


    /**
     * 几何类型
     *
     * @param conn hbase连接信息
     * @return 几何类型
     */
    public static Integer getGeometryType(HbaseConnection conn, String tableName) {
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType("gw-vector",conn.getUrl(), conn.getNamespace(), tableName);
        // Returns the raw code, whereas getFields shifts the same code right by two before mapping
        // it.
        return (int) AtlasGisToolkitApi.getGeometryType(sft);
    }

    /**
     * 要素个数
     *
     * @param conn hbase连接信息
     * @return 要素个数
     */
    public static Long count(HbaseConnection conn, String tableName) {
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType("gw-vector",conn.getUrl(), conn.getNamespace(), tableName);
        return AtlasGisToolkitApi.getCount(sft);
    }

    /**
     * 字段列表
     *
     * @param conn hbase连接信息
     * @return 字段列表
     */
    public static List<ColumnMeta> getFields(HbaseConnection conn, String tableName) throws Exception {

        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType("gw-vector",conn.getUrl(), conn.getNamespace(), tableName);
        int srid = AtlasGisToolkitApi.getCoordinateReferenceSystem(sft).getSrid();
        // Shifts the code right by two, so raw codes 0–3 give 0 (MULTIPOINT), 4–7 give 1
        // (MULTILINESTRING) and 8–11 give 2 (MULTIPOLYGON).
        int geometryTypeInt = AtlasGisToolkitApi.getGeometryType(sft) >> 2;
        // This is null when the type has no default geometry attribute; that case is checked after
        // the loop.
        String geometryColumnName=sft.getGeometryDescriptor()==null?null:sft.getGeometryDescriptor().getLocalName();

        //存放表所有字段
        List<ColumnMeta> tableColumns = new ArrayList<>();

        //hbase根据roeKey查询，因此roeKey为主键;
        ColumnMeta idColumn = new ColumnMeta();
        // A string key column named FID is always placed first, ahead of every attribute column.
        idColumn.setName("FID");
        idColumn.setType("string");
        idColumn.setKey(true);
        tableColumns.add(idColumn);

        List<AttributeDescriptor> attributeDescriptors = sft.getAttributeDescriptors();
        for (AttributeDescriptor attributeDescriptor : attributeDescriptors) {

            ColumnMeta column = new ColumnMeta();
            String fieldName = attributeDescriptor.getLocalName();
            column.setName(fieldName);
            // The type is the Java binding's simple name, such as "String" or "Integer". Only a
            // plain "Geometry" binding takes the branch below, so a "Point" or "MultiPolygon"
            // binding keeps its own name.
            column.setType(attributeDescriptor.getType().getBinding().getSimpleName());

            //几何字段
            if ("Geometry".equalsIgnoreCase(column.getType())) {

                column.setSrid(srid);
                column.setAlias("shape");
                // Any other shifted code leaves the type as "Geometry", with SRID and alias still
                // set.
                if (geometryTypeInt == 0) {
                    column.setType("MULTIPOINT");
                } else if (geometryTypeInt == 1) {
                    column.setType("MULTILINESTRING");
                } else if (geometryTypeInt == 2) {
                    column.setType("MULTIPOLYGON");
                }
            }
            tableColumns.add(column);
        }
        // A table without a geometry attribute gets a synthetic "_hbase_geometry_" column appended
        // last, so the list always holds a geometry column.
        if(StringUtils.isEmpty(geometryColumnName)){
            ColumnMeta geoColumn = new ColumnMeta();
            geoColumn.setName("_hbase_geometry_");
            geoColumn.setAlias("shape");
            geoColumn.setType("geometry");
            geoColumn.setSrid(srid);
            tableColumns.add(geoColumn);
        }

        return tableColumns;
    }

    /**
     * 获取表列表
     * @param conn hbase连接信息
     * @return 表名列表
     */
    public static List<String> getTableList(HbaseConnection conn) {
        final String[] featureClassNames = AtlasGisToolkitApi.getFeatureClassNames("gw-vector",conn.getUrl(), conn.getNamespace());
        // Keeps the names in the order the API returned them.
        return Arrays.stream(featureClassNames).collect(Collectors.toList());
    }


    /**
     * 遍历要素列表
     *
     * @param conn      hbase连接信息
     * @param pageIndex 页码
     * @param pageSize  每页展示数量
     * @return 要素列表
     */
    public static List<Object[]> getData(HbaseConnection conn, String tableName, int pageIndex, int pageSize) throws Exception {
        List<Object[]> datas = new ArrayList<>();
        SimpleFeatureType sft = AtlasGisToolkitApi.getSimpleFeatureType("gw-vector",conn.getUrl(), conn.getNamespace(), tableName);
        int count = AtlasGisToolkitApi.getCount(sft).intValue();
        // This is the number given to the first row of the page; for example, pageIndex 2 with
        // pageSize 50 gives 100, so rows are numbered 100, 101 and so on.
        int offset = (pageIndex * pageSize);
        List<ColumnMeta> fields = getFields(conn, tableName);
        int fidIndex = fields.size();

        HbaseReader reader = AtlasHbaseDataApi.getHbaseReader(conn.getUrl(), conn.getNamespace(), tableName);
        List<SimpleFeature> result = new ArrayList<>();
        Object[] element = null;
        // The reader fills result with at most one page of features; it may return fewer or none,
        // and then the list is empty.
        reader.getSimpleFeatures(pageIndex, pageSize, result);
        for (int i = 0; i <result.size(); i++) {
            SimpleFeature feat = result.get(i);
            List<Object> objs = feat.getAttributes().stream()
                    .map(o ->{
                        // Geometries are passed on as text from toString (WKT in JTS); every other
                        // value, including null, is kept as is.
                        if(o instanceof Geometry){
                            return ((Geometry) o).toString();
                        }else {
                            return o;
                        }
                    })
                    .collect(Collectors.toList());
            // The row number is inserted at position 0, the slot that getFields labels FID,
            // followed by the attributes in descriptor order.
            objs.add(0,offset+i);
            element = objs.toArray();
            datas.add(element);
        }
        return datas;
    }

}
