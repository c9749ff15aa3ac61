/*
 * Reads SparkTable data for the DAO layer by turning a QueryFilter into filter text for
 * SparkDataSource. queryArray and query both build the where part with QueryFilterToSQL in the
 * Spark dialect, cut off the spatial condition and send its wkt separately, append "limit 1" when
 * the limit is 1, and inline each bound value as a quoted, escaped literal. queryArray then calls
 * SparkDataSource.query to get rows, and query calls queryForMap to get maps. The write, count and
 * scroll methods return null or do nothing.
 */
package com.garralin.vtile.datatable.spark;

import com.garralin.vtile.datasource.spark.SparkDataSource;
import com.garralin.vtile.dialect.spark.SparkSQLDialect;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datatable.dao.DataAccessException;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.resources.datatable.dao.IScroll;
import com.garralin.vtile.resources.datatable.db.AbstractDBDAO;
import com.garralin.vtile.resources.sql.QueryFilterToSQL;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SparkPersistDaoImpl<PK> extends AbstractDBDAO<PK, Map<String, Object>> implements IMapDAO<PK> {

    /**
     * 当前操作的table
     */
    protected SparkTable dbTable;

    /**
     * The same object that was given to the superclass, kept with its Spark type so that query and
     * queryForMap can be called.
     */
    SparkDataSource dbDataSource;

    public SparkPersistDaoImpl(SparkDataSource dbDataSource, SparkTable table){
        super(dbDataSource, table, null);
        this.dbDataSource = dbDataSource;
        this.dbTable = table;
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before a quote would be doubled as well. Example: O'Brien becomes O\'Brien and a\b becomes
     * a\\b. A null value stays null and later prints as 'null'.
     */
    private static Object[] escapeLiterals(List<Object> values) {
        Object[] result = new Object[values.size()];
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            result[i] = value == null ? null
                    : value.toString().replace("\\", "\\\\").replace("'", "\\'");
        }
        return result;
    }

    @Override
    protected void checkWriteable() {
        // A table marked as a view refuses writes with a RuntimeException that names the table.
        if (dbTable.getIsView()) {
            throw new RuntimeException(dbTable.mark()+"为试图,不能执行写操作");
        }
    }

    public void remove(QueryFilter filter) {

    }

    @Override
    public List<Object[]> queryArray(QueryFilter filter, Integer fetchSize) {
        // Output names are mapped to origin column names; a name missing from the field map makes
        // get return null, and the call then throws NullPointerException. Unlike in query, an
        // empty list is not replaced by all fields.
        List<String> filedNames = filter.getOutputFieldNames();
        filedNames=filedNames.stream()
                .map(name->dbTable.getFieldsMap().get(name).getOriginFieldName()).collect(Collectors.toList());

        // Only the first "SHAPE" entry is removed, so geometry is not requested as a plain field.
        filedNames.remove("SHAPE");

        String sqlFilter = null;
        QueryFilterToSQL queryFilterToSQL = new QueryFilterToSQL(dbTable, filter, SparkSQLDialect.INSTANCE,
                dbTable.fieldsTypeMap(), dbTable.fieldDecoder(), false);

        QueryFilterToSQL.WherePartSQL wherePart = queryFilterToSQL.toWherePartSQL();

        // with a spatial condition (added first), keep only what follows its " and " (the spatial
        // condition is sent separately as wkt); without one, keep the whole where part
        sqlFilter = wherePart.getWherePart() == null ? "" : wherePart.getWherePart();
        if(filter.haveSpatialFilter && sqlFilter.indexOf(" and ")!=-1) {
            // The + 5 skips " and ". Example: "X and name = ?" becomes "name = ?".
            sqlFilter = sqlFilter.substring(sqlFilter.indexOf(" and ") + 5);
        }else if(filter.haveSpatialFilter){
            sqlFilter ="";
        }

        // Only a limit of exactly 1 is sent, and the resulting "limit 1" text also keeps
        // SparkDataSource.query from storing these rows for the thread.
        if(filter.getLimit()!=null&&filter.getLimit()==1) {
            sqlFilter += " limit " + filter.getLimit();
        }

        List<Object> paras = wherePart.getValues();

        String wkt = null;

        // the first two values belong to the spatial condition, the first one is the wkt
        if(filter.haveSpatialFilter){
            wkt = paras.get(0).toString();
            // subList gives a view over the where part's values that skips the two spatial values,
            // so the rest line up with the remaining placeholders.
            paras = paras.subList(2,paras.size());
        }

        Object[] parasArr = escapeLiterals(paras);

        // Each ? becomes '%s', so String.format fills in the escaped values in order, each in
        // single quotes. Double quotes are stripped before formatting, so any inside values
        // survive. Example: name = ? with O'Brien gives name = 'O\'Brien'. Any % already in the
        // text is read by String.format as a format specifier.
        sqlFilter= sqlFilter.replace("?", "'%s'");
        sqlFilter= sqlFilter.replace("\"", "");

        sqlFilter = String.format(sqlFilter,parasArr);

        Integer srid = filter.getSRID();

        List<Object[]> list = null;
        try {
            list = dbDataSource.query(dbTable, sqlFilter,srid, wkt, filedNames,dbTable.getIdField());
        } catch (Exception e) {
            // Checked failures from the request are wrapped in RuntimeException because the method
            // declares none.
            throw new RuntimeException(e);
        }

        return list;
    }

    @Override
    public IScroll<Map<String, Object>> scroll(QueryFilter queryFilter, Integer fetchSize) throws DataAccessException {
        return null;
    }

    @Override
    public IScroll<Map<String, Object>> scroll(QueryFilter queryFilter) throws DataAccessException {
        return null;
    }

    @Override
    public IScroll<Object[]> scrollArray(QueryFilter queryFilter, Integer fetchSize) throws DataAccessException {
        return null;
    }

    @Override
    public IScroll<Object> scrollId(QueryFilter filter, Integer fetchSize) throws DataAccessException {
        return null;
    }

    @Override
    public void insertManyDataMap(List<Map<String, ?>> list, Integer batchSize) throws DataAccessException {

    }


    @Override
    public List<Map<String, Object>> query(QueryFilter filter, Integer fetchSize) {

        List<String> filedNames = filter.getOutputFieldNames();

        // When no output fields are requested, every table field is asked for.
        if(filedNames.isEmpty()){
            filedNames = Arrays.asList(dbTable.getFields());
        }

        // The lowercase "shape" check happens before the names become origin names; if it is
        // present, the "SHAPE" column is taken out of the request list.
        boolean containsShape = filedNames.contains("shape");

        filedNames=filedNames.stream()
                .map(name->dbTable.getFieldsMap().get(name).getOriginFieldName()).collect(Collectors.toList());


        if(containsShape) {
            filedNames.remove("SHAPE");
        }

        String sqlFilter = null;
        QueryFilterToSQL queryFilterToSQL = new QueryFilterToSQL(dbTable, filter, SparkSQLDialect.INSTANCE,
                dbTable.fieldsTypeMap(), dbTable.fieldDecoder(), false);

        QueryFilterToSQL.WherePartSQL wherePart = queryFilterToSQL.toWherePartSQL();

        sqlFilter = wherePart.getWherePart() == null ? "" : wherePart.getWherePart();

        // The spatial cut, the limit and the literal filling repeat the steps in queryArray.
        if(filter.haveSpatialFilter && sqlFilter.indexOf(" and ")!=-1) {
            sqlFilter = sqlFilter.substring(sqlFilter.indexOf(" and ") + 5);
        }else if(filter.haveSpatialFilter){
            sqlFilter ="";
        }

        if(filter.getLimit()!=null&&filter.getLimit()==1) {
            sqlFilter += " limit " + filter.getLimit();
        }

        List<Object> paras = wherePart.getValues();

        String wkt = null;

        if(filter.haveSpatialFilter){
             wkt = paras.get(0).toString();
             paras = paras.subList(2,paras.size());
        }

        Object[] parasArr = escapeLiterals(paras);

        sqlFilter= sqlFilter.replace("?", "'%s'");
        sqlFilter= sqlFilter.replace("\"", "");

        sqlFilter = String.format(sqlFilter,parasArr);

        Integer srid = filter.getSRID();

        List<Map<String, Object>> list = null;
        try {
            list = dbDataSource.queryForMap(dbTable, sqlFilter,srid, wkt, filedNames);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Example: requesting [name] returns maps without "shape"; requesting [name, shape] sends
        // only the origin name of name and keeps "shape" in each map as the response gives it.
        if(!containsShape){
            list.stream().forEach(item->{
                item.remove("shape");
            });
        }

        return list;
    }

    @Override
    public Long count(QueryFilter queryFilter) throws DataAccessException {
        // count and query(QueryFilter) return null, as do the insert, saveOrUpdate and update
        // methods below; removeAll and updateMany do nothing.
        return null;
    }

    @Override
    public List<Map<String, Object>> query(QueryFilter queryFilter) throws DataAccessException {
        return null;
    }

    @Override
    public PK insert(Map<String, Object> stringMap) throws DataAccessException {
        return null;
    }

    @Override
    public PK saveOrUpdate(Map<String, Object> stringMap) throws DataAccessException {
        return null;
    }

    @Override
    public List<PK> update(Map<String, Object> stringMap) throws DataAccessException {
        return null;
    }

    @Override
    public void removeAll() throws DataAccessException {

    }

    @Override
    public List<PK> insertMany(List<Map<String, Object>> list) throws DataAccessException {
        return null;
    }

    @Override
    public List<PK> insertMany(List<Map<String, Object>> list, Integer batchSize) throws DataAccessException {
        return null;
    }

    @Override
    public void updateMany(Map<String, Object> m, QueryFilter queryFilter) throws DataAccessException {

    }

    @Override
    public List<PK> insertMany(List<Object[]> list, String[] fields, Integer batchSize) throws DataAccessException {
        return null;
    }


}
