/*
 * Represents an HBase data source, registered under the name and type "hbase", built from a URL
 * whose last path segment is the namespace. It holds one HbaseConnection made from the split URL
 * and namespace. Table access creates an ITableOperator for this source with a null config and
 * asks that operator for the table. Catalog and lifecycle calls such as tables, drop and
 * resetConnection throw UnsupportedOperationException, and the SQL calls return null.
 */
package com.garralin.vtile.resources.datasource.hbase;

import com.alibaba.fastjson.JSON;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.ADataSource;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datasource.hbase.connection.HbaseConnection;
import com.garralin.vtile.resources.datatable.FieldEncoder;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.operate.ITableOperator;
import com.garralin.vtile.resources.datatable.operate.TableSchemaBean;

import java.sql.ResultSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@ADataSource(name = "hbase", types = {"hbase"})
public class HbaseDatasource implements IDataSource{

    protected String url;

    protected String namespace;

    protected String id;

    protected HbaseConnection hbaseConnection;



    protected String version;

    // Leaves every field null; connection() later builds the connection from whatever url and
    // namespace the setters have stored.
    HbaseDatasource(){

    }

    public HbaseDatasource(String url, String id){
        this.url = StringUtils.substringBeforeLast(url, "/");
        this.namespace = StringUtils.substringAfterLast(url, "/");
        this.id = id;
        // Building the connection runs the toolkit availability check, so this constructor throws
        // a RuntimeException when the HBase extension is not installed.
        this.hbaseConnection = new HbaseConnection(this.url, this.namespace);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    // Does not rebuild an existing hbaseConnection, which keeps the url it was created with.
    public void setUrl(String url) {
        this.url = url;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toJson() {
        // fastjson serializes the bean through its properties, so url, namespace, id and version
        // all appear in the output.
        return JSON.toJSON(this).toString();
    }

    @Override
    public String mark() {
        // Only the base URL, without the namespace; HbaseTableOperator.mark appends it after
        // "table@".
        return url;
    }

    @Override
    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return Constants.DATA_SOURCE_TYPE.hbase;
    }

    @Override
    public void testConnection() throws Exception {
        throw new UnsupportedOperationException("testConnection");
    }

    @Override
    public HbaseConnection connection() throws Exception {
        // A new connection is made only when none exists, as after the no-arg constructor.
        if(null == hbaseConnection){
            this.hbaseConnection = new HbaseConnection(this.url, this.namespace);
        }
        return hbaseConnection;
    }

    @Override
    public void resetConnection() {
        throw new UnsupportedOperationException("resetConnection");
    }

    @Override
    public void destory() {
        throw new UnsupportedOperationException("destory");
    }

    @Override
    public ITableOperator getTableOperator(String tableName) throws Exception {
        return ITableOperator.getTableOperator(this, tableName, (Map) null);
    }

    @Override
    public ITable getTable(String tableName) throws Exception {
        // Every getTable overload goes through getTableBuilder, so each call creates a fresh
        // operator and loads the schema again.
        return getTableBuilder(tableName).getTable();
    }

    @Override
    public ITableOperator getTableBuilder(String tableName) throws Exception {
        return ITableOperator.getTableOperator(this, tableName, (Map) null);
    }

    @Override
    public ITable getTable(String tableName, FieldEncoder fieldEncoder) throws Exception {
        return getTableBuilder(tableName).getTable(fieldEncoder);
    }

    @Override
    public ITable getTable(String tableName, String[] selectFields) throws Exception {
        return getTableBuilder(tableName).getTable(selectFields);
    }

    @Override
    public String[] tables() {
        throw new UnsupportedOperationException("tables");
    }

    @Override
    public Boolean hasSchema(String schema) {
        throw new UnsupportedOperationException("hasSchema");
    }

    @Override
    public Boolean hasTable(String tableName) {
        throw new UnsupportedOperationException("hasTable");
    }

    @Override
    public void drop(String tableName) {
        throw new UnsupportedOperationException("drop");
    }

    // Deliberately a no-op, so creating a table from a schema bean has no effect on HBase.
    @Override
    public void createTableBySchemaBean(TableSchemaBean schemaBean) {
        //do nothing
    }

    @Override
    public ResultSet getSqlQuery(String sql) {
        // Returns null instead of a result set, so callers must check for null.
        return null;
    }

    @Override
    public Boolean executeSqlCommand(String sql) {
        return null;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
