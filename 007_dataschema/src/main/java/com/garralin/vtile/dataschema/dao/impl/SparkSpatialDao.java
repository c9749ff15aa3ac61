/*
 * Returns fixed answers for Spark tables without querying the connection passed to the
 * constructor. Every table is reported to exist, with a SHAPE geometry column of MULTIPOLYGON type
 * in SRID 4490, a whole-world extent and SPARKID as its key. Field listing, row listing and table
 * paging throw UnsupportedOperationException, and indexes, SRID, update nodes and sequence names
 * come back as null.
 */
package com.garralin.vtile.dataschema.dao.impl;

import com.garralin.vtile.dataschema.bean.GeometryInfo;
import com.garralin.vtile.dataschema.bean.GeometryType;
import com.garralin.vtile.dataschema.bean.Index;
import com.garralin.vtile.dataschema.bean.PageResult;
import com.garralin.vtile.dataschema.bean.SpatialDataSet;
import com.garralin.vtile.dataschema.bean.TableColumn;
import com.garralin.vtile.dataschema.bean.UpdateNodeBean;
import com.garralin.vtile.dataschema.dao.RelationSpatialDao;
import com.garralin.vtile.dataschema.datasource.DataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkSpatialDao extends RelationSpatialDao {
    /**
     * getType reports this DAO as the postgres kind.
     */
    protected DataSource.DataSourceType type = DataSource.DataSourceType.postgres;

    Logger logger = LoggerFactory.getLogger(SparkSpatialDao.class);

    public SparkSpatialDao(Connection conn) {
        super(conn);
    }

    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {
        // Callers receive null, not an empty list.
        return null;
    }

    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        // Ignores both arguments, so every table gets the same SHAPE, 4490 and MULTIPOLYGON
        // description.
        GeometryInfo info = new GeometryInfo();
        info.setGeometryFieldName("SHAPE");
        info.setSrid(4490);
        info.setType(GeometryType.MULTIPOLYGON);
        return info;
    }

    @Override
    public Integer getSrid(String tableName) throws SQLException {
        // Returns null even though getGeometryInfo reports SRID 4490, so callers that read the
        // SRID from here get no value.
        return null;
    }

    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        // A fixed polygon covering longitude -180 to 180 and latitude -90 to 90, the same bounds
        // as getBBox.
        String wkt = "POLYGON((-180 90, 180 90, 180 -90, -180 -90, -180 90))";
        return wkt;
    }

    @Override
    public Double[] getBBox(String tableName, String field) throws SQLException {
        // Ordered minX, minY, maxX, maxY, the same order OgrSpatialDao.getBBox returns.
        return new Double[]{-180.0, -90.0, 180.0, 90.0};
    }

    @Override
    public Boolean exists(String tableName) throws SQLException {
        // Any table name is reported as existing.
        return true;
    }

    @Override
    public String getPk(String tableName) throws SQLException {
        // The fixed key name matches no column list here, since getFields throws.
        return "SPARKID";
    }

    @Override
    public void isValidate() {
    }

    public Map<String, String> getPkByTables(List<String> tableNames) throws SQLException {
        // All column, key and table listing below throws, so no Spark table can be paged or
        // described through this DAO.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields) throws SQLException {
        throw new UnsupportedOperationException();

    }

    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField, List<TableColumn> Fields, String sortField, String sortType) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        //TODO spark图层都符合要求吗？
        return true;
    }

    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {
        // Returns null instead of throwing, unlike OgrSpatialDao.
        return null;
    }

    @Override
    public String getSequenceNameForTable(String tableName) throws SQLException {
        return null;
    }

    public void checkSpatialIndex(String tableName, String geometryField) throws SQLException {
    }

    private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public Set<String> getViews(List<String> tableNames) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isView(String viewName) throws SQLException{
        // No table is ever treated as a view.
        return false;
    }

}
