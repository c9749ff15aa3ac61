/*
 * Wraps a JTS geometry so that it can serve as a query shape for the rtree library. Its bounding
 * rectangle comes from the JTS envelope. Intersection turns the rectangle into a JTS polygon and
 * runs an exact geometric test. Distance is not supported, so only intersection-based searches can
 * use it.
 */
package com.garralin.vtile.transform.bean;

import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Rectangle;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;

public class RtreeJtsGeometry implements com.github.davidmoten.rtree.geometry.Geometry {
    org.locationtech.jts.geom.Geometry geometry;
    /**
     * Shared factory used to build the rectangle polygons tested in intersects.
     */
    private static final GeometryFactory factory =
            new GeometryFactory();

    public RtreeJtsGeometry(org.locationtech.jts.geom.Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public double distance(Rectangle rectangle) {
        // Any search path that needs distance will fail with this exception.
        throw new UnsupportedOperationException("未实现的方法");
    }

    @Override
    public Rectangle mbr() {
        Envelope envelope = geometry.getEnvelopeInternal();
        return Geometries.rectangle(envelope.getMinX(),envelope.getMinY(),
                envelope.getMaxX(),envelope.getMaxY());
    }

    @Override
    public boolean intersects(Rectangle rectangle) {
        // The JTS Envelope constructor expects x1, x2, y1, y2, so the order differs from the
        // rectangle's corner order.
        Envelope envelope = new Envelope(rectangle.x1(),rectangle.x2(),rectangle.y1(),rectangle.y2());
        org.locationtech.jts.geom.Geometry rectangleGeom = factory.toGeometry(envelope);
        return geometry.intersects(rectangleGeom);
    }

    @Override
    public boolean isDoublePrecision() {
        return true;
    }
}
