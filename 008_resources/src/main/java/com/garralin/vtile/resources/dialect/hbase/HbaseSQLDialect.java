/*
 * Serves as the SQL dialect for the hbase data source type. It reports its name and description
 * and maps column type names and Java classes onto vtile types. It also registers two boolean
 * spatial predicates that take two geometry arguments. The JDBC, schema, sequence, data
 * input/output and table-creation hooks throw NotSupport, so callers must not reach them for this
 * source. The serial and default-value checks answer false, isFieldSerial answers null, and table
 * and column names are marked.
 */
package com.garralin.vtile.resources.dialect.hbase;

import com.garralin.vtile.exception.NotSupport;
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
import java.util.Date;

import org.locationtech.jts.geom.Geometry;

@ADialect(name = "hbase", type = Constants.DATA_SOURCE_TYPE.hbase)
public class HbaseSQLDialect extends AbstractSQLDialect implements ISQLDialect {

    /**
     * Shared instance for callers that need no configuration; the public constructor still allows
     * more instances.
     */
    public final static HbaseSQLDialect INSTANCE = new HbaseSQLDialect();

    public HbaseSQLDialect() {
        // The name is taken from the enum constant so that it always matches what
        // getDataSourceType returns.
        this.name = Constants.DATA_SOURCE_TYPE.hbase.name();
    }

    @Override
    public String getSelfDesc() {
        return "hbase 方言";
    }

    @Override
    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return Constants.DATA_SOURCE_TYPE.hbase;
    }

    @Override
    protected void registerTypes() {
        // Short values fall into INTEGER as well, while "int8" is registered under LONG below.
        registerType(Types.INTEGER, "serial", "int", "int2", "int4", "integer", "short");
        registerClassType(Types.INTEGER,Integer.class, Short.class);

        registerType(Types.STRING, "String", "string");
        registerClassType(Types.STRING, String.class);

        // BigInteger is grouped with BigDecimal under BIGDECIMAL, not with LONG.
        registerType(Types.BIGDECIMAL, "numeric", "number");
        registerClassType(Types.BIGDECIMAL, BigDecimal.class, BigInteger.class);

        // Any java.util.Date object maps to TIME_STAMP.
        registerType(Types.TIME_STAMP, "timestamp", "dateTime", "Date");
        registerClassType(Types.TIME_STAMP, Date.class);

        registerType(Types.BOOLEAN, "boolean", "bool");
        registerClassType(Types.BOOLEAN, Boolean.class);

        registerType(Types.LONG, "long", "int8");
        registerClassType(Types.LONG, Long.class);

        // Both JTS geometries and GeoBuffer objects map to the PostGIS geometry type.
        registerType(TypePostGisGeometry.INSTANCE, "geometry");
        registerClassType(TypePostGisGeometry.INSTANCE, org.locationtech.jts.geom.Geometry.class, GeoBuffer.class);

        // Float and "float4" are widened into the DOUBLE group along with Double.
        registerType(Types.DOUBLE, "float", "float4", "float8", "double");
        registerClassType(Types.DOUBLE, Double.class,Float.class);

        registerType(TypeBytes.INSTANCE, "Binary", "bytea", "byte[]");
        registerClassType(TypeBytes.INSTANCE, byte[].class);
    }

    @Override
    protected void registerFunctions() {
        // Both predicates share this signature of two geometry operands and return boolean.
        Type[] typeIn = {TypePostGisGeometry.INSTANCE, TypePostGisGeometry.INSTANCE};
        // "intersects" is emitted as the SQL function st_intersects; "mbr_intersects" is built by
        // SpatialFilterExpression with no SQL function name given here.
        registerFunction("intersects", new SQLSpatialRelateFunction("st_intersects", Types.BOOLEAN, typeIn));
        registerFunction("mbr_intersects", new SpatialFilterExpression(Types.BOOLEAN, typeIn));
    }

    @Override
    public boolean isColumnSerial(ColumnBean columnBean, String columnTypeName) {
        // No column is ever treated as serial, whatever its type name.
        return false;
    }

    @Override
    public String getJDBCDriver() {
        // There is no JDBC path for this source, so the driver, connect URL and default schema
        // lookups all throw NotSupport.
        throw new NotSupport();
    }

    @Override
    public String createConnectUrl(String s) {
        throw new NotSupport();
    }

    @Override
    public String getDefaultSchema() {
        throw new NotSupport();
    }

    @Override
    public Boolean isFieldSerial(String s) {
        // Returns null rather than false, so callers must handle a null Boolean.
        return null;
    }

    @Override
    public String createSequenceName(String schema,String table, String column) {
        // Sequences are unsupported, and all three sequence hooks throw.
        throw new NotSupport();
    }

    @Override
    public String hasSequenceSql(String sequenceName) {
        throw new NotSupport();
    }

    @Override
    public String getCreateSequenceSQL(String sequenceName) {
        throw new NotSupport();
    }

    @Override
    protected boolean defaultValueIsSequence(String columnTypeName, String defaultValue) {
        // A default value is never read as a sequence or as a function call.
        return false;
    }

    @Override
    protected boolean defaultValueIsFuntion(String columnTypeName, String defaultValue) {
        return false;
    }

    @Override
    protected boolean defaultValueIsNowDate(String columnTypeName, String defaultValue) {
        // Unlike the two checks above, this one throws, so a caller that asks about a now-date
        // default fails.
        throw new NotSupport();
    }

    @Override
    public <INPUT, INDEX_OR_LABEL> IResourcesDataInput<INPUT, INDEX_OR_LABEL> getResourcesDataDataInput() {
        // Data input, data output and table-creation field references are all unavailable for this
        // dialect.
        throw new NotSupport();
    }

    @Override
    public <OUTPUT, INDEX_OR_LABEL> IResourcesDataOutput<OUTPUT, INDEX_OR_LABEL> getResourcesDataOutput() {
        throw new NotSupport();
    }

    @Override
    public <TABLE_BUILD, FIELD> ICreateTableFieldRefDialect<TABLE_BUILD, FIELD> getCreateTableFieldRefDialect() {
        throw new NotSupport();
    }

    @Override
    public Boolean markForTableNameAndColumnName() {
        // Table and column names are marked by this dialect.
        return true;
    }
}
