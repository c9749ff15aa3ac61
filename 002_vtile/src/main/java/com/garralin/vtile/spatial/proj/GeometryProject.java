package com.garralin.vtile.spatial.proj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Reprojection between coordinate systems given by EPSG code (proj4j with its EPSG definitions):
 * transforms, WKT geometries and "xmin,ymin,xmax,ymax" boxes.
 */
public class GeometryProject {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    /**
     * Reading a definition scans the EPSG file, so each code is read once.
     */
    private static final Map<Integer, CoordinateReferenceSystem> CRS_CACHE =
            new ConcurrentHashMap<Integer, CoordinateReferenceSystem>();

    /**
     * Points sampled on each side of a box, so that curved sides reach their true extent.
     */
    private static final int BBOX_EDGE_STEPS = 16;

    /**
     * The coordinate system of an EPSG code. 900913, the old code of web mercator, is read as 3857.
     * An unknown code throws.
     */
    static CoordinateReferenceSystem getCRS(int srid) {
        int code = srid == 900913 ? 3857 : srid;
        CoordinateReferenceSystem crs = CRS_CACHE.get(code);
        if (crs == null) {
            crs = CRS_FACTORY.createFromName("EPSG:" + code);
            CRS_CACHE.put(code, crs);
        }
        return crs;
    }

    /**
     * Transform from srcSrid to destSrid; null when the two are equal or either is not a positive
     * code (nothing to transform). An unknown code throws.
     */
    public static CoordinateTransform getTransform(int srcSrid, int destSrid) {
        if (srcSrid == destSrid || srcSrid <= 0 || destSrid <= 0) {
            return null;
        }
        return TRANSFORM_FACTORY.createTransform(getCRS(srcSrid), getCRS(destSrid));
    }

    /**
     * Reprojects every coordinate of a WKT geometry (x and y; z is kept) and returns the new WKT.
     * Equal codes return the text unchanged. Text that is not WKT throws IllegalArgumentException.
     */
    public static String transformWKT(String wkt, int srcSrid, int destSrid) {
        CoordinateTransform transform = getTransform(srcSrid, destSrid);
        if (transform == null) {
            return wkt;
        }
        Geometry geometry;
        try {
            geometry = new WKTReader().read(wkt);
        } catch (ParseException e) {
            throw new IllegalArgumentException("不是有效的WKT: " + wkt, e);
        }
        geometry.apply(new ProjectFilter(transform));
        geometry.geometryChanged();
        return new WKTWriter(3).write(geometry);
    }

    /**
     * Reprojects a box "xmin,ymin,xmax,ymax" and returns the box around the result in the same
     * form. Each side is sampled at BBOX_EDGE_STEPS points; points the target projection cannot
     * take (such as the poles in web mercator) are left out. A blank box is returned as it is.
     */
    public static String transformBBox(String bbox, int srcSrid, int destSrid) {
        if (StringUtils.isBlank(bbox)) {
            return bbox;
        }
        String[] values = bbox.split(",");
        if (values.length != 4) {
            throw new IllegalArgumentException("bbox必须为xmin,ymin,xmax,ymax: " + bbox);
        }
        double xmin = Double.parseDouble(values[0].trim());
        double ymin = Double.parseDouble(values[1].trim());
        double xmax = Double.parseDouble(values[2].trim());
        double ymax = Double.parseDouble(values[3].trim());
        CoordinateTransform transform = getTransform(srcSrid, destSrid);
        if (transform == null) {
            return bbox;
        }

        double[] result = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        ProjCoordinate src = new ProjCoordinate();
        ProjCoordinate dst = new ProjCoordinate();
        for (int i = 0; i <= BBOX_EDGE_STEPS; i++) {
            double x = xmin + (xmax - xmin) * i / BBOX_EDGE_STEPS;
            double y = ymin + (ymax - ymin) * i / BBOX_EDGE_STEPS;
            addProjected(transform, x, ymin, src, dst, result);
            addProjected(transform, x, ymax, src, dst, result);
            addProjected(transform, xmin, y, src, dst, result);
            addProjected(transform, xmax, y, src, dst, result);
        }
        if (result[0] > result[2]) {
            throw new IllegalArgumentException("bbox无法从" + srcSrid + "转换到" + destSrid + ": " + bbox);
        }
        return result[0] + "," + result[1] + "," + result[2] + "," + result[3];
    }

    private static void addProjected(CoordinateTransform transform, double x, double y, ProjCoordinate src,
                                     ProjCoordinate dst, double[] box) {
        src.x = x;
        src.y = y;
        try {
            transform.transform(src, dst);
        } catch (RuntimeException e) {
            return;
        }
        if (Double.isNaN(dst.x) || Double.isNaN(dst.y) || Double.isInfinite(dst.x) || Double.isInfinite(dst.y)) {
            return;
        }
        box[0] = Math.min(box[0], dst.x);
        box[1] = Math.min(box[1], dst.y);
        box[2] = Math.max(box[2], dst.x);
        box[3] = Math.max(box[3], dst.y);
    }

    /**
     * Rewrites x and y of each coordinate of a JTS geometry through the transform.
     */
    private static class ProjectFilter implements CoordinateSequenceFilter {
        private final CoordinateTransform transform;
        private final ProjCoordinate src = new ProjCoordinate();
        private final ProjCoordinate dst = new ProjCoordinate();

        ProjectFilter(CoordinateTransform transform) {
            this.transform = transform;
        }

        @Override
        public void filter(CoordinateSequence seq, int i) {
            src.x = seq.getX(i);
            src.y = seq.getY(i);
            transform.transform(src, dst);
            seq.setOrdinate(i, CoordinateSequence.X, dst.x);
            seq.setOrdinate(i, CoordinateSequence.Y, dst.y);
        }

        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        public boolean isGeometryChanged() {
            return true;
        }
    }
}
