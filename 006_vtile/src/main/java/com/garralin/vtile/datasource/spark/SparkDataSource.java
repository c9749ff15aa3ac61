/*
 * Serves table reads from a remote service over HTTP: query and queryForMap each post a JSON body
 * of table name, range wkt, srid, filter text, field list and cell size to url + "/query", and the
 * Spark response handlers turn the reply into rows or maps. query also keeps its last non-empty
 * result per thread and hands it once to the next query call on the same table. Table access goes
 * through ITableOperator.getTableOperator, while connection() checks url as a local directory.
 * Many other interface methods do nothing, return null or throw UnsupportedOperationException.
 */
package com.garralin.vtile.datasource.spark;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.ADataSource;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datatable.AbstractTable;
import com.garralin.vtile.resources.datatable.FieldEncoder;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.operate.ITableOperator;
import com.garralin.vtile.resources.datatable.operate.TableSchemaBean;
import com.garralin.vtile.commons.util.HttpUtils;
import com.garralin.vtile.utils.spark.SparkMapResponseHandler;
import com.garralin.vtile.utils.spark.SparkResponseHandler;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

@ADataSource(name = "spark", types = { "spark" })
public class SparkDataSource implements IDataSource {

    // Base address of the service: query and queryForMap append "/query", mark() returns it, and
    // connection() checks it as a filesystem path.
    protected String url;
    protected String id;
    protected String version;

    // Result of the last query on this thread, handed out once to the next query call on the same table
    ThreadLocal<List<Object[]>> threadLocal = new ThreadLocal<List<Object[]>>();

    // Table of the query whose result is held in threadLocal
    private final ThreadLocal<String> threadLocalKey = new ThreadLocal<String>();


    // Leaves version null; only setVersion sets it.
    public SparkDataSource(String url, String id) {

        this.url = url;
        this.id = id;
    }

    @Override
    public String toJson() {
        // fastjson builds the JSON from the getter methods; createByJson reads such text back into
        // a new instance.
        return JSON.toJSON(this).toString();
    }

    @Override
    public String mark() {
        return url;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return Constants.DATA_SOURCE_TYPE.spark;
    }


    @Override
    public IDataSource createByJson(String json) {
        return JSON.parseObject(json, SparkDataSource.class);
    }


    // Sends one query and returns its rows. If a result stored for this thread came from the same
    // table, it is returned instead and no request is made. srid and idField must not be null.
    public List<Object[]> query(ITable table, String sqlFilter, Integer srid, String wkt, List<String> fieldNames,String idField) throws Exception {
        // The stored result is removed on every call, whichever table is asked for. Example: a
        // call on table A stores its rows; a following call on B drops them and sends a request; a
        // later call on A then sends a request as well.
        String key = table.getTablename();
        if(threadLocal.get()!=null) {
            List<Object[]> result=threadLocal.get();
            boolean same=key.equals(threadLocalKey.get());
            threadLocal.remove();
            threadLocalKey.remove();
            if(same) {
                return result;
            }
        }
        String tableName = table.getTablename();
        WKTReader reader=new WKTReader();
        // The width of the wkt geometry's envelope sets the cell size; wkt that cannot be parsed
        // makes read throw before any request is sent.
        Geometry geometry=reader.read(wkt);
        Envelope envelope=geometry.getEnvelopeInternal();
        // cell size for a 256 pixel wide tile
        Double res=(envelope.getMaxX()-envelope.getMinX())/256;

        // Below this threshold no cell size is used: res becomes null and res+"" sends the text
        // "null". Example: width 0.1 gives 0.000390625, which is dropped; width 1.0 gives
        // 0.00390625, which is sent as "0.00390625".
        if(res<0.0006866455078125){
            res=null;
        }

        List<Object[]> result = new ArrayList<>();

        // Names and values are paired by index, so both arrays must keep the same order and
        // length.
        String[] paras={"baselayer","range","srid","queryTerms","savefields","cellSize"};
        // fieldNames is joined with commas, so [NAME, CODE] becomes "NAME,CODE".
        String[] values={tableName,wkt,srid.toString(),sqlFilter, StringUtils.join(fieldNames, ","),res+""};

        JSONObject bodyObj=new JSONObject();
        for(int i=0;i<paras.length;i++) {
            bodyObj.put(paras[i], values[i]);
        }

        String url=this.url+"/query";
        HttpPost post = HttpUtils.buildPostBodyRequest(url,bodyObj.toJSONString());
        CloseableHttpClient client = HttpUtils.getHttpClient();

        // The id field name is upper-cased before the handler sees it; fieldNames are passed
        // unchanged.
        ResponseHandler<List<Object[]>> responseHandler=new SparkResponseHandler(idField.toUpperCase(),fieldNames);
        try {
            result = client.execute(post,responseHandler);
        } catch (Exception e) {
            // The trace is printed and the same exception is rethrown, so nothing is stored for
            // this thread when the request fails.
            e.printStackTrace();
            throw e;
        }

        // Rows are stored only when the filter has no "limit 1" and something came back. The next
        // query call on this thread on the same table then returns them, whatever its arguments.
        if(sqlFilter.indexOf("limit 1")==-1&&!result.isEmpty()){
            threadLocal.set(result);
            threadLocalKey.set(key);
        }
        return result;
    }

    // Posts the same kind of request as query but never reads or stores the per-thread result;
    // SparkMapResponseHandler reads the reply using the table's field map. table must be an
    // AbstractTable, or the cast throws ClassCastException.
    public List<Map<String, Object>> queryForMap(ITable table, String sqlFilter, Integer srid, String wkt, List<String> fieldNames) throws Exception {

        String tableName = table.getTablename();
        List<Map<String, Object>> result=new ArrayList<>();
        String[] paras={"baselayer","range","srid","queryTerms","savefields","cellSize"};
        // cellSize is null here, so no cell size is derived from the range as it is in query.
        String[] values={tableName,wkt,srid.toString(),sqlFilter, StringUtils.join(fieldNames, ","),null};

        JSONObject bodyObj=new JSONObject();
        for(int i=0;i<paras.length;i++) {
            bodyObj.put(paras[i], values[i]);
        }

        String url=this.url+"/query";
        HttpPost post = HttpUtils.buildPostBodyRequest(url,bodyObj.toJSONString());
        CloseableHttpClient client = HttpUtils.getHttpClient();

        ResponseHandler<List<Map<String, Object>>> responseHandler=new SparkMapResponseHandler(((AbstractTable)table).getFieldsInTableMap());
        try {
            result = client.execute(post,responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }

    @Override
    public File connection() throws Exception {

        // url is checked as a local path: a missing path, or one that is not a directory, throws a
        // RuntimeException that carries url.
        File dir=new File(url);
        if(!dir.exists()){
            throw new RuntimeException(String.format("地址%s不存在",url));
        }else if(!dir.isDirectory()){
            throw new RuntimeException(String.format("地址%s不是文件夹",url));
        }
        return dir;
    }

    @Override
    public void resetConnection() {

    }

    @Override
    public void destory() {

    }

    @Override
    public ITableOperator getTableOperator(String tableName) throws Exception {
        // getTableOperator and getTableBuilder return the same kind of operator, with null for the
        // third argument, and every getTable overload goes through getTableBuilder.
        return ITableOperator.getTableOperator(this, tableName, null);
    }

    @Override
    public ITableOperator getTableBuilder(String tableName) throws Exception {
        return ITableOperator.getTableOperator(this, tableName, null);
    }

    @Override
    public void testConnection() throws Exception {

    }


    @Override
    public ITable getTable(String tableName) throws Exception {
        return getTableBuilder(tableName).getTable();
    }

    @Override
    public ITable getTable(String tableName, FieldEncoder fieldEncoder) throws Exception {
        return getTableBuilder(tableName).getTable(fieldEncoder);
    }

    @Override
    public ITable getTable(String tableName, String[] selectFields) throws Exception {
        return getTableBuilder(tableName).getTable(selectFields);
    }

    // tables() throws and getTables() returns null, so this source yields no table names.
    @Override
    public String[] tables() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getTables() {
        return null;
    }

    @Override
    public void drop(String tableName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createTableBySchemaBean(TableSchemaBean schemaBean) {

    }

    @Override
    public ResultSet getSqlQuery(String sql) {
        return null;
    }

    @Override
    public Boolean executeSqlCommand(String sql) {
        return null;
    }


    @Override
    public Boolean hasSchema(String schema) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Boolean hasTable(String tableName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public void setVersion(String version)  {
        this.version=version;
    }

    @Override
    public ITableOperator createTableByBuilderBean(TableSchemaBean tableBean) {
        throw new UnsupportedOperationException();
    }

    public String getUrl() {
        return url;
    }
}
