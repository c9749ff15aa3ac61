/*
 * Pairs a grid extent with a JTS geometry and a full-coverage flag. It works out the terrain area
 * and the label center lazily on first request and caches them, and setters can supply either
 * value in advance. Once a value is cached, it is not recomputed if the geometry is replaced
 * later.
 */
package com.garralin.vtile.transform.bean;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.tools.CTerranArea;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

public class ExtentGeometry {
    GridExtent extent;
    Geometry geometry;
    double[] center;
    /**
     * Boxed so that null can mean the area has not been computed yet.
     */
    Double area;

    public ExtentGeometry(GridExtent extent, Geometry geometry, boolean isFull) {
        this.extent = extent;
        this.geometry = geometry;
        this.isFull = isFull;
    }

    boolean isFull=false;

    public GridExtent getExtent() {
        return extent;
    }

    public void setExtent(GridExtent extent) {
        this.extent = extent;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isFull() {
        return isFull;
    }

    public void setFull(boolean full) {
        isFull = full;
    }

    public double getArea() {
        if(area==null){
            // Computed once through CTerranArea and reused on later calls.
            area=CTerranArea.CalculateTerranArea(geometry);
        }
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public double[] getCenter() {
        // Stays null when there is no geometry; a center set beforehand takes precedence over the
        // interior point.
        if(center==null && geometry!=null){
            Point interiorPoint = geometry.getInteriorPoint();
            center=new double[]{interiorPoint.getX(),interiorPoint.getY()};
        }
        return center;
    }

    public void setCenter(double[] center) {
        this.center = center;
    }
}
