package com.garralin.vtile.resources.dialect.db.postgresql;

import com.garralin.vtile.resources.datatable.operate.ColumnBean;
import com.garralin.vtile.resources.datatable.operate.FieldDefaultValueBean;
import com.garralin.vtile.resources.dialect.ICreateTableFieldRefDialect;
import com.garralin.vtile.spatial.Constants.GEO_TYPE;

import java.util.List;

/**
 * PostgreSQL column definitions: the double-quoted name, the type (character and numeric types
 * with their size, a spatial column as a PostGIS geometry of its kind and SRID, an
 * auto-increment column as serial), not null, and the default: nextval of its sequence, a
 * function as written, a value as an SQL literal.
 */
public class PostgresFieldRefDialect implements ICreateTableFieldRefDialect<List<String>, String> {

    public static final PostgresFieldRefDialect INSTANCE = new PostgresFieldRefDialect();

    @Override
    public String createField(ColumnBean column) {
        StringBuilder field = new StringBuilder(quote(column.getColumnName())).append(' ');
        FieldDefaultValueBean defaultValue = column.getFieldDefaultValue();
        boolean serial = column.getIsSerial()
                || (defaultValue != null && defaultValue.getType() == FieldDefaultValueBean.VALUE_TYPE.serial)
                || PostgreSQLDialect.KEY_WORD_SERIAL.equalsIgnoreCase(column.getColumnTypeName());
        if (column.getIsSpatial()) {
            field.append(geometryType(column));
        } else if (serial) {
            field.append(PostgreSQLDialect.KEY_WORD_SERIAL);
        } else {
            field.append(typeWithSize(column));
        }
        if (Boolean.FALSE.equals(column.getNullable())) {
            field.append(" not null");
        }
        if (!serial && defaultValue != null) {
            String defaultSql = defaultSql(defaultValue);
            if (defaultSql != null) {
                field.append(" default ").append(defaultSql);
            }
        }
        return field.toString();
    }

    @Override
    public void addField(List<String> tableBuild, String field) {
        tableBuild.add(field);
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    static String geometryType(ColumnBean column) {
        String kind = geometryKind(column.getGeoType());
        if (kind == null && column.getSrid() == null) {
            return "geometry";
        }
        return "geometry(" + (kind == null ? "Geometry" : kind) + ", " + (column.getSrid() == null ? 0 : column.getSrid()) + ")";
    }

    private static String geometryKind(GEO_TYPE geoType) {
        if (geoType == null) {
            return null;
        }
        switch (geoType) {
            case POINT:
                return "Point";
            case LINESTRING:
                return "LineString";
            case POLYGON:
                return "Polygon";
            case MULTIPOINT:
                return "MultiPoint";
            case MULTILINESTRING:
                return "MultiLineString";
            case MULTIPOLYGON:
                return "MultiPolygon";
            case COLLECTION:
                return "GeometryCollection";
            default:
                return null;
        }
    }

    /**
     * varchar(50), numeric(10,2); a type name that already carries its size, or a type without
     * one, is kept as given.
     */
    static String typeWithSize(ColumnBean column) {
        String typeName = column.getColumnTypeName();
        if (typeName == null || typeName.isEmpty()) {
            throw new IllegalArgumentException("字段 " + column.getColumnName() + " 没有类型");
        }
        Integer size = column.getColumnSize();
        if (typeName.indexOf('(') >= 0 || size == null || size <= 0) {
            return typeName;
        }
        switch (typeName.toLowerCase()) {
            case "varchar":
            case "character varying":
            case "char":
            case "character":
            case "bpchar":
                return typeName + "(" + size + ")";
            case "numeric":
            case "decimal":
                Integer digits = column.getDigits();
                return typeName + "(" + size + (digits != null && digits > 0 ? "," + digits : "") + ")";
            default:
                return typeName;
        }
    }

    /**
     * The SQL of a default; null when there is none to write. A value that is already SQL (a
     * number, or text in single quotes) is kept, other text is quoted.
     */
    static String defaultSql(FieldDefaultValueBean defaultValue) {
        FieldDefaultValueBean.VALUE_TYPE type = defaultValue.getType();
        if (type == null) {
            return null;
        }
        switch (type) {
            case sequence:
                if (defaultValue.getSequenceName() == null) {
                    throw new IllegalArgumentException("序列默认值没有序列名");
                }
                return "nextval('" + defaultValue.getSequenceName().replace("'", "''") + "'::regclass)";
            case function:
                return defaultValue.getValueStr();
            case value:
                return ICreateTableFieldRefDialect.literal(defaultValue.getValueStr());
            default:
                return null;
        }
    }
}
