package com.garralin.vtile.resources.dialect.db.mysql;

import com.garralin.vtile.resources.datatable.operate.ColumnBean;
import com.garralin.vtile.resources.datatable.operate.FieldDefaultValueBean;
import com.garralin.vtile.resources.dialect.ICreateTableFieldRefDialect;
import com.garralin.vtile.spatial.Constants.GEO_TYPE;

import java.util.List;

/**
 * MySQL column definitions: the bare name, the type (character, binary and decimal types with
 * their size, a spatial column as the geometry type of its kind, an auto-increment column as
 * serial, MySQL's bigint unsigned not null auto_increment unique), not null, and the default: a
 * function as written, a value as an SQL literal. MySQL has no sequences.
 */
public class MySQLFieldRefDialect implements ICreateTableFieldRefDialect<List<String>, String> {

    public static final MySQLFieldRefDialect INSTANCE = new MySQLFieldRefDialect();

    @Override
    public String createField(ColumnBean column) {
        StringBuilder field = new StringBuilder(column.getColumnName()).append(' ');
        FieldDefaultValueBean defaultValue = column.getFieldDefaultValue();
        boolean serial = column.getIsSerial()
                || (defaultValue != null && defaultValue.getType() == FieldDefaultValueBean.VALUE_TYPE.serial);
        if (column.getIsSpatial()) {
            field.append(geometryType(column.getGeoType()));
        } else if (serial) {
            field.append("serial");
        } else {
            field.append(typeWithSize(column));
        }
        if (!serial && Boolean.FALSE.equals(column.getNullable())) {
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

    static String geometryType(GEO_TYPE geoType) {
        if (geoType == null) {
            return "geometry";
        }
        switch (geoType) {
            case POINT:
            case LINESTRING:
            case POLYGON:
            case MULTIPOINT:
            case MULTILINESTRING:
            case MULTIPOLYGON:
                return geoType.name().toLowerCase();
            case COLLECTION:
                return "geometrycollection";
            default:
                return "geometry";
        }
    }

    /**
     * varchar(50), decimal(10,2); a type name that already carries its size, or a type without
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
            case "char":
            case "varbinary":
            case "binary":
                return typeName + "(" + size + ")";
            case "decimal":
            case "numeric":
                Integer digits = column.getDigits();
                return typeName + "(" + size + (digits != null && digits > 0 ? "," + digits : "") + ")";
            default:
                return typeName;
        }
    }

    static String defaultSql(FieldDefaultValueBean defaultValue) {
        FieldDefaultValueBean.VALUE_TYPE type = defaultValue.getType();
        if (type == null) {
            return null;
        }
        switch (type) {
            case sequence:
                throw new IllegalArgumentException("MySQL没有序列,不能以序列 " + defaultValue.getSequenceName() + " 为默认值");
            case function:
                return defaultValue.getValueStr();
            case value:
                return literal(defaultValue.getValueStr());
            default:
                return null;
        }
    }

    /**
     * A number or text already in single quotes is kept; other text is quoted, with quotes and
     * backslashes escaped.
     */
    static String literal(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")
                && text.substring(1, text.length() - 1).matches("([^'\\\\]|''|\\\\.)*")) {
            return text;
        }
        try {
            new java.math.BigDecimal(text);
            return text;
        } catch (NumberFormatException e) {
            return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
        }
    }
}
