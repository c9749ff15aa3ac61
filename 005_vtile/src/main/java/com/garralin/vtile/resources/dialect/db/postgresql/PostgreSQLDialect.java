/*
 * Describes how the program talks to PostgreSQL. It maps PostgreSQL column type names and Java
 * classes onto the program's Type objects. It registers the spatial, aggregate and value functions
 * that logical names resolve to. It also supplies the driver class, the URL prefix, the default
 * schema and the sequence naming and creation SQL. Parameter binding and column reading go through
 * two static reader and writer objects, which every instance shares.
 */
package com.garralin.vtile.resources.dialect.db.postgresql;

import com.garralin.vtile.commons.util.StringUtility;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datatable.operate.ColumnBean;
import com.garralin.vtile.resources.dialect.ADialect;
import com.garralin.vtile.resources.dialect.ICreateTableFieldRefDialect;
import com.garralin.vtile.resources.dialect.IResourcesDataInput;
import com.garralin.vtile.resources.dialect.IResourcesDataOutput;
import com.garralin.vtile.resources.dialect.function.sql.SQLSpatialRelateFunction;
import com.garralin.vtile.resources.dialect.function.sql.SpatialFilterExpression;
import com.garralin.vtile.resources.dialect.function.sql.StandardSQLFunction;
import com.garralin.vtile.resources.dialect.sql.AbstractSQLDialect;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.type.Type;
import com.garralin.vtile.type.TypeAny;
import com.garralin.vtile.type.TypeBytes;
import com.garralin.vtile.type.TypeDouble;
import com.garralin.vtile.type.TypePostGisGeometry;
import com.garralin.vtile.type.TypeString;
import com.garralin.vtile.type.Types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Binds this dialect to the name "postgreSQL" and to the postgreSQL data source type.
 */
@ADialect(name="postgreSQL",type= Constants.DATA_SOURCE_TYPE.postgreSQL)
public class PostgreSQLDialect extends AbstractSQLDialect implements ISQLDialect {
    /**
     * Shared instance created when the class loads, so the constructor and its name assignment run
     * once at that point.
     */
    public static PostgreSQLDialect INSTANCE = new PostgreSQLDialect();
    public static final String KEY_WORD_SERIAL = "serial";
    /**
     * Both keyword constants hold the same text, so the two checks in defaultValueIsNowDate accept
     * exactly one value, ignoring case.
     */
    public static final String KEY_WORD_NOW_DATE = "current_timestamp";
    public static final String KEY_WORD_CURRENT_TIMESTAMP = "current_timestamp";

    /**
     * The schema PostgreSQL uses when none is given; createSequenceName leaves sequence names
     * unprefixed for it.
     */
    public static final String KET_WORD_DEFAULT_SCHEMA = "public";

    /**
     * One static input object and one static output object serve every instance of this dialect;
     * the getters at the end of the class return them.
     */
    public static final PostgresSQLResourcesDataInput resourcesDataInput = new PostgresSQLResourcesDataInput();
    public static final PostgresSQLResourcesDataOutput resourcesDataOutput = new PostgresSQLResourcesDataOutput();

    public PostgreSQLDialect() {
        // Takes the enum constant's name, so the dialect name is "postgreSQL".
        this.name = Constants.DATA_SOURCE_TYPE.postgreSQL.name();
    }

    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return Constants.DATA_SOURCE_TYPE.postgreSQL;
    }

    @Override
    public String processTableNameAndSchema(String schema, String tableName) {
        // A null or empty schema yields the bare table name: ("gis", "roads") gives "gis.roads"
        // and (null, "roads") gives "roads"; neither part is quoted.
        if ( schema != null && !"".equalsIgnoreCase(schema)) {
            return schema + "." + tableName;
        }
        return tableName;
    }

    protected void registerTypes() {
        // registerType maps database type names to a Type and registerClassType maps Java classes
        // to it; "serial" is listed so auto-increment columns read as plain integers, while "int8"
        // goes to LONG further down.
        registerType(Types.INTEGER, new String[]{"serial","int", "int2", "int4", "integer", "smallint"});
        registerClassType(Types.INTEGER, new Class[]{Integer.class, Short.class});

        // PostGIS "geometry" columns and Geom values both resolve to the PostGIS geometry type.
        registerType(TypePostGisGeometry.INSTANCE, new String[]{"geometry"});
        registerClassType(TypePostGisGeometry.INSTANCE, new Class[]{Geom.class});

        // JSON, jsonb, path and name columns are all handled as strings.
        registerType(Types.STRING, new String[]{"varchar", "bpchar", "character varying", "text", "json", "jsonb","path","name"});
        registerClassType(Types.STRING, new Class[]{String.class});

        registerType(Types.DOUBLE, new String[]{"float", "float4", "float8", "double", "double precision"});
        registerClassType(Types.DOUBLE, new Class[]{Double.class, Float.class});

        registerType(Types.BIGDECIMAL, new String[]{"numeric","number"});
        registerClassType(Types.BIGDECIMAL, new Class[]{BigDecimal.class, BigInteger.class});

        // Both "timestamp" and "date" resolve to TIME_STAMP and java.util.Date, so a date column
        // is read through the timestamp type.
        registerType(Types.TIME_STAMP, new String[]{"timestamp", "date"});
        registerClassType(Types.TIME_STAMP, new Class[]{Date.class});

        registerType(Types.BOOLEAN, new String[]{"boolean", "bool"});
        registerClassType(Types.BOOLEAN, new Class[]{Boolean.class});

        registerType(Types.LONG, new String[]{"long", "int8"});
        registerClassType(Types.LONG, new Class[]{Long.class});

        // "bytea" columns and byte[] values share the bytes type, which the encode function below
        // takes as input.
        registerType(TypeBytes.INSTANCE, new String[]{"bytea","byte[]"});
        registerClassType(TypeBytes.INSTANCE, new Class[]{byte[].class});
    }

    public String getSelfDesc() {
        return "PostgreSQL方言";
    }

    /**
     * Registers logical function names against their PostgreSQL SQL form together with argument
     * and result types.
     */
    protected void registerFunctions() {
        // 常规空间关系查询函数
        Type[] typeIn = new Type[]{TypePostGisGeometry.INSTANCE, TypePostGisGeometry.INSTANCE};
        // Each spatial predicate takes two geometries and returns a boolean, and its logical name
        // maps to the matching st_ function; for example "within" maps to st_within.
        registerFunction("intersects", new SQLSpatialRelateFunction("st_intersects", Types.BOOLEAN, typeIn));
        registerFunction("equals", new SQLSpatialRelateFunction("st_equals", Types.BOOLEAN, typeIn));
        registerFunction("contains", new SQLSpatialRelateFunction("st_contains", Types.BOOLEAN, typeIn));
        registerFunction("crosses", new SQLSpatialRelateFunction("st_crosses", Types.BOOLEAN, typeIn));
        registerFunction("disjoint", new SQLSpatialRelateFunction("st_disjoint", Types.BOOLEAN, typeIn));
        registerFunction("touches", new SQLSpatialRelateFunction("st_touches", Types.BOOLEAN, typeIn));
        registerFunction("within", new SQLSpatialRelateFunction("st_within", Types.BOOLEAN, typeIn));
        registerFunction("overlaps", new SQLSpatialRelateFunction("st_overlaps", Types.BOOLEAN, typeIn));

        // 外包矩形相交过滤
        registerFunction("mbr_intersects", new SpatialFilterExpression(Types.BOOLEAN, typeIn));

        // 统计函数
        registerFunction("sum", new StandardSQLFunction("sum", new Type[]{TypeDouble.INSTANCE}, Types.DOUBLE));
        // sum and avg take a double and return a double, while count below accepts any type and
        // returns a long.
        registerFunction("avg", new StandardSQLFunction("avg", new Type[]{TypeDouble.INSTANCE}, Types.DOUBLE));
        registerFunction("count", new StandardSQLFunction("count", new Type[]{TypeAny.INSTANCE}, Types.LONG));

        // 值函数
        registerFunction("concat", new StandardSQLFunction("concat", new Type[]{TypeAny.INSTANCE, TypeAny.INSTANCE}, Types.STRING));
        // The logical name "concatWithSeparator" maps to concat_ws, whose first argument is the
        // string separator and whose second may be any type.
        registerFunction("concatWithSeparator", new StandardSQLFunction("concat_ws", new Type[]{TypeString.INSTANCE, TypeAny.INSTANCE}, Types.STRING));

        // encode takes bytes and a format string and returns a string, so it can turn a bytea
        // value into text.
        registerFunction("encode", new StandardSQLFunction("encode", new Type[]{TypeBytes.INSTANCE,TypeString.INSTANCE }, Types.STRING));
    }

    @Override
    public String getJDBCDriver() {
        // Class name of the PostgreSQL JDBC driver.
        return "org.postgresql.Driver";
    }

    @Override
    public String createConnectUrl(String url) {
        String connectUrl = "jdbc:postgresql://" + url;
        return connectUrl;
    }

    @Override
    public Boolean markForTableNameAndColumnName() {
        return true;
    }

    @Override
    public void setFetchSize(Connection connection, PreparedStatement preparedStatement, Integer fetchSize) throws SQLException {
        // The PostgreSQL driver fetches rows in batches of the fetch size only while autocommit is
        // off, so autocommit is switched off here, and the connection keeps that setting for later
        // statements.
        connection.setAutoCommit(false);
        preparedStatement.setFetchSize(fetchSize);
        preparedStatement.setFetchDirection(ResultSet.FETCH_FORWARD);
    }

    @Override
    public String getDefaultSchema() {
        return KET_WORD_DEFAULT_SCHEMA;
    }

    @Override
    public Boolean isFieldSerial(String columnTypeName) {
        // The match ignores case, and a null type name gives false.
        if (KEY_WORD_SERIAL.equalsIgnoreCase(columnTypeName)) {
            return true;
        }
        return false;
    }

    /**
     * Serial columns are excluded first, because their default is the sequence the serial type
     * creates on its own.
     */
    protected boolean defaultValueIsSequence( String columnTypeName,String defaultValue) {
        if (isFieldSerial(columnTypeName)) {
            return false;
        }

        if (defaultValue == null) {
            return false;
        }

        // Recognises the lower-case form "nextval('roads_id_seq'::regclass)".
        if (defaultValue.startsWith("nextval(") && defaultValue.endsWith("::regclass)")) {
            return true;
        }

        // Recognises only the all-upper-case form "NEXTVAL(...::REGCLASS)"; mixed-case text such
        // as "NextVal(" matches neither check.
        if (defaultValue.startsWith("nextval(".toUpperCase()) && defaultValue.endsWith("::regclass)".toUpperCase())) {
            return true;
        }

        return false;
    }

    protected boolean defaultValueIsFuntion(String columnTypeName, String defaultValue) {
        if (isFieldSerial(columnTypeName)) {
            return false;
        }
        // For non-serial columns the decision is left to StringUtility.isFunction.
        return StringUtility.isFunction(defaultValue);
    }

    protected boolean defaultValueIsNowDate( String columnTypeName,String defaultValue) {
        // Returns true only when the default is "current_timestamp", ignoring case; the column
        // type plays no part.
        if (!KEY_WORD_NOW_DATE.equalsIgnoreCase(defaultValue) && !KEY_WORD_CURRENT_TIMESTAMP.equalsIgnoreCase(defaultValue)) {
            return false;
        }
        return true;
    }

    // 序列名: [schema_]table_field_seq，默认 schema 不加前缀
    @Override
    public String createSequenceName( String schema, String tableName, String fieldName) {
        StringBuilder seqName = new StringBuilder();
        // Only the schema is lower-cased, and table and field are kept as given: ("GIS", "roads",
        // "id") gives "gis_roads_id_seq", while "public" or null gives "roads_id_seq".
        if (schema != null  && !KET_WORD_DEFAULT_SCHEMA.equalsIgnoreCase(schema)) {
            seqName.append(schema.toLowerCase()).append("_");
        }
        seqName.append(tableName).append("_");
        seqName.append(fieldName).append("_seq");
        return seqName.toString();
    }
    @Override
    public String hasSequenceSql( String sequenceName){
        // The sequence name is not put into the text; the caller binds it to the single
        // placeholder. pg_class lists every kind of relation in every schema, so a row back means
        // some relation by that name exists.
        String sql = "select relname from pg_class where relname = ?";
        return sql;
    }
    @Override
    public String getCreateSequenceSQL(String sequenceName) {
        // Produces, for example, "CREATE SEQUENCE roads_id_seq INCREMENT 1 MINVALUE 0 MAXVALUE
        // 9223372036854775807 START 0 CACHE 1 "; the maximum is the largest signed 64-bit value,
        // and the first nextval returns 0.
        StringBuilder sql = new StringBuilder("CREATE SEQUENCE ").append(sequenceName).append(" ")
        .append("INCREMENT 1 ")
        .append("MINVALUE 0 ")
        .append("MAXVALUE 9223372036854775807 ")
        .append("START 0 ")
        .append("CACHE 1 ");
        return sql.toString();
    }
    public ICreateTableFieldRefDialect<List<String>, String> getCreateTableFieldRefDialect() {
        return PostgresFieldRefDialect.INSTANCE;
    }

    /**
     * Applies the same case-insensitive "serial" test as isFieldSerial and does not look at the
     * ColumnBean.
     */
    public boolean isColumnSerial(ColumnBean columnBean, String columnTypeName) {
        if (KEY_WORD_SERIAL.equalsIgnoreCase(columnTypeName)){
            return true;
        }
        return false;
    }

    /**
     * This overload takes no schema and returns the table name unchanged.
     */
    public String processTableNameAndSchema(String tableName) {
        return tableName;
    }

    @Override
    public IResourcesDataInput<PreparedStatement, Integer> getResourcesDataDataInput() {
        return resourcesDataInput;
    }

    @Override
    public IResourcesDataOutput<ResultSet, Integer> getResourcesDataOutput() {
        return resourcesDataOutput;
    }
}
