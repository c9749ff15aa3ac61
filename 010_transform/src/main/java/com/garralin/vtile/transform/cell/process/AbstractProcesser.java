/*
 * Base for processors that holds the cutter cell, which AreaStatisProcesser polls for
 * cancellation, and the layer being processed; both can be replaced through the setters.
 */
package com.garralin.vtile.transform.cell.process;

import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.transform.cell.ITileCutterCell;

public abstract class AbstractProcesser<T> implements IProcesser<T> {
    /**
     * 切图单元
     */
    ITileCutterCell cell;
    /**
     * 图层
     */
    ILayer layer;

    public AbstractProcesser(ITileCutterCell cell, ILayer layer) {
        this.cell = cell;
        this.layer = layer;
    }

    public ITileCutterCell getCell() {
        return cell;
    }

    public void setCell(ITileCutterCell cell) {
        this.cell = cell;
    }

    public ILayer getLayer() {
        return layer;
    }

    public void setLayer(ILayer layer) {
        this.layer = layer;
    }
}
