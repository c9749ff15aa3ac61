/*
 * Operates on HBase tables and is registered for the hbase data source type. init stores the table
 * and source, takes the source's HbaseConnection, and loads the table's SimpleFeatureType through
 * the toolkit in the "gw-vector" format. It then builds the columns and indexes from that type.
 * Every method that reads simpleFeatureType needs init to have run first. Primary-key calls only
 * log and return a future completing with null, while index calls throw
 * UnsupportedOperationException.
 */
package com.garralin.vtile.resources.datatable.hbase.operate;

import com.garralin.atlas.gis.toolkit.meta.api.AtlasGisToolkitApi;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datasource.hbase.connection.HbaseConnection;
import com.garralin.vtile.resources.datatable.AbstractTable;
import com.garralin.vtile.resources.datatable.hbase.HbaseTable;
import com.garralin.vtile.resources.datatable.operate.ATableOperator;
import com.garralin.vtile.resources.datatable.operate.AbstractTableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.datatable.operate.ITableOperator;
import com.garralin.vtile.resources.datatable.operate.Index;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * 操作类
 */
@ATableOperator(name = "hbase", type = Constants.DATA_SOURCE_TYPE.hbase)
public class HbaseTableOperator extends AbstractTableOperator implements ITableOperator {

    public static final String HBASE_DATA_FORMAT = "gw-vector";

    private HbaseConnection hbaseConnection;

    private SimpleFeatureType simpleFeatureType;

    @Override
    public String mark() {
        return tableName + "@" + dataSource.mark();
    }

    protected CompletableFuture<Object> getEmptyPromise(){
        // supplyAsync runs on the common ForkJoinPool and completes with null, giving callers
        // something to chain on.
        return CompletableFuture.supplyAsync(() -> null);
    }

    @Override
    public CompletableFuture<Object> createPK(String colname) {
        // Logs instead of failing, so callers that chain on the future carry on.
        logger.info(dataSource.getDataSourceType().name() + " 不支持创建主键");
        return getEmptyPromise();
    }

    @Override
    protected CompletableFuture<Object> _createIndex(Boolean unique, String... colnames) {
        // Unlike the primary-key methods, index operations fail immediately with an exception.
        throw new UnsupportedOperationException(dataSource.getDataSourceType().name() + "不支持创建索引");
    }

    @Override
    public CompletableFuture<Object> dropIndex(String indexName) {
        throw new UnsupportedOperationException(dataSource.getDataSourceType().name() + "不支持删除索引");
    }

    @Override
    protected CompletableFuture<Object> createSpatialIndex(String colname) {
        throw new UnsupportedOperationException(dataSource.getDataSourceType().name() + "不支持创建空间索引");
    }

    @Override
    public CompletableFuture<Object> dropPK() {
        logger.info(dataSource.getDataSourceType().name() + " 不支持删除主键");
        return getEmptyPromise();
    }

    @Override
    protected Object[] getSpatialInfo(String colunmName) {
        // Null spatial info; the SRID and geometry type come from the feature type in buildColumns
        // instead.
        return null;
    }

    @Override
    protected GeoBuffer getGeoBufferInfoByData(String colunmName) throws Exception {
       return null;
    }

    @Override
    public void init(String tableName, IDataSource dataSource, Map<String, ?> config) throws Exception {
        this.tableName = tableName;
        this.dataSource = dataSource;
        // The cast requires the source's connection() to return an HbaseConnection, as
        // HbaseDatasource does; any other source throws ClassCastException.
        this.hbaseConnection = (HbaseConnection) dataSource.connection();
        try {
            this.simpleFeatureType = AtlasGisToolkitApi.getSimpleFeatureType(HBASE_DATA_FORMAT, hbaseConnection.getUrl(), hbaseConnection.getNamespace(), tableName);
        } catch (Exception e) {
            logger.error("HbaseSDK调用出错" + e.getMessage());
            // Rethrown after logging, so a failed schema lookup leaves columns and indexes
            // unbuilt.
            throw e;
        }
        this.buildTableInfo(this.tableName);
    }


    @Override
    protected void buildTableInfo(String tableName) {
        // The table is never treated as a view, and its remarks are set to its own name.
        isView = false;
        tableRemarks = tableName;
        buildColumns();
        buildIndexInfo();
    }


    @Override
    protected void buildColumns() {
        List<AttributeDescriptor> attributeDescriptors = this.simpleFeatureType.getAttributeDescriptors();
        for (AttributeDescriptor attributeDescriptor : attributeDescriptors) {
            // Type names are lowercased, so "Geometry" becomes "geometry" and is flagged spatial
            // in HbaseColumn.initAttType.
            IColumn column = new HbaseColumn(attributeDescriptor.getLocalName(), null, null, attributeDescriptor.getType().getName().getLocalPart().toLowerCase(), attributeDescriptor.isNillable(), null, null, null);
            columnMap.put(attributeDescriptor.getLocalName(), column);
        }
        IColumn idColumn = HbaseColumn.createIdColumn("FID");
        // If an attribute is already named FID, put replaces it but keeps that attribute's
        // original position in the LinkedHashMap.
        columnMap.put("FID", idColumn);
        String geometryColumnName = this.simpleFeatureType.getGeometryDescriptor().getName().getLocalPart();
        if (StringUtils.isEmpty(geometryColumnName)) {
            // Fallback name used when the feature type's geometry descriptor has an empty name.
            geometryColumnName = "_hbase_geometry_";
        }
        // Replaces the plain column of the same name if the attribute list already contained the
        // geometry, and puts it last, after FID, where HbaseMapDaoImpl puts it in its rows.
        IColumn geometryColumn = HbaseColumn.createSpatialColumn(geometryColumnName, getSrid(), getGeometryType());
        columnMap.remove(geometryColumnName);
        columnMap.put(geometryColumnName, geometryColumn);
    }

    private Integer getSrid(){
        // The SRID comes from the feature type's coordinate reference system.
        return AtlasGisToolkitApi.getCoordinateReferenceSystem(simpleFeatureType).getSrid();
    }

    private Integer getGeometryType(){
        // byteValue keeps the low 8 bits, and the shift drops the low two, so values 4 to 7 give
        // 1. The result must be 0, 1 or 2, or createSpatialColumn throws.
        return AtlasGisToolkitApi.getGeometryType(simpleFeatureType).byteValue() >> 2;
    }

    @Override
    protected void buildIndexInfo() {
        String geometryColumn = this.simpleFeatureType.getGeometryDescriptor().getName().getLocalPart();
        String fidColumn = "";
        if(StringUtils.isEmpty(fidColumn)){
            fidColumn = "FID";
        }
        if (StringUtils.isEmpty(geometryColumn)) {
            geometryColumn = "_hbase_geometry_";
        }
        // Unique primary-key index named "FID_idx" over the FID column.
        Index pkIndex = new Index();
        pkIndex.setAsc("asc");
        pkIndex.setName(fidColumn + "_idx");
        pkIndex.setUnique(true);
        pkIndex.setIsPK(true);
        pkIndex.addColname(fidColumn);
        indexMap.put(pkIndex.getName(), pkIndex);

        // Non-unique spatial index named after the geometry column, for example "the_geom_spx".
        Index geoIndex = new Index();
        geoIndex.setAsc("asc");
        geoIndex.setName(geometryColumn + "_spx");
        geoIndex.setUnique(false);
        geoIndex.addColname(geometryColumn);
        geoIndex.isSpatial(true);
        indexMap.put(geoIndex.getName(), geoIndex);
    }

    @Override
    protected AbstractTable _getTable() {
        return new HbaseTable();
    }

    /**
     * Counts positions in the attribute descriptor list, not in columnMap, so FID has no index and
     * an unknown name gives -1.
     */
    @Override
    public Integer getIndex(String fieldName) {
        List<AttributeDescriptor> attributeDescriptors = this.simpleFeatureType.getAttributeDescriptors();
        for (int i = 0; i < attributeDescriptors.size(); i++) {
            if (attributeDescriptors.get(i).getLocalName().equals(fieldName)) {
                return i;
            }
        }
        return -1; // 字段名称不存在时的默认值
    }
    @Override
    public LinkedHashMap<String, IColumn> getTableColumns() throws Exception {
        // Rebuilds the columns on each call instead of returning columnMap.
        return getBuildColumns();
    }
    @Override
    protected LinkedHashMap<String, IColumn> getBuildColumns() {
        // Repeats buildColumns into a fresh map, leaving columnMap untouched and querying the
        // toolkit again for the SRID and geometry type.
        LinkedHashMap<String, IColumn> buildColumnMap=new LinkedHashMap<>();

        List<AttributeDescriptor> attributeDescriptors = this.simpleFeatureType.getAttributeDescriptors();
        for (AttributeDescriptor attributeDescriptor : attributeDescriptors) {
            IColumn column = new HbaseColumn(attributeDescriptor.getLocalName(), null, null, attributeDescriptor.getType().getName().getLocalPart().toLowerCase(), attributeDescriptor.isNillable(), null, null, null);
            buildColumnMap.put(attributeDescriptor.getLocalName(), column) ;
        }
        IColumn idColumn = HbaseColumn.createIdColumn("FID");
        buildColumnMap.put("FID", idColumn) ;
        String geometryColumnName = this.simpleFeatureType.getGeometryDescriptor().getName().getLocalPart();
        if (StringUtils.isEmpty(geometryColumnName)) {
            geometryColumnName = "_hbase_geometry_";
        }
        IColumn geometryColumn = HbaseColumn.createSpatialColumn(geometryColumnName, getSrid(), getGeometryType());
        // If the geometry was already an attribute, it moves last, as in buildColumns.
        buildColumnMap.remove(geometryColumnName);
        buildColumnMap.put(geometryColumnName, geometryColumn) ;
        return buildColumnMap;
    }
}
