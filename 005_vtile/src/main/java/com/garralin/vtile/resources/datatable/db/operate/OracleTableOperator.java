/*
 * Reads and changes Oracle tables through JDBC metadata and SQL run by genericDao, as the Oracle
 * variant of the shared DB table operator. processTableNameAndSchema fixes the upper-case table
 * and schema fields first, and every later metadata query reads those fields rather than its own
 * arguments. getTableInfo decides isView, which getIndexInfo then uses to skip index loading.
 * Creating or dropping a spatial index also keeps its row in SDO_GEOM_METADATA_TABLE in step with
 * it.
 */
package com.garralin.vtile.resources.datatable.db.operate;

import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datatable.db.operate.column.OracleColumn;
import com.garralin.vtile.resources.datatable.operate.ATableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.datatable.operate.IIndex;
import com.garralin.vtile.resources.datatable.operate.Index;
import com.garralin.vtile.resources.sql.jdbc.IJDBCTransformer;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

@ATableOperator(name = "oracle", type = Constants.DATA_SOURCE_TYPE.oracle)
public class OracleTableOperator extends AbstractDBTableOperator implements IDBTableOperator {

    @Override
    protected void processTableNameAndSchema(String tableName, String schema, Boolean isCaseSensitive) {
        // A qualified name overrides the schema argument: "scott.emp" gives schema "scott" and
        // table "emp", later stored as SCOTT and EMP.
        if(tableName.contains(".")){
            String[] arr = tableName.split("\\.");
            tableName=arr[1];
            schema=arr[0];
        }
        DbDataSource dbDataSource = (DbDataSource) dataSource;
        if (schema == null) {
            // With no schema given, the connecting user's schema is used, so schema is never null
            // before it is upper-cased.
            schema = dbDataSource.getUser();
        }
        //default only support uppercase
        this.tableName = tableName.toUpperCase();
        this.schema = schema.toUpperCase();
        if (isCaseSensitive) {
            tableName = tableName.toLowerCase();
            schema = schema.toLowerCase();
        }
    }

    @Override
    protected String getRemarks(ResultSet columns) throws SQLException {
        return columns.getString("REMARKS");
    }

    @Override
    protected ResultSet getColumns(DatabaseMetaData dbmd, String tableName, String schema) throws SQLException {
        // The parameters are ignored in favour of the normalized fields; quotes are stripped so a
        // quoted "EMP" still matches the dictionary name EMP.
        ResultSet columns=dbmd.getColumns(null,  this.schema, this.tableName.replace("\"",""), null);
        return columns;
    }

    @Override
    protected IColumn createColumn(String columnName, Integer columnSize, Integer digits, String columnTypeName, Boolean nullable, String defaultValue, String colRemarks) {
         OracleColumn column= new OracleColumn(columnName,columnSize,digits,columnTypeName,nullable,defaultValue,colRemarks,dialect);
        return column;
    }

    @Override
    public CompletableFuture<Object> dropIndex(String indexName) {
        // The cached index map is tried first; on a miss, indexes are reloaded from live metadata
        // in case the cache is stale.
        IIndex index=indexMap.get(indexName);
        if(index==null){
            try {
                DatabaseMetaData dbmd = dbconn.getMetaData();
                index= getIndexInfo(dbmd).get(indexName);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        if(index==null){
            // An unknown index name returns null rather than a future, so callers must check for
            // null before chaining.
            return null;
        }
        // A spatial index also has a row in SDO_GEOM_METADATA_TABLE keyed by owner, table and column;
        // that row is deleted before the index itself is dropped.
        if(index.getSpatial()){
            String sql="delete from SDO_GEOM_METADATA_TABLE where SDO_OWNER = ? and SDO_TABLE_NAME = ? and SDO_COLUMN_NAME = ?";
            genericDao.doExecuteSql(sql,new Object[]{this.schema,this.tableName,index.getColname()},null);
        }
        return super.dropIndex(indexName);
    }

    @Override
    protected CompletableFuture<Object> createSpatialIndex(String colname) {
        // The unit is found from the column's SRID and selects the coordinate bounds written
        // below.
        Integer srid=getSRID(colname);
        com.garralin.vtile.spatial.Constants.SPATIAL_UNIT unit=com.garralin.vtile.spatial.Constants.getSpatialUnitBySRID(srid);
        // register the geometry column in the spatial metadata before the index is built
        StringBuffer inster = new StringBuffer();
        inster.append("INSERT INTO SDO_GEOM_METADATA_TABLE");
        inster.append("(SDO_OWNER,SDO_TABLE_NAME,SDO_COLUMN_NAME,SDO_DIMINFO,SDO_SRID)");
        inster.append(" VALUES  (?,?,?,");
        // Degree units get longitude and latitude bounds with a 0.005 tolerance; any other unit
        // gets the wider bounds with a 0.5 tolerance.
        if(unit== com.garralin.vtile.spatial.Constants.SPATIAL_UNIT.degree){
            inster.append("MDSYS.SDO_DIM_ARRAY (").append("MDSYS.SDO_DIM_ELEMENT('X', -180.0, 180.0, 0.005),")
                    .append("MDSYS.SDO_DIM_ELEMENT('Y', -90.0,90.0, 0.005))");
        }else{
            inster.append("MDSYS.SDO_DIM_ARRAY (").append("MDSYS.SDO_DIM_ELEMENT('X', -20037508, 20037508, 0.5),")
                    .append("MDSYS.SDO_DIM_ELEMENT('Y', -20037508,20037508, 0.5))");
        }
        inster.append(",?");
        inster.append(")");
        // The four placeholders bind in order owner, table, column, SRID; this insert runs on the
        // caller's thread and completes before the async index build starts.
        genericDao.doExecuteSql(inster.toString(),new Object[]{schema,tableName,colname,srid},null);

        // Only the CREATE INDEX and the cache update run asynchronously, so the returned future
        // finishes after the index exists and has been recorded.
        CompletableFuture<Object> promise =CompletableFuture.supplyAsync(() -> {
            logger.info(mark()+"_"+colname+"创建空间索引");
            String indexName=createSpatialIndexName(colname);
            String sql="CREATE INDEX "+indexName+" ON "+schema+"."+tableName+"("+colname+") INDEXTYPE IS MDSYS.SPATIAL_INDEX";
            logger.info("execute sql"+sql);
            genericDao.doExecuteSql(sql,null,null);
            Index index=new Index();
            index.setName(indexName);
            index.setUnique(false);
            index.isSpatial(true);
            index.setColname(colname);
            // The new index is recorded without a reload, marked spatial, so a later dropIndex
            // also deletes its metadata row.
            addToIndexMap(colname,index);
            return null;
        });
        return promise;
    }

    /**
     * Returns the SRID from the first metadata row plus the GEOMETRY type, or null when the column
     * has no registered spatial metadata.
     */
    protected Object[] getSpatialInfo(String colunmName) throws SQLException {
        String sql="SELECT SRID FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
        List<Map<String, Object>> i = genericDao.queryBySql(sql, new Object[]{tableName, colunmName}, null, null, null, null, null, IJDBCTransformer.MAP);
        if(i.isEmpty()){
            return null;
        }
        Map<String, Object> data = i.get(0);
        Object srid=data.get("SRID");
        return new Object[]{srid, com.garralin.vtile.spatial.Constants.GEO_TYPE.GEOMETRY};
    }

    @Override
    protected String getCataLog() throws SQLException {
        // Oracle is addressed by schema alone, so no catalog is returned and metadata calls get
        // null for it.
        return null;
    }

    @Override
    protected void getTableInfo(DatabaseMetaData dbmd, String tableName) throws SQLException {
        // Both tables and views are requested, so a view is found here instead of causing the
        // not-exist error.
        try (ResultSet resultSet = dbmd.getTables(null, schema, this.tableName, new String[] { "TABLE","VIEW" })) {
            boolean isNull = true;
            while (resultSet.next()) {
                isNull = false;
                String type = resultSet.getString("TABLE_TYPE");
                tableRemarks = resultSet.getString("REMARKS");
                // Any row whose type is not TABLE marks the object as a view.
                if(!"TABLE".equalsIgnoreCase(type)){
                    isView=true;
                }
            }
            // No matching row means the object is missing, and loading stops with an exception
            // naming schema.table.
            if (isNull) {
                throw new RuntimeException("表/视图"+schema+"."+tableName+"不存在");
            }
        }
    }

    @Override
    protected LinkedHashMap<String, IIndex> getIndexInfo(DatabaseMetaData dbmd) throws SQLException {
        LinkedHashMap<String, IIndex> map=new LinkedHashMap<>();
        // Views have no indexes here, so an empty map is returned for them.
        if(!isView){
            // unique=false asks for all indexes, not only unique ones, and approximate=true allows
            // cached statistics instead of exact ones.
            ResultSet indexes = dbmd.getIndexInfo(cataLog, schema, tableName, false, true);
            while (indexes.next()) {
                String indname=indexes.getString("INDEX_NAME");
                String asc=indexes.getString("ASC_OR_DESC");
                boolean nonunique=indexes.getBoolean("NON_UNIQUE");
                String colname=indexes.getString("COLUMN_NAME");
                Index index=map.containsKey(indname)?(Index)map.get(indname):new Index();
                index.setAsc(asc);
                index.setName(indname);
                index.setUnique(!nonunique);
                index.addColname(colname);
                IColumn column=columnMap.get(colname);
                // The spatial flag comes from columnMap, so columns must be loaded before this
                // runs or spatial indexes stay unmarked.
                if(column!=null&&column.isSpatial()){
                    index.setSpatial(true);
                }
                // Each result row is one index column. A multi-column index yields one row per
                // column, and rows sharing a name add their column to the same Index.
                map.put(indname,index);
            }
            indexes.close();
        }
        return map;
    }
}
