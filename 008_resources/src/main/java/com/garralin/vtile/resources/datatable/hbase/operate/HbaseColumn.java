/*
 * Defines a column for HBase tables on top of AbstractDBColumn that always uses the HBase SQL
 * dialect. Every column reports WKT as its spatial type. Two factories build the serial string FID
 * primary key and the geometry column. The geometry column's type comes from a numeric code mapped
 * to multi-point, multi-line or multi-polygon.
 */
package com.garralin.vtile.resources.datatable.hbase.operate;

import com.garralin.vtile.resources.datatable.db.operate.column.AbstractDBColumn;
import com.garralin.vtile.resources.datatable.operate.FieldDefaultValueBean;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.dialect.IDialect;
import com.garralin.vtile.resources.dialect.hbase.HbaseSQLDialect;
import com.garralin.vtile.spatial.Constants;

/**
  *  Hbase列
  */
public class HbaseColumn extends AbstractDBColumn implements IColumn {

    public HbaseColumn(String columnName, Integer columnSize, Integer digits, String columnTypeName, Boolean nullable, String defaultValue, String remarks, IDialect dialect) {
        // The dialect argument is ignored; HbaseTableOperator passes null here and
        // HbaseSQLDialect.INSTANCE is used instead.
        super(columnName, columnSize, digits, columnTypeName, nullable, defaultValue, remarks, HbaseSQLDialect.INSTANCE);
    }

    @Override
    protected void initAttType() {
        // A column is marked spatial only when its type name is exactly "geometry"; the operator
        // lowercases type names before building columns.
        this.type = this.dialect.getTypeByName(columnTypeName);
        if ("geometry".equals(columnTypeName)) {
            this.isSpatial = true;
        }
    }

    @Override
    public Constants.SPATIAL_TYPE getSpatialType() {
        // Returned for every column, spatial or not.
        return Constants.SPATIAL_TYPE.wkt;
    }

    /**
     * hbase主键
     */
    public static HbaseColumn createIdColumn(String name) {
        HbaseColumn column = new HbaseColumn(name, null, null, "String", false, null, "主键", HbaseSQLDialect.INSTANCE);
        column.setIsPK(true);
        FieldDefaultValueBean fieldDefaultValueBean = new FieldDefaultValueBean();
        // A serial default plus setIsSerial marks the key as generated, not supplied by the
        // caller.
        fieldDefaultValueBean.setType(FieldDefaultValueBean.VALUE_TYPE.serial);
        column.setFieldDefaultValue(fieldDefaultValueBean);
        column.setIsSerial(true);
        return column;
    }

    /**
     *  hbase空间字段
     */
    public static HbaseColumn createSpatialColumn(String name, Integer srid, Integer hbaseGeometryType) {
        // The geometry type code is unboxed when passed to hbaseGeometryType2GeoType, so a null
        // code throws NullPointerException.
        HbaseColumn column = new HbaseColumn(name, null, null, "geometry", false, null, "空间字段", HbaseSQLDialect.INSTANCE);
        column.setIsSpatial(true);
        column.setSRID(srid);
        column.setGeoType(hbaseGeometryType2GeoType(hbaseGeometryType));
        return column;
    }

    private static Constants.GEO_TYPE hbaseGeometryType2GeoType(int hbaseGeometryType) {
        //0，1，2分别表示点线面
        switch (hbaseGeometryType) {
            case 0:
                return Constants.GEO_TYPE.MULTIPOINT;
            case 1:
                return Constants.GEO_TYPE.MULTILINESTRING;
            case 2:
                return Constants.GEO_TYPE.MULTIPOLYGON;
            default:
                // Any code other than 0, 1 or 2, for example 3, fails table construction with a
                // RuntimeException.
                throw new RuntimeException("找不到hbaseGeometryType:" + hbaseGeometryType + "与GEO_TYPE的映射关系");
        }
    }
}
