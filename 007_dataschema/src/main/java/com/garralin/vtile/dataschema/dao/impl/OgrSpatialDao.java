/*
 * Exposes the layers of one GDAL/OGR data source as spatial tables, adapting the relational DAO
 * contract to layers, fields and features. The constructor takes the OGR data source from the
 * connection's read shell, and every method then looks layers up by name or index on that shared
 * data source. Geometry details come from getGeometryInfo: its type-code helpers accept only
 * two-dimensional types, and the spatial reference is resolved first from its authority code and
 * then by matching its name. Paging, SQL listing, indexes and update nodes are either unsupported
 * or return fixed values.
 */
package com.garralin.vtile.dataschema.dao.impl;

import com.garralin.vtile.dataschema.bean.GeometryColumn;
import com.garralin.vtile.dataschema.bean.GeometryInfo;
import com.garralin.vtile.dataschema.bean.GeometryType;
import com.garralin.vtile.dataschema.bean.Index;
import com.garralin.vtile.dataschema.bean.PageResult;
import com.garralin.vtile.dataschema.bean.SpatialDataSet;
import com.garralin.vtile.dataschema.bean.TableColumn;
import com.garralin.vtile.dataschema.bean.UpdateNodeBean;
import com.garralin.vtile.dataschema.connection.OgrConnectionImpl;
import com.garralin.vtile.dataschema.dao.RelationSpatialDao;
import com.garralin.vtile.dataschema.datasource.DataSource;
import com.garralin.vtile.dataschema.exception.BusinessException;
import com.garralin.vtile.datasource.ogr.shell.read.IOgrReadShell;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.osr.SpatialReference;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OgrSpatialDao extends RelationSpatialDao {
    /**
     * Reports the DAO as the ogr kind through getType.
     */
    protected DataSource.DataSourceType type = DataSource.DataSourceType.ogr;
    Logger logger = LoggerFactory.getLogger(OgrSpatialDao.class);
    /**
     * Shared by all instances; used only to turn a layer extent into a rectangle polygon in
     * getExtent.
     */
    static GeometryFactory factory = new GeometryFactory();
    IOgrReadShell gdalShell;
    /**
     * Set once in the constructor and used by every lookup, so all calls read through the same OGR
     * data source and its per-layer reading state.
     */
    org.gdal.ogr.DataSource ogrGdbDataSource;

    public OgrSpatialDao(Connection conn) {
        super(conn);
        // Only an OgrConnectionImpl can supply the read shell, so any other connection is rejected
        // before the data source is taken from it.
        if (!(conn instanceof OgrConnectionImpl)) {
            throw new BusinessException("数据库连接类型不正确");
        }
        OgrConnectionImpl fgdbConn = (OgrConnectionImpl) conn;
        gdalShell = fgdbConn.getReadShell();
        ogrGdbDataSource = gdalShell.getDataSource();
    }

    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {
        return null;
    }

    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        //获取图层原有的几何字段（该字段可能为空），为空时使用虚拟几何字段名

        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        String shapeField = layer.GetGeometryColumn();
        if (StringUtils.isEmpty(shapeField)) {
            // Layers with no named geometry column get this placeholder, the same one
            // getSpatialColumns uses, so both report the same geometry field name.
            shapeField = "_ogr_geometry_";
        }

        //geomerty类型
        int geomTypeCode = layer.GetGeomType();
        // Codes 0 to 6 give dimension 2 and pass; codes 3000 to 3006 give 3 and are rejected here,
        // and any other code throws inside the helper. Code 0 passes this check but has no
        // GeometryType mapping, so the next line throws for it.
        if (!ogrwkbGeometryType2Dimension(geomTypeCode).equals(2)) {
            throw new RuntimeException("当前数据不支持注册(Geometry含有Z值或M值)");
        }
        GeometryType geometryType = ogrwkbGeometryType2GeometryType(geomTypeCode);

        //空间参考
        SpatialReference spatialReference = layer.GetSpatialRef();

        String sridStr = "";
        if (spatialReference != null) {
            // Reads the authority code of the root spatial reference node; with no spatial
            // reference the string stays empty and the name fallback below receives null and
            // returns 0.
            sridStr = spatialReference.GetAttrValue("AUTHORITY", 1);
        }
        int srid = 0;
        if (StringUtils.isNotEmpty(sridStr)) {
            // A non-numeric authority code makes parseInt throw here, whereas getSrid checks
            // isNumeric and falls back to name matching instead.
            srid = Integer.parseInt(sridStr);
        } else {
            //尝试解析一次空间参考
            int sid = tryParseSrid(spatialReference);
            if (sid > 0) {
                srid = sid;
            }
        }

        GeometryInfo info = new GeometryInfo();
        info.setGeometryFieldName(shapeField);
        info.setSrid(srid);
        info.setType(geometryType);
        return info;
    }


    /**
     * 简单实现，尝试确定坐标系
     */
    private int tryParseSrid(SpatialReference spatialReference) {
        if (null == spatialReference) {
            return 0;
        }
        String name = spatialReference.GetName();

        if (StringUtils.isBlank(name)) {
            return 0;
        }

        //将空间参考的名称统一大写
        String srfName = name.toUpperCase();

        int srid = 0;
        // Matching is on the whole uppercased name, so "gcs_wgs_1984" becomes "GCS_WGS_1984" and
        // yields 4326, while "WGS_1984" matches no case and leaves 0. The returned values are the
        // EPSG codes for CGCS 2000, WGS 84, Xian 1980 and Beijing 1954.
        switch (srfName) {
            case "CGCS 2000":
            case "CGCS_2000":
            case "GCS_CGCS_2000":
            case "GCS_CHINA_GEODETIC_COORDINATE_SYSTEM_2000":
            case "CHINA GEODETIC COORDINATE SYSTEM 2000":
                srid = 4490;
                break;
            case "WGS 84":
            case "GCS_WGS_1984": //WGS 84
                srid = 4326;
                break;
            case "GCS_XIAN_1980":
            case "XIAN 1980": //Xian 1980
                srid = 4610;
                break;
            case "GCS_BEIJING_1954":
            case "BEIJING 1954" : //Beijing 1954
                srid = 4214;
                break;
            default:
                break;
        }

        return srid;
    }
    /**
     * Maps an OGR geometry type code to a coordinate dimension, throwing for any code outside the
     * two listed ranges.
     */
    static Integer ogrwkbGeometryType2Dimension(int OGRwkbGeometryType) {
        switch (OGRwkbGeometryType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 2;
            case 3000:
            case 3001:
            case 3002:
            case 3003:
            case 3004:
            case 3005:
            case 3006:
                return 3;
        }
        throw new RuntimeException("找不到OGRwkbGeometryType:" + OGRwkbGeometryType + "与GEO_TYPE的映射关系");
    }

    /**
     * Maps codes 1 to 6 and 3001 to 3006 to the same six GeometryType values in the same order;
     * every other code, including 0 and 3000, throws.
     */
    static GeometryType ogrwkbGeometryType2GeometryType(int OGRwkbGeometryType) {
        switch (OGRwkbGeometryType) {
            case 1:
                return GeometryType.POINT;
            case 2:
                return GeometryType.LINESTRING;
            case 3:
                return GeometryType.POLYGON;
            case 4:
                return GeometryType.MULTIPOINT;
            case 5:
                return GeometryType.MULTILINESTRING;
            case 6:
                return GeometryType.MULTIPOLYGON;

            case 3001:
                return GeometryType.POINT;
            case 3002:
                return GeometryType.LINESTRING;
            case 3003:
                return GeometryType.POLYGON;
            case 3004:
                return GeometryType.MULTIPOINT;
            case 3005:
                return GeometryType.MULTILINESTRING;
            case 3006:
                return GeometryType.MULTIPOLYGON;

        }
        throw new RuntimeException("找不到OGRwkbGeometryType:" + OGRwkbGeometryType + "与GeometryType的映射关系");
    }

    @Override
    public Integer getSrid(String tableName) throws SQLException {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        SpatialReference spatialReference = layer.GetSpatialRef();
        // Returns the authority code when it is numeric, otherwise the name-based guess, which is
        // 0 when nothing matches.
        String sridStr = spatialReference == null ? null : spatialReference.GetAttrValue("AUTHORITY", 1);
        if (StringUtils.isNumeric(sridStr)) {
            return Integer.valueOf(sridStr);
        }
        return tryParseSrid(spatialReference);
    }

    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        // OGR gives the extent as minX, maxX, minY, maxY, which matches the x1, x2, y1, y2 order
        // of the JTS Envelope constructor.
        double[] bbox = layer.GetExtent();
        Envelope envelope = new Envelope(bbox[0], bbox[1], bbox[2], bbox[3]);
        Geometry geometry = factory.toGeometry(envelope);
        return geometry.toText();
    }

    @Override
    public Double[] getBBox(String tableName, String field) throws SQLException {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        double[] bbox = layer.GetExtent();
        // Reorders the OGR extent into minX, minY, maxX, maxY; for example an extent of 100, 110,
        // 20, 30 comes back as 100, 20, 110, 30.
        return new Double[] { bbox[0], bbox[2], bbox[1], bbox[3]};
    }

    @Override
    public Boolean exists(String tableName) throws SQLException {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        // Relies on OGR returning null for an unknown layer name rather than throwing.
        return layer != null;
    }


    @Override
    public String getPk(String tableName) throws SQLException {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        // Returns the layer's FID column name, which can be empty for formats without a named FID
        // column.
        return layer.GetFIDColumn();
    }

    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        List<TableColumn> tableColumns = new ArrayList<>();
        // Lists only attribute fields from the layer definition; the FID and geometry columns are
        // not included.
        for (int i = 0; i < layer.GetLayerDefn().GetFieldCount(); i++) {
            FieldDefn fieldDefn = layer.GetLayerDefn().GetFieldDefn(i);
            TableColumn tableColumn = new TableColumn();
            tableColumn.setName(fieldDefn.GetName());
            tableColumn.setType(fieldDefn.GetFieldTypeName(fieldDefn.GetFieldType()));
            tableColumns.add(tableColumn);
        }
        return tableColumns;
    }

    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        // OGR fields carry no comments, so this returns the same list as getFields.
        return getFields(tableName);
    }

    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        List<String> tableColumns = new ArrayList<>();
        for (int i = 0; i < layer.GetLayerDefn().GetFieldCount(); i++) {
            FieldDefn fieldDefn = layer.GetLayerDefn().GetFieldDefn(i);
            tableColumns.add(fieldDefn.GetName());
        }
        return tableColumns;
    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields) throws SQLException {
        // Row listing is not available for OGR layers; both list overloads throw.
        throw new UnsupportedOperationException();

    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields, String sortField, String sortType) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        // A null or empty keyword becomes the empty string, which every layer name contains, so
        // all layers match.
        if(StringUtils.isEmpty(keyWord)){
            keyWord = "";
        }

        List<SpatialDataSet> results = new ArrayList<>();

        int count = ogrGdbDataSource.GetLayerCount();

        // pageIndex is zero-based. With pageIndex 2 and rows 10 the page holds matching layers 20
        // to 29, counted in layer order.
        int start = pageIndex * rows;
        int end = (pageIndex + 1) * rows;
        int matched = 0;

        // The scan stops once end matches have been counted, so later layers are not visited.
        for(int i = 0;i < count && matched < end;i++){
            Layer layer = ogrGdbDataSource.GetLayer(i);
            if(layer != null && StringUtils.indexOfIgnoreCase(layer.GetName(),keyWord) >= 0){
                // Matches before start are counted and skipped. Layers that fail getGeometryInfo
                // still take a slot in matched, so a page can hold fewer than rows entries.
                if (matched++ < start) {
                    continue;
                }
                SpatialDataSet element = new SpatialDataSet();
                String name = layer.GetName();
                try {
                    // Looks the layer up again by name; geometry type or dimension errors are
                    // caught below so one unsupported layer does not fail the whole page.
                    GeometryInfo geometryInfo = getGeometryInfo(name, layer.GetGeometryColumn());
                    element.setName(name);

                    GeometryColumn geomeryColumn =
                            new GeometryColumn(geometryInfo.getGeometryFieldName(), geometryInfo.getSrid(), geometryInfo.getType().toString());
                    element.setGeomeryColumnList(Collections.singletonList(geomeryColumn));
                    results.add(element);
                } catch (Exception ex) {
                    logger.warn("图层" + name + "不符合要求：" + ex.getMessage());
                }
            }
        }
        // With a keyword the total is recounted as all name matches, including layers that failed
        // geometry checks; without one it stays the full layer count.
        if (StringUtils.isNotEmpty(keyWord)){
            int newCount=0;
            for(int i = 0;i < count;i++){
                Layer layer = ogrGdbDataSource.GetLayer(i);
                if (StringUtils.indexOfIgnoreCase(layer.GetName(),keyWord) >= 0){
                    newCount++;
                }
            }
            count=newCount;
        }
        return new PageResult<SpatialDataSet>(Long.valueOf(count), results);
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        // The elements of this page are changed in place and the same PageResult is returned.
        PageResult<SpatialDataSet> tablePages = getSpatialTable(pageIndex, rows, keyWord);
        List<SpatialDataSet> tables = tablePages.getData();
        List<String> tableNames = new ArrayList<String>();
        for(SpatialDataSet item : tables)
            tableNames.add(item.getName());
        // Columns are built only for the layer names on the current page.
        Map<String, List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
        List<TableColumn> columns = new ArrayList<>();
        if (tables != null && tables.isEmpty() == false) {
            for (int i = 0; i < tables.size(); i++) {
                SpatialDataSet element = tables.get(i);
                // Copies the SRID of the first geometry column, the only one getSpatialTable adds,
                // onto the data set.
                element.getGeomeryColumnList().stream().findFirst().ifPresent(geomeryColumn -> {
                    element.setSrid(geomeryColumn.getSrid());
                });
                //字段列表
                columns = tablesColumns.get(element.getName());
                element.setColumnList(columns == null ? new ArrayList<>() : columns);
                //是否是视图
                element.setIsView(false);
            }
        }
        return tablePages;
    }

    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        // Every layer is accepted as spatial without checking.
        return true;
    }

    public void checkSpatialIndex(String tableName, String geometryField) throws SQLException {
    }

    private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
        Map<String, List<TableColumn>> tablesColumns = new HashMap<>();

        for (String tableName : tableNames) {
            Layer layer = ogrGdbDataSource.GetLayer(tableName);
            // Column lists end with two synthetic entries after the attribute fields: the FID
            // column and the geometry column.
            int fieldCount = layer.GetLayerDefn().GetFieldCount();
            List<TableColumn> columns = new ArrayList<>();
            TableColumn data = null;
            for (int i = 0; i < fieldCount; i++) {
                FieldDefn fieldDefn = layer.GetLayerDefn().GetFieldDefn(i);
                data = new TableColumn();
                String field = fieldDefn.GetName();
                data.setName(field);
                data.setType(fieldDefn.GetFieldTypeName(fieldDefn.GetFieldType()));
                // An attribute field whose name equals the FID column is flagged primary; the
                // synthetic FID entry below is still appended.
                data.setIsPrimary(field.equals(layer.GetFIDColumn()));
                columns.add(data);
            }

            data = new TableColumn();

            String fidColumn = layer.GetFIDColumn();
            if (StringUtils.isEmpty(fidColumn)) {
                // "FID" is used when the layer has no named FID column, typed integer and marked
                // primary.
                fidColumn = "FID";
            }
            data.setName(fidColumn);
            data.setType("integer");
            data.setIsPrimary(true);

            columns.add(data);

            data = new TableColumn();
            String geometryColumn = layer.GetGeometryColumn();
            if (StringUtils.isEmpty(geometryColumn)) {
                // Same placeholder as getGeometryInfo uses when the layer has no named geometry
                // column.
                geometryColumn = "_ogr_geometry_";
            }
            data.setName(geometryColumn);
            data.setType("geometry");
            data.setIsPrimary(false);
            columns.add(data);

            tablesColumns.put(tableName, columns);
        }
        return tablesColumns;
    }

    @Override
    public boolean isView(String viewName) throws SQLException{
        return false;
    }

    @Override
    public void isValidate() {
    }
    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema)throws SQLException{
        throw new UnsupportedOperationException("not support");
    }


    @Override
    public String getSequenceNameForTable(String tableName) throws SQLException {
        return null;
    }

    public List<String> getStringFieldValues(String tableName, String fieldName) {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        if (layer == null) {
            throw new RuntimeException("表名不存在：" + tableName);
        }
        // Rewinds the layer's shared read cursor so the scan starts at the first feature even if
        // an earlier scan stopped partway.
        layer.ResetReading();
        Feature feature = layer.GetNextFeature();
        List<String> fieldValues = new ArrayList<>();
        while (null != feature) {
            String fieldValue = feature.GetFieldAsString(fieldName);
            // Releases the native feature once its value has been read; the loop holds only one
            // feature at a time.
            feature.delete();
            // Keeps distinct values in first-seen order; the contains check is linear, so the cost
            // grows with the number of distinct values times the number of features.
            if (!fieldValues.contains(fieldValue)) {
                fieldValues.add(fieldValue);
            }
            feature = layer.GetNextFeature();
        }
        return fieldValues;
    }

    public List<Double> getDoubleFieldValues(String tableName, String fieldName) {
        Layer layer = ogrGdbDataSource.GetLayer(tableName);
        if (layer == null) {
            throw new RuntimeException("表名不存在：" + tableName);
        }
        // Same full scan as getStringFieldValues, with values read as doubles and deduplicated by
        // Double equality.
        layer.ResetReading();
        Feature feature = layer.GetNextFeature();
        List<Double> fieldValues = new ArrayList<>();
        while (null != feature) {
            Double fieldValue = feature.GetFieldAsDouble(fieldName);
            feature.delete();
            if (!fieldValues.contains(fieldValue)) {
                fieldValues.add(fieldValue);
            }
            feature = layer.GetNextFeature();
        }
        return fieldValues;
    }

    public long getFeatureCount(String tableName) {
        // Throws NullPointerException if the layer name does not exist, unlike the value scans,
        // which check for null.
        return ogrGdbDataSource.GetLayer(tableName).GetFeatureCount();
    }
}
