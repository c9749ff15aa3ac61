/*
 * Turns an Oracle SDO geometry struct into a GeoBuffer. toGeoBuffer reads the struct's attributes
 * (position 0 the type code, 1 the SRID, 2 an optional point struct, 3 the element-info integer
 * array, 4 the ordinate array) and splits the four-digit type code with buildGeometryTypeAndZM. It
 * maps the code's last two digits to a Constants.GEO_TYPE with is, then hands the attributes to
 * one dealWith method per type. Line and ring parts go through readPointArray, which copies
 * coordinates into a DoubleBuilder and computes their bounding box before the part is added.
 * Polygons and multipolygons share the element-info walk in dealWithMultiLine.
 */
package com.garralin.vtile.spatial.oracle;

import com.garralin.vtile.commons.util.BuilderCreator;
import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.spatial.AGeomDecoder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.GeomDecoder;
import com.garralin.vtile.spatial.GeometryInfo;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.geofeature.GeoPart;

import java.io.IOException;
import java.sql.SQLException;

import oracle.jdbc.internal.OracleArray;
import oracle.jdbc.internal.OracleStruct;
import oracle.sql.Datum;

@AGeomDecoder(type = Constants.SPATIAL_TYPE.sdo)
public class OracleDecoder implements GeomDecoder<Object> {

    /**
     * Values of the last two digits of the type code, matched by is.
     */
    protected static final int UNKNOWN = 0;
    protected static final int POINT = 1;
    protected static final int LINESTRING = 2;
    protected static final int POLYGON = 3;
    protected static final int COLLECTION = 4;
    protected static final int MULTIPOINT = 5;
    protected static final int MULTILINESTRING = 6;
    protected static final int MULTIPOLYGON = 7;

    /**
     * Shared instance returned by decoder(); the class keeps no instance fields, so one instance
     * can serve every caller.
     */
    protected static OracleDecoder _decoder = new OracleDecoder();

    public static OracleDecoder decoder() {
        return _decoder;
    }


    /**
     * Reads the type code as a decimal string: a first digit of 3 sets hasZ, 4 sets hasM, and the
     * last two digits become geometryType. For example, 3002 gives hasZ with type 2 (line string),
     * and 2003 gives a plain type 3 (polygon). Any code whose string is not exactly four
     * characters, such as a three-digit or negative value, throws a RuntimeException.
     */
    public GeometryInfo buildGeometryTypeAndZM(Integer sdoGtype) throws IOException {
        GeometryInfo info = new GeometryInfo();
        String gtype = sdoGtype.toString();
        if (gtype.length() != 4) {
            throw new RuntimeException("sdoGtype" + sdoGtype + "长度不为4");
        }
        if (gtype.charAt(0) == '3') {
            info.hasZ = true;
        }
        if (gtype.charAt(0) == '4') {
            info.hasM = true;
        }
        info.geometryType = Integer.valueOf(gtype.substring(2, 4));
        return info;
    }

    /**
     * An argument that is already a GeoBuffer is returned as is; anything else must be an
     * OracleStruct, or the cast throws ClassCastException.
     */
    public GeoBuffer toGeoBuffer(Object value) throws Exception {
        if (value instanceof GeoBuffer) {
            return (GeoBuffer) value;
        }
        OracleStruct struct = (OracleStruct) value;
        Datum[] data = null;
        int type = 2000;
        data = struct.getOracleAttributes();
        type = data[0].intValue();
        GeometryInfo info = buildGeometryTypeAndZM(type);
        // SRID stays null when that attribute is null.
        Integer srid = null;
        if (data[1] != null)
            srid = data[1].intValue();
        int dataType = Long.valueOf(struct.getLength()).intValue();
        Constants.GEO_TYPE geoType = is(info.geometryType);
        // The dimension given to GeoBuffer counts only Z, so a code whose first digit is 4 gives 2
        // here.
        int inputDimension = info.hasZ() ? 3 : 2;

        GeoBuffer geo = new GeoBuffer(geoType, srid, inputDimension);
        switch (geoType) {
            case POINT:
                dealWithPoint(struct, geo, info);
                break;
            case LINESTRING:
                OracleArray datasarray = (OracleArray) data[4];
                dealWithLineString(datasarray.getDoubleArray(), geo, info);
                break;
            case POLYGON:
                dealWithPolygon(data, geo, info);
                break;
            case MULTIPOINT:
                dealWithMultiPoint(data, geo, info);
                break;
            case MULTILINESTRING:
                dealWithMultiLine(data, geo, info);
                break;
            case MULTIPOLYGON:
                dealWithMultiPolygon(data, geo, info);
                break;
            // COLLECTION, though mapped by is, has no case here and ends in this RuntimeException.
            default:
                throw new RuntimeException("不支持的几何类型：" + geoType.name());
        }
        return geo;
    }

    /**
     * Maps geometry type numbers 1 to 7 onto GEO_TYPE; 0 (UNKNOWN) and every other number throw a
     * RuntimeException.
     */
    public Constants.GEO_TYPE is(int type) {
        switch (type) {
            case POINT:
                return Constants.GEO_TYPE.POINT;
            case LINESTRING:
                return Constants.GEO_TYPE.LINESTRING;
            case POLYGON:
                return Constants.GEO_TYPE.POLYGON;
            case COLLECTION:
                return Constants.GEO_TYPE.COLLECTION;
            case MULTIPOINT:
                return Constants.GEO_TYPE.MULTIPOINT;
            case MULTILINESTRING:
                return Constants.GEO_TYPE.MULTILINESTRING;
            case MULTIPOLYGON:
                return Constants.GEO_TYPE.MULTIPOLYGON;
            default:
                throw new RuntimeException("未知的数据类型" + type);
        }
    }

    private void dealWithPoint(OracleStruct struct, GeoBuffer geo, GeometryInfo info) throws SQLException {

        double x = 0;
        double y = 0;
        double z = 0;

        Object[] data = null;
        data = struct.getAttributes();

        // The point struct is used when present; otherwise the first ordinates of the array at
        // position 4 give the point. Z stays 0 when the type has no Z.
        OracleStruct point = (OracleStruct) data[2];
        if (point == null) {
            OracleArray datasarray = (OracleArray) data[4];
            double[] datasords = datasarray.getDoubleArray();
            x = datasords[0];
            y = datasords[1];
            if (info.hasZ) {
                z = datasords[2];
            }
        } else {
            Datum[] xyz = point.getOracleAttributes();
            x = xyz[0].doubleValue();
            y = xyz[1].doubleValue();
            if (info.hasZ) {
                z = xyz[2].doubleValue();
            }
        }
        geo.addPoint(x, y, z);
    }

    private void dealWithMultiPoint(Datum[] data, GeoBuffer geo, GeometryInfo info)
            throws Exception {

        double x = 0;
        double y = 0;
        double z = 0;

        double[] dataords = null;

        OracleArray datasarray = (OracleArray) data[4];
        dataords = datasarray.getDoubleArray();

        // Stride per point: 4 with M, 3 with Z, otherwise 2. For 2D ordinates of length 6 this
        // gives 3 points at offsets 0, 2 and 4, and a partial trailing tuple is dropped by the
        // integer division; M values are skipped.
        int inputDimension = info.hasM ? 4 : info.hasZ() ? 3 : 2;
        int nums = dataords.length / inputDimension;
        for (int i = 0; i < nums; i++) {
            x = dataords[inputDimension * i];
            y = dataords[inputDimension * i + 1];
            if (info.hasZ) {
                z = dataords[inputDimension * i + 2];
            }
            geo.addPoint(x, y, z);
        }
    }

    /**
     * Appends x, y and, with Z, z for each complete tuple of data to doubleBuilder, dropping any M
     * value, and returns the x/y bounding box as {minX, minY, maxX, maxY}. With no complete tuple
     * the box keeps its starting values, minimums at Double.MAX_VALUE and maximums at
     * -Double.MAX_VALUE.
     */
    private double[] readPointArray(double[] data, DoubleBuilder doubleBuilder, GeometryInfo info) throws SQLException {

        double[] datasords = data;

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        int count = datasords.length;
        int inputDimension = info.hasM ? 4 : info.hasZ() ? 3 : 2;
        for (int i = 0; i < count / inputDimension; i++) {
            double x = datasords[i * inputDimension];
            double y = datasords[i * inputDimension + 1];
            if (x > maxX) maxX = x;
            if (x < minX) minX = x;
            if (y > maxY) maxY = y;
            if (y < minY) minY = y;
            doubleBuilder.append(x);
            doubleBuilder.append(y);
            if (info.hasZ) {
                double z = datasords[i * inputDimension + 2];
                doubleBuilder.append(z);
            }
            if (info.hasM) {
                double m = datasords[i * inputDimension + 3];
            }
        }
        doubleBuilder.trimToSize();
        return new double[]{minX, minY, maxX, maxY};
    }

    private void dealWithLineString(double[] data, GeoBuffer geo, GeometryInfo info) throws SQLException {
        // A capacity of the raw ordinate count is enough, since readPointArray never appends more
        // values than the input holds.
        DoubleBuilder doubleBuilder = BuilderCreator.createDouble(data.length);

        double[] bbox = readPointArray(data, doubleBuilder, info);
        geo.addLinePart(doubleBuilder, bbox[0], bbox[1], bbox[2], bbox[3]);
    }

    /**
     * Walks the element-info triplets and turns each element of etype 2 into a line part, 1003
     * into an outer ring and 2003 into an inner ring, adding all of them to the same GeoBuffer in
     * triplet order.
     */
    private void dealWithMultiLine(Datum[] data, GeoBuffer geo, GeometryInfo info) throws SQLException {

        double[] dataords = null;

        int[] struct = null;

        OracleArray structarray = (OracleArray) data[3];
        OracleArray datasarray = (OracleArray) data[4];

        struct = structarray.getIntArray();
        dataords = datasarray.getDoubleArray();

        int previousIndex = 0;

        // elem info triplets: 1-based offset, etype, interpretation
        for (int i = 0; i < struct.length; i += 3) {
            // Offsets are 1-based positions in the ordinate array. An element ends where the next
            // triplet's offset starts, and the last element runs to the end of the array. Example:
            // info {1,1003,1, 11,2003,1} with 20 ordinates gives an outer ring over indexes 0 to 9
            // and an inner ring over 10 to 19, five 2D points each.
            int beginIndex = struct[i] - 1;
            int inout = struct[i + 1];
            int endIndex = -1;
            if (i + 3 < struct.length) {
                endIndex = struct[i + 3] - 1;
            }
            // Triplets with any other etype copy nothing, but their offset still ends the element
            // before them.
            if (inout == 1003 || inout == 2 || inout == 2003) {
                previousIndex = inout;

                double[] dataDouble = null;

                int length = 0;
                if (endIndex != -1) {
                    length = endIndex - beginIndex;
                } else {
                    length = dataords.length - beginIndex;
                }

                dataDouble = new double[length];

                System.arraycopy(dataords, beginIndex, dataDouble, 0, length);
                DoubleBuilder doubleBuilder = BuilderCreator.createDouble(length);
                double[] bbox = readPointArray(dataDouble, doubleBuilder, info);
                if (inout == 2) {
                    geo.addLinePart(doubleBuilder, bbox[0], bbox[1], bbox[2], bbox[3]);
                } else if (inout == 1003) {
                    geo.addPolygonPart(doubleBuilder, bbox[0], bbox[1], bbox[2], bbox[3], GeoPart.RING_TYPE.outside);
                } else {
                    geo.addPolygonPart(doubleBuilder, bbox[0], bbox[1], bbox[2], bbox[3], GeoPart.RING_TYPE.inside);
                }
            }
        }
    }

    /**
     * Polygons need no logic of their own, because the element-info walk already separates outer
     * and inner rings and adds each ring as a part of the one GeoBuffer.
     */
    private void dealWithPolygon(Datum[] data, GeoBuffer geo, GeometryInfo info) throws SQLException {
        dealWithMultiLine(data, geo, info);
    }

    /**
     * Multipolygons take the same path, so the rings of every member polygon end up as parts of a
     * single GeoBuffer.
     */
    private void dealWithMultiPolygon(Datum[] data, GeoBuffer geo, GeometryInfo info) throws SQLException {
        dealWithMultiLine(data, geo, info);
    }

}
