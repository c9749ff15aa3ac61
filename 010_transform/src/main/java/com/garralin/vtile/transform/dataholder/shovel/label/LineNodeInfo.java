/*
 * Mutable holder for one line's data: its source coordinates, its points as separate {x,y} arrays,
 * its total length and a centre point. buildLineLabelNode2 fills it and then iterates the nodes
 * back out.
 */
package com.garralin.vtile.transform.dataholder.shovel.label;

import com.garralin.vtile.commons.util.DoubleBuilder;

import java.util.List;

public class LineNodeInfo {
    private double length;
    /**
     * Each element is a two-element {x,y} array, in the order of the source coordinates.
     */
    private List<double[]> nodes;
    private double[] centerPoint;
    private DoubleBuilder coords;

    public double[] getCenterPoint() {
        return centerPoint;
    }

    public void setCenterPoint(double[] centerPoint) {
        this.centerPoint = centerPoint;
    }

    public List<double[]> getNodes() {
        return nodes;
    }

    public void setNodes(List<double[]> nodes) {
        this.nodes = nodes;
    }

    public DoubleBuilder getCoords() {
        return coords;
    }

    public void setCoords(DoubleBuilder coords) {
        this.coords = coords;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }
}
