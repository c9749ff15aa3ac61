/*
 * Holds the result of precutting one grid cell: the cell extent, the JSON map of layer ids in
 * extraFilter, and the level the layers were filtered at, which is set after construction.
 */
package com.garralin.vtile.transform.cell.layout;

import com.garralin.vtile.spatial.grid.extent.GridExtent;

import java.io.Serializable;

/**
 * 图层布局方案
 *
 */
public class TileLayout implements Serializable {
    /***
     * 栅格信息
     */
    GridExtent extent;

    /***
     * 额外的图层信息
     */
    String extraFilter;

    /**
     * 依据的过滤层级
     */
    Integer filterLevel;


    public TileLayout(GridExtent extent, String extraFilter) {
        this.extent = extent;
        this.extraFilter = extraFilter;
    }

    public GridExtent getExtent() {
        return extent;
    }

    public void setExtent(GridExtent extent) {
        this.extent = extent;
    }

    public String getExtraFilter() {
        return extraFilter;
    }

    public void setExtraFilter(String extraFilter) {
        this.extraFilter = extraFilter;
    }

    public Integer getFilterLevel() {
        return filterLevel;
    }

    public void setFilterLevel(Integer filterLevel) {
        this.filterLevel = filterLevel;
    }

    /**
     * Returns the extent key, so extent must be set before printing.
     */
    @Override
    public String toString() {
        return extent.getKey();
    }
}
