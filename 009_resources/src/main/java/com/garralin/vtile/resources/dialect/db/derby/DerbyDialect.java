/*
 * SQL dialect for Derby sources: it maps Derby type names and Java classes to value types and
 * spatial relation names to SQL functions. It also builds JDBC URLs and sequence names and
 * statements, and sorts column defaults into serial, sequence, function or current time. One
 * shared INSTANCE and one static input and one static output handler serve all callers. For
 * sequences, createSequenceName derives the name, hasSequenceSql queries the system catalog for it
 * and getCreateSequenceSQL builds the create statement.
 */
package com.garralin.vtile.resources.dialect.db.derby;

import com.garralin.vtile.commons.util.StringUtility;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datatable.operate.ColumnBean;
import com.garralin.vtile.resources.dialect.ADialect;
import com.garralin.vtile.resources.dialect.ICreateTableFieldRefDialect;
import com.garralin.vtile.resources.dialect.IResourcesDataInput;
import com.garralin.vtile.resources.dialect.IResourcesDataOutput;
import com.garralin.vtile.resources.dialect.function.sql.SQLSpatialRelateFunction;
import com.garralin.vtile.resources.dialect.function.sql.SpatialFilterExpression;
import com.garralin.vtile.resources.dialect.sql.AbstractSQLDialect;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.type.Type;
import com.garralin.vtile.type.TypeBytes;
import com.garralin.vtile.type.TypeGaussGeometry;
import com.garralin.vtile.type.Types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@ADialect(name = "derby",type = Constants.DATA_SOURCE_TYPE.derby)
public class DerbyDialect extends AbstractSQLDialect implements ISQLDialect {

    public static DerbyDialect INSTANCE = new DerbyDialect();

    public static final String KEY_WORD_SERIAL = "serial";

    public static final String KEY_WORD_NOW_DATE = "current_timestamp";
    public static final String KEY_WORD_CURRENT_TIMESTAMP = "current_timestamp";

    public static final String KET_WORD_DEFAULT_SCHEMA = "public";

    public static final DerbyResourcesDataInput resourcesDataInput = new DerbyResourcesDataInput();;

    public static final DerbyResourcesDataOutput resourcesDataOutput = new DerbyResourcesDataOutput();;

    public DerbyDialect(){
        this.name = Constants.DATA_SOURCE_TYPE.derby.name();
    }

    public Constants.DATA_SOURCE_TYPE getDataSourceType(){
        return Constants.DATA_SOURCE_TYPE.derby;
    }

    @Override
    protected void registerTypes() {
        // SMALLINT is listed here and again under BOOLEAN below; registerType decides which type a
        // lookup of SMALLINT returns.
        registerType(Types.INTEGER, new String[]{"INTEGER","SMALLINT"});
        registerClassType(Types.INTEGER, new Class[]{Integer.class,Short.class});
        registerType(Types.STRING, new String[]{"VARCHAR","CHAR","CLOB"});
        registerClassType(Types.STRING, new Class[]{String.class});
        registerType(Types.DOUBLE, new String[]{"DOUBLE PRECISION","DOUBLE","FLOAT"});
        registerClassType(Types.DOUBLE, new Class[]{Double.class,Float.class});
        registerType(Types.BIGDECIMAL, new String[]{"NUMERIC","DECIMAL"});
        registerClassType(Types.BIGDECIMAL, new Class[]{BigDecimal.class,BigInteger.class});
        // DATE and TIME columns are read as timestamps too, and java.util.Date is the only Java
        // class registered for them.
        registerType(Types.TIME_STAMP, new String[]{"TIMESTAMP","DATE","TIME"});
        registerClassType(Types.TIME_STAMP, new Class[]{Date.class});
        registerType(Types.BOOLEAN, new String[]{"SMALLINT"});
        registerClassType(Types.BOOLEAN, new Class[]{Boolean.class});
        registerType(Types.LONG, new String[]{"BIGINT"});
        registerClassType(Types.LONG, new Class[]{Long.class});
        registerType(TypeBytes.INSTANCE, new String[]{"BLOB"});
        registerClassType(TypeBytes.INSTANCE, new Class[]{byte[].class});
    }

    @Override
    public String getSelfDesc(){
        return "derby方言";
    }


    @Override
    protected void registerFunctions(){
        {
            // Every relate function shares this signature of two geometry arguments and a boolean
            // result. The first string is the program's function name and the second is the SQL
            // function emitted, so intersects becomes st_intersects.
            Type[] typeIn = new Type[]{TypeGaussGeometry.INSTANCE,TypeGaussGeometry.INSTANCE};
            registerFunction("intersects", new SQLSpatialRelateFunction("st_intersects", Types.BOOLEAN, typeIn));
            registerFunction("equals", new SQLSpatialRelateFunction("st_equals", Types.BOOLEAN, typeIn));

            registerFunction("contains", new SQLSpatialRelateFunction("st_contains", Types.BOOLEAN, typeIn));
            registerFunction("crosses", new SQLSpatialRelateFunction("st_crosses", Types.BOOLEAN, typeIn));
            registerFunction("disjoint", new SQLSpatialRelateFunction("st_disjoint", Types.BOOLEAN, typeIn));
            registerFunction("touches", new SQLSpatialRelateFunction("st_touches", Types.BOOLEAN, typeIn));
            registerFunction("within", new SQLSpatialRelateFunction("st_within", Types.BOOLEAN, typeIn));
            registerFunction("overlaps", new SQLSpatialRelateFunction("st_overlaps", Types.BOOLEAN, typeIn));

            // mbr_intersects has no SQL function name; it is built as a spatial filter expression
            // over the same two geometry arguments.
            registerFunction("mbr_intersects", new SpatialFilterExpression( Types.BOOLEAN, typeIn));
        }

    }

    /**
     * 返回该虚拟源对应的jdbc驱动
     *
     * @return org.apache.derby.jdbc.ClientDriver
     */
    @Override
    public String getJDBCDriver() {
        return "org.apache.derby.jdbc.ClientDriver";
    }

    @Override
    public String createConnectUrl(String url) {
        if (url.startsWith("jdbc:derby")) {
            return url;
        } else {
            return "jdbc:derby://" + url;
        }
    }

    @Override
    public Boolean markForTableNameAndColumnName() {
        return true;
    }

    /**
     * 结果集每次获取的最大记录数
     */
    @Override
    public void setFetchSize(Connection connection, PreparedStatement preparedStatement, Integer fetchSize) throws SQLException {
        // Turning off auto-commit changes the caller's connection for every later statement, so
        // the caller must commit or restore it. Rows are then fetched forward only, with fetchSize
        // as the row hint; a null fetchSize throws when unboxed.
        connection.setAutoCommit(false);
        preparedStatement.setFetchSize(fetchSize);
        preparedStatement.setFetchDirection(ResultSet.FETCH_FORWARD);
    }

    /**
     * 默认模式
     */
    @Override
    public String getDefaultSchema() {
        return KET_WORD_DEFAULT_SCHEMA;
    }

    //数据表字段信息操作
    @Override
    public Boolean isFieldSerial(String columnTypeName) {
        // equalsIgnoreCase returns false for a null type name, so null is never serial.
        Boolean isSerial = KEY_WORD_SERIAL.equalsIgnoreCase(columnTypeName);
        if (isSerial) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean defaultValueIsSequence(String columnTypeName,String defaultValue){
        //serial用于自动生成ID的类型，不作为是否为序列的依据。
        if(isFieldSerial(columnTypeName)){
            return false;
        }
        if(defaultValue == null){
            return false;
        }
        // A default such as nextval('t_id_seq'::regclass) counts as a sequence only in all-lower
        // or all-upper case; mixed case such as NextVal( is not matched.
        if (defaultValue.startsWith("nextval(") && defaultValue.endsWith("::regclass)")) {
            return true;
        }
        if(defaultValue.startsWith("nextval(".toUpperCase()) && defaultValue.endsWith("::regclass)".toUpperCase())){
            return true;
        }
        return false;
    }

    @Override
    protected boolean defaultValueIsFuntion(String columnTypeName,String defaultValue){
        //serial用于自动生成ID的类型，不作为是否为序列的依据。
        if(isFieldSerial(columnTypeName)){
            return false;
        }
        return StringUtility.isFunction(defaultValue);
    }

    @Override
    protected boolean defaultValueIsNowDate(String columnTypeName, String defaultValue){
        // Both constants hold current_timestamp, so this is one case-insensitive comparison, and a
        // null default returns false.
        if(KEY_WORD_NOW_DATE.equalsIgnoreCase(defaultValue) || KEY_WORD_CURRENT_TIMESTAMP.equalsIgnoreCase(defaultValue)){
            return true;
        }
        return false;
    }

    /**
     * 序列名称
     */
    @Override
    public String createSequenceName(String schema, String tableName, String fieldName) {
        //sequenceName；{TableName}_{字段名}_seq
        StringBuilder seqName = new StringBuilder();
        // Schema GIS, table roads and field id give gis_roads_id_seq, while a null schema or
        // public in any case gives roads_id_seq. Only the schema is lower-cased; the table and
        // field keep their case.
        if (schema != null && !KET_WORD_DEFAULT_SCHEMA.equalsIgnoreCase(schema)) {
            seqName.append(schema.toLowerCase()).append("_");
        }
        seqName.append(tableName).append("_");
        seqName.append(fieldName).append("_seq");
        return seqName.toString();
    }

    @Override
    public String hasSequenceSql(String sequenceName) {
        // The sequenceName argument is not put into the text. The query has one placeholder for
        // the name, which upper(?) upper-cases before comparing it with the catalog's sequencename
        // column.
        String sql = "select sequencename from sys.syssequences where sequencename = upper(?)";
        return sql;
    }

    @Override
    public String getCreateSequenceSQL(String sequenceName) {
        // For roads_id_seq this yields CREATE SEQUENCE roads_id_seq AS BIGINT INCREMENT BY 1
        // MINVALUE 0 MAXVALUE 9223372036854775807 START WITH 0 NO CYCLE with a trailing space. The
        // first value is 0, and the sequence raises an error instead of wrapping once it passes
        // the largest BIGINT.
        StringBuilder sql = new StringBuilder("CREATE SEQUENCE ")
                .append(sequenceName)
                .append(" AS BIGINT ").append("INCREMENT BY 1 ")
                .append("MINVALUE 0 ")
                .append("MAXVALUE 9223372036854775807 ")
                .append("START WITH 0 ")
                .append("NO CYCLE ");
        return sql.toString();
    }


    @Override
    public ICreateTableFieldRefDialect<List<String>, String> getCreateTableFieldRefDialect() {
        return DerbyFieldRefDialect.INSTANCE;
    }

    @Override
    public boolean isColumnSerial(ColumnBean columnBean,String columnTypeName) {
        // This is the same case-insensitive serial test as isFieldSerial; the column bean is not
        // consulted.
        if (KEY_WORD_SERIAL.equalsIgnoreCase(columnTypeName)) {
            return true;
        }
        return false;
    }

    @Override
    public String processTableNameAndSchema(String tableName){
        // Table names are returned as given, with no schema added or removed.
        return tableName;
    }

    @Override
    public IResourcesDataInput<PreparedStatement, Integer> getResourcesDataDataInput() {
        return resourcesDataInput;
    }

    @Override
    public IResourcesDataOutput<ResultSet, Integer> getResourcesDataOutput(){
        return resourcesDataOutput;
    }

}
