/*
 * Describes a remote layer as a table by asking the Spark data source's URL over HTTP for the
 * layer's field names and primary key field, then building string columns plus a geometry SHAPE
 * column. init stores the table name and data source, clears earlier columns and runs buildColumns
 * before buildSpatialColumnInfo, so it must run before getTable or getPKColumn. The columnMap and
 * columnArray it fills are the shared state read by getTable's encoder and getPKColumn. Spatial
 * info is fixed rather than read from data, and the index, key and drop methods return null.
 */
package com.garralin.vtile.datatable.spark.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.datasource.spark.SparkDataSource;
import com.garralin.vtile.datatable.spark.SparkTable;
import com.garralin.vtile.datatablebuilder.spark.column.SparkColumn;
import com.garralin.vtile.dialect.spark.SparkSQLDialect;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datatable.AbstractTable;
import com.garralin.vtile.resources.datatable.FieldEncoder;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.operate.ATableOperator;
import com.garralin.vtile.resources.datatable.operate.AbstractTableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.datatable.operate.ITableOperator;
import com.garralin.vtile.resources.datatable.operate.TableSchemaBean;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.commons.util.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.methods.HttpGet;

@ATableOperator(name = "spark", type = Constants.DATA_SOURCE_TYPE.spark)
public class SparkTableBuilder extends AbstractTableOperator implements ITableOperator {

    /**
     * Path templates appended to the data source URL; %s takes the URL-encoded table name, and
     * each JSON response is read from its "message" array.
     */
    protected final String archieveFieldsUrl="/data/cat/fieldnames?layername=%s";
    protected final String archievePkFieldUrl="/data/cat/oids?layername=%s";

    /**
     * Column names in order, with the primary key first, the other fields next and SHAPE last,
     * matching the insertion order of columnMap.
     */
    String[] columnArray;

    @Override
    public TableSchemaBean toBean() {
        return null;
    }

    @Override
    public void init(String tableName, IDataSource dataSource, Map<String, ?> alias) throws Exception {
        this.tableName = tableName;
        this.dataSource = dataSource;
        // Clears columns from an earlier init so they are not kept when this builder is
        // initialised for another layer.
        this.columnArray = null;
        this.columnMap = null;
        this.dialect = SparkSQLDialect.INSTANCE;
        buildColumns();
        buildSpatialColumnInfo();
    }

    @Override
    protected SparkTable _getTable() {
        return new SparkTable();
    }


    protected void buildColumns() {
        String url=((SparkDataSource) dataSource).getUrl()+String.format(archieveFieldsUrl,encodeParam(tableName));
        HttpGet httpGet=new HttpGet(url);
        String fieldsStr= HttpUtils.sendHttpGet(httpGet);
        JSONObject fieldsObj= JSON.parseObject(fieldsStr);
        JSONArray fieldsArr=fieldsObj.getJSONArray("message");
        int size=fieldsArr.size();
        String pkUrl=((SparkDataSource) dataSource).getUrl()+String.format(archievePkFieldUrl,encodeParam(tableName));
        HttpGet pkGet=new HttpGet(pkUrl);
        String pkFieldStr= HttpUtils.sendHttpGet(pkGet);
        JSONObject pkFieldObj= JSON.parseObject(pkFieldStr);
        // Only the first entry of the oids response is used as the primary key name.
        String pkField=(String) pkFieldObj.getJSONArray("message").get(0);

        columnMap=new LinkedHashMap<>(size+1);
        // Sized for the listed fields plus SHAPE: with fields [id, name, area] and key id, size is
        // 3 and the array becomes [id, name, area, SHAPE], with id placed at slot 0 and skipped in
        // the loop.
        columnArray=new String[size + 1];
        // Every non-spatial column is typed "string" with no size, digits or nullability taken
        // from the server.
        IColumn pkColumn=createColumn(pkField,null,null,"string",null,null,null);
        pkColumn.setPK();
        columnMap.put(pkField,pkColumn);
        columnArray[0]=pkField;
        int index=1;
        Iterator fieldIterator=fieldsArr.iterator();
        while (fieldIterator.hasNext()){
            String field=(String) fieldIterator.next();
            if (field.equals(pkField)) {
                continue;
            }
            IColumn column=createColumn(field,null,null,"string",null,null,null);
            columnMap.put(field,column);
            columnArray[index] = field;
            index++;
        }
        // SHAPE is added for every layer, with geometry type and SRID 4490, the same SRID that
        // getSpatialInfo reports for any column name.
        IColumn shape=createColumn("SHAPE",null,null,"geometry",null,null,null);
        shape.setSRID(4490);
        columnMap.put("SHAPE",shape);
        // Written at index size; once the key has been skipped in the loop, index also ends at
        // size.
        columnArray[size]="SHAPE";
    }

    private static String encodeParam(String value) {
        try {
            // URLEncoder produces form encoding, turning spaces into +; the replace gives %20
            // instead, so "my layer" becomes my%20layer in the query string.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ITable getTable(String[] selectFields) {
        AbstractTable table=_getTable();
        // The encoder returns null for any column whose default-encoded name is not in
        // selectFields and the default encoding for the rest; with selectFields [name], SHAPE
        // yields null and name yields its default encoding.
        table.init(this, new FieldEncoder() {
            @Override
            public String encode(String columnName) {
                if (ArrayUtils.indexOf(selectFields, DEFAULT_ENCODER.encode(columnName)) == -1) {
                    return null;
                }
                return DEFAULT_ENCODER.encode(columnName);
            }

            @Override
            public String getFieldEncoderName() {
                return "tmp";
            }
        },selectFields);
        return table;
    }


    @Override
    protected CompletableFuture<Object> createSpatialIndex(String columnName) {
        return null;
    }

    @Override
    protected CompletableFuture<Object> _createIndex(Boolean uniqueIndex, String... columnEncoderName) {
        return null;
    }

    @Override
    public String mark() {
        return dataSource+"@"+tableName;
    }

    @Override
    protected Object[] getSpatialInfo(String columnName) throws SQLException {
        return new Object[]{4490,com.garralin.vtile.spatial.Constants.GEO_TYPE.MULTIPOLYGON};
    }

    @Override
    protected GeoBuffer getGeoBufferInfoByData(String columnName) throws SQLException {
        return null;
    }

    @Override
    protected IColumn createColumn(String columnName, Integer columnSize, Integer digits, String columnTypeName, Boolean isNullAble, Boolean isIdentity,String descript) {
        // isIdentity is not passed on; the column gets null in that position and this builder's
        // dialect.
        SparkColumn column=new SparkColumn(columnName, columnSize, digits, columnTypeName, isNullAble, null, descript, dialect);
        return column;
    }

    @Override
    public CompletableFuture<Object> createPK(String columnEncoderName) {
        return null;
    }

    @Override
    public CompletableFuture<Object> dropIndex(String indexName) {
        return null;
    }

    @Override
    public CompletableFuture<Object> dropPK() {
        return null;
    }

    @Override
    public String getPKColumn() {
        // Returns the first column flagged as key, which after buildColumns is the first entry,
        // the field from the oids call; null if no column carries the flag.
        Optional<IColumn> hasPk=columnMap.values().stream().filter(c->c.isPK()).findFirst();
        if(hasPk.isPresent()){
            return hasPk.get().getColumnName();
        }
        return null;
    }
}
