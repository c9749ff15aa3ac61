package com.garralin.vtile.resources.datatable.db.operate;

import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datatable.db.operate.column.MySQLColumn;
import com.garralin.vtile.resources.datatable.operate.ATableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.datatable.operate.Index;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Table operator of MySQL (and MariaDB). The driver takes the database as catalog, so the schema
 * of a table is its database: the prefix of "database.table", else the connection's. The driver
 * names every geometry column GEOMETRY; the kind comes from information_schema.COLUMNS and the
 * SRID from the geometries, as MySQL keeps it on each value.
 */
@ATableOperator(name = "mysql", type = Constants.DATA_SOURCE_TYPE.mysql)
public class MySQLTableOperator extends AbstractDBTableOperator implements IDBTableOperator {

    /**
     * Backquotes are removed; unless the names are case-sensitive both are lower-cased.
     */
    @Override
    protected void processTableNameAndSchema(String tableName, String schema, Boolean isCaseSensitive) {
        String name = tableName.replace("`", "");
        int dot = name.indexOf('.');
        if (dot >= 0) {
            schema = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        if (schema == null) {
            try {
                schema = dbconn.getCatalog();
            } catch (SQLException e) {
                throw new RuntimeException(name + "获取当前数据库失败:" + e.getMessage(), e);
            }
        }
        if (!isCaseSensitive) {
            name = name.toLowerCase();
            schema = schema.toLowerCase();
        }
        this.tableName = name;
        this.schema = schema;
    }

    /**
     * The database of the table, which the driver takes as catalog.
     */
    @Override
    protected String getCataLog() throws SQLException {
        return schema;
    }

    /**
     * Fills tableRemarks and isView from the table's row (TABLE or VIEW); throws when there is
     * none. The driver allows no wasNull before a row is read, which the common check does.
     */
    @Override
    protected void getTableInfo(DatabaseMetaData dbmd, String tableName) throws SQLException {
        try (ResultSet resultSet = dbmd.getTables(cataLog, null, this.tableName, new String[]{"TABLE", "VIEW"})) {
            if (!resultSet.next()) {
                throw new RuntimeException("表/视图" + this.mark() + "不存在");
            }
            this.tableRemarks = resultSet.getString(REMARKS);
            if (!"TABLE".equalsIgnoreCase(resultSet.getString("TABLE_TYPE"))) {
                this.isView = true;
            }
        }
    }

    @Override
    protected String getRemarks(ResultSet columns) throws SQLException {
        return columns.getString(REMARKS);
    }

    @Override
    protected ResultSet getColumns(DatabaseMetaData dbmd, String tableName, String schema) throws SQLException {
        return dbmd.getColumns(cataLog, null, this.tableName, null);
    }

    @Override
    protected IColumn createColumn(String columnName, Integer columnSize, Integer digits, String columnTypeName,
            Boolean nullable, String defaultValue, String remarks) {
        return new MySQLColumn(columnName, columnSize, digits, columnTypeName, nullable, defaultValue, remarks, dialect);
    }

    @Override
    protected String dropIndexSql(String indexName) {
        return "DROP INDEX " + indexName + " ON " + dialect.processTableNameAndSchema(schema, tableName);
    }

    @Override
    protected String dropPKSql(String tableName, String pkName) {
        return "ALTER TABLE " + dialect.processTableNameAndSchema(schema, tableName) + " DROP PRIMARY KEY";
    }

    /**
     * Builds a spatial index (R-tree) on the column, which must be not null; the index enters the
     * index map once it exists.
     */
    @Override
    protected CompletableFuture<Object> createSpatialIndex(String colname) {
        if (this.isView) {
            throw new RuntimeException(this.mark() + "为视图,不支持此操作");
        }
        return CompletableFuture.supplyAsync(() -> {
            logger.info(mark() + "_" + colname + "创建空间索引");
            String indexName = createSpatialIndexName(colname);
            String sql = "CREATE SPATIAL INDEX " + indexName + " ON "
                    + dialect.processTableNameAndSchema(schema, tableName) + " (" + colname + ")";
            logger.info("execute sql" + sql);
            genericDao.doExecuteSql(sql, null, null);
            Index index = new Index();
            index.setName(indexName);
            index.setUnique(false);
            index.setSpatial(true);
            index.setColname(colname);
            addToIndexMap(indexName, index);
            return null;
        });
    }

    /**
     * {srid, GEO_TYPE}: the kind from information_schema.COLUMNS (GEOMETRY for the generic
     * column), the SRID of the first geometry of the column, null when it has none or its SRID is 0.
     * Null when information_schema does not list the column.
     */
    @Override
    protected Object[] getSpatialInfo(String colunmName) throws SQLException {
        String sql = "SELECT DATA_TYPE FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?";
        List<Map<String, Object>> rows = genericDao.queryBySql(sql, new Object[]{schema, tableName, colunmName});
        if (rows.isEmpty()) {
            return null;
        }
        com.garralin.vtile.spatial.Constants.GEO_TYPE geoType = toGeoType((String) rows.get(0).get("DATA_TYPE"));
        String sridSql = "SELECT ST_SRID(" + colunmName + ") AS srid FROM "
                + dialect.processTableNameAndSchema(schema, tableName) + " WHERE " + colunmName + " IS NOT NULL LIMIT 1";
        List<Map<String, Object>> srids = genericDao.queryBySql(sridSql, null);
        Object srid = srids.isEmpty() ? null : srids.get(0).get("srid");
        Integer sridValue = srid instanceof Number && ((Number) srid).intValue() != 0 ? ((Number) srid).intValue() : null;
        return new Object[]{sridValue, geoType};
    }

    /**
     * Maps a MySQL geometry type name (point, multipolygon, geometrycollection, MariaDB's
     * geomcollection ...) to GEO_TYPE; geometry and any other name give GEOMETRY.
     */
    static com.garralin.vtile.spatial.Constants.GEO_TYPE toGeoType(String mysqlType) {
        if (mysqlType == null) {
            return null;
        }
        String type = mysqlType.toUpperCase();
        if (type.equals("GEOMETRYCOLLECTION") || type.equals("GEOMCOLLECTION")) {
            return com.garralin.vtile.spatial.Constants.GEO_TYPE.COLLECTION;
        }
        try {
            return com.garralin.vtile.spatial.Constants.GEO_TYPE.valueOf(type);
        } catch (IllegalArgumentException e) {
            return com.garralin.vtile.spatial.Constants.GEO_TYPE.GEOMETRY;
        }
    }
}
