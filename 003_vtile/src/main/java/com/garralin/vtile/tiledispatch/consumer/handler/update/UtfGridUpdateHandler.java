/*
 * Update handler that re-cuts each extent through the cell using the extra filter. Unlike the
 * vector update handlers, it does not save, remove or retime any tiles itself, and it does not
 * keep the cut result. It shares the resume, cancel and error skips and the latch countdown of the
 * other handlers.
 */
package com.garralin.vtile.tiledispatch.consumer.handler.update;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.ITileSaver;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.util.concurrent.ExecutorService;

public class UtfGridUpdateHandler extends AbstractUpdateHandler {

    long timestamp;

    public UtfGridUpdateHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, long timestamp, boolean removeOldTile) {
        super(executor, bufferSize, removeOldTile);
        this.cell = cell;
        this.saver = saver;
        this.timestamp = timestamp;
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        try {
            // The resume check looks for a record at this update's timestamp, not for just any
            // record of the extent.
            if ((resume && saver.hasRecord(extent, timestamp)) || cancel) {
                return;
            }
            if (error) {
                return;
            }
            cell.cut(extent, new TileCutOptions(extraFilter));
        } catch (Throwable e) {
            if (errorHandler != null) {
                errorHandler.handle(extent);
                return;
            }
            this.e = e;
            error = true;
        } finally {
            count.countDown();
        }
    }
}
