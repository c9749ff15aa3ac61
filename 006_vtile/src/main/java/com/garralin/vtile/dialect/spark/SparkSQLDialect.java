/*
 * Spark SQL dialect that registers database type names and Java classes for the program's types
 * and binds spatial predicate names to SQL functions. A single shared INSTANCE is what
 * SparkTableBuilder assigns as its dialect. Most connection, sequence and data input/output hooks
 * return null or false, and no default value is treated as a sequence, function or current date.
 */
package com.garralin.vtile.dialect.spark;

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
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.type.Type;
import com.garralin.vtile.type.TypeBytes;
import com.garralin.vtile.type.TypePostGisGeometry;
import com.garralin.vtile.type.Types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.locationtech.jts.geom.Geometry;

@ADialect(name = "spark", type = Constants.DATA_SOURCE_TYPE.spark)
public class SparkSQLDialect extends AbstractSQLDialect implements ISQLDialect {
    /**
     * Shared instance whose constructor sets the name; SparkTableBuilder.init assigns this same
     * object to each builder.
     */
    public static SparkSQLDialect INSTANCE = new SparkSQLDialect();

    public SparkSQLDialect() {
        // The name is the enum constant's name, "spark", matching the name in both annotations.
        this.name = Constants.DATA_SOURCE_TYPE.spark.name();
    }

    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return Constants.DATA_SOURCE_TYPE.spark;
    }

    @Override
    public boolean isColumnSerial(ColumnBean column, String columnType) {
        return false;
    }

    @Override
    public <INPUT, INDEX_OR_LABEL> IResourcesDataInput<INPUT, INDEX_OR_LABEL> getResourcesDataDataInput() {
        return null;
    }

    @Override
    public <OUTPUT, INDEX_OR_LABEL> IResourcesDataOutput<OUTPUT, INDEX_OR_LABEL> getResourcesDataOutput() {
        return null;
    }

    @Override
    public <TABLE_BUILD, FIELD> ICreateTableFieldRefDialect<TABLE_BUILD, FIELD> getCreateTableFieldRefDialect() {
        return null;
    }

    /**
     * Each block pairs two registrations for one type: registerType lists column type names such
     * as "int4" for Types.INTEGER, and registerClassType lists Java value classes such as Short
     * for the same type. "geometry", the type name SparkTableBuilder gives the SHAPE column, is
     * listed for TypePostGisGeometry, which also covers GeoBuffer values.
     */
    @Override
    protected void registerTypes() {
        //INTEGER
        this.registerType(Types.INTEGER, new String[]{"serial", "int", "int2", "int4", "integer"});
        this.registerClassType(Types.INTEGER, new Class[]{Integer.class, Short.class});

        //Geometry
        this.registerType(TypePostGisGeometry.INSTANCE, new String[]{"geometry"});
        // GeoBuffer is registered beside JTS Geometry so both value classes get the geometry type.
        this.registerClassType(TypePostGisGeometry.INSTANCE, new Class[]{Geometry.class, GeoBuffer.class});

        //STRING
        this.registerType(Types.STRING, new String[]{"varchar", "bpchar", "character varying", "text", "json", "jsonb", "path"});
        this.registerClassType(Types.STRING, new Class[]{String.class});

        //DOUBLE
        this.registerType(Types.DOUBLE, new String[]{"float", "float4", "float8", "double"});
        this.registerClassType(Types.DOUBLE, new Class[]{Double.class, Float.class});

        //NUMBER
        this.registerType(Types.BIGDECIMAL, new String[]{"numeric", "number"});
        // BigInteger values share the decimal type with BigDecimal rather than the long type.
        this.registerClassType(Types.BIGDECIMAL, new Class[]{BigDecimal.class, BigInteger.class});

        //Date
        this.registerType(Types.TIME_STAMP, new String[]{"timestamp", "date"});
        // java.util.Date is the class registered for timestamps, and "date" columns also get the
        // timestamp type.
        this.registerClassType(Types.TIME_STAMP, new Class[]{Date.class});

        // register boolean type
        this.registerType(Types.BOOLEAN, new String[]{"boolean", "bool"});
        this.registerClassType(Types.BOOLEAN, new Class[]{Boolean.class});

        // register long type
        this.registerType(Types.LONG, new String[]{"long", "int8"});
        // "int8" is registered as long, while the smaller int2 and int4 go to integer above.
        this.registerClassType(Types.LONG, new Class[]{Long.class});

        //bytes
        this.registerType(TypeBytes.INSTANCE, new String[]{"bytea", "byte[]"});
        // Both the column name bytea and the array spelling byte[] are listed for the bytes type.
        this.registerClassType(TypeBytes.INSTANCE, new Class[]{byte[].class});
    }

    public String getSelfDesc() {
        return "spark 方言";
    }

    /**
     * 动态注册多个方法的实现
     */
    @Override
    protected void registerFunctions() {
        // One two-geometry argument array is shared by every registration below.
        Type[] typeIn = new Type[]{TypePostGisGeometry.INSTANCE, TypePostGisGeometry.INSTANCE};
        // Each predicate name is registered with a spatial relate function carrying its st_ SQL
        // name and a boolean result, so intersects goes with st_intersects.
        registerFunction("intersects", new SQLSpatialRelateFunction("st_intersects", Types.BOOLEAN, typeIn));
        registerFunction("equals", new SQLSpatialRelateFunction("st_equals", Types.BOOLEAN, typeIn));
        registerFunction("contains", new SQLSpatialRelateFunction("st_contains", Types.BOOLEAN, typeIn));
        registerFunction("crosses", new SQLSpatialRelateFunction("st_crosses", Types.BOOLEAN, typeIn));
        registerFunction("disjoint", new SQLSpatialRelateFunction("st_disjoint", Types.BOOLEAN, typeIn));
        registerFunction("touches", new SQLSpatialRelateFunction("st_touches", Types.BOOLEAN, typeIn));
        registerFunction("within", new SQLSpatialRelateFunction("st_within", Types.BOOLEAN, typeIn));
        registerFunction("overlaps", new SQLSpatialRelateFunction("st_overlaps", Types.BOOLEAN, typeIn));
        // mbr_intersects uses SpatialFilterExpression, which takes no SQL function name, with the
        // same boolean result and geometry arguments.
        registerFunction("mbr_intersects", new SpatialFilterExpression(Types.BOOLEAN, typeIn));
    }

    @Override
    public String getJDBCDriver() {
        return null;
    }

    @Override
    public String createConnectUrl(String params) {
        return null;
    }

    @Override
    public Boolean markForTableNameAndColumnName() {
        return true;
    }

    @Override
    public void setFetchSize(Connection connection, PreparedStatement statement, Integer size) throws SQLException {
        // Auto-commit is switched off on the passed connection itself, not just the statement, so
        // it stays off for later statements on that connection; size is then set as the fetch size
        // and rows are read forward only.
        connection.setAutoCommit(false);
        statement.setFetchSize(size);
        statement.setFetchDirection(ResultSet.FETCH_FORWARD);
    }

    @Override
    protected boolean defaultValueIsSequence(String columnTypeName, String defaultValue) {
        return false;
    }

    @Override
    protected boolean defaultValueIsFuntion(String columnTypeName, String defaultValue) {
        return false;
    }

    @Override
    protected boolean defaultValueIsNowDate(String columnTypeName, String defaultValue) {
        return false;
    }

    public String getDefaultSchema() {
        // Fixed schema name, independent of the data source.
        return "public";
    }

    @Override
    public Boolean isFieldSerial(String isAutoIncrement) {
        return null;
    }

    @Override
    public String createSequenceName(String schema, String tableName, String fieldName) {
        return null;
    }

    @Override
    public String hasSequenceSql(String sequenceName) {
        return null;
    }

    @Override
    public String getCreateSequenceSQL(String sequenceName) {
        return null;
    }

}
