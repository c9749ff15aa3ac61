/*
 * Update handler that re-cuts each extent with default cut options, deals with the tiles it
 * replaces, and saves the new tiles stamped with this handler's timestamp. Depending on
 * removeOldTile, the replaced tiles below the extent are either removed or given the timestamp as
 * their end time. The latch is counted down for every extent, whether it was cut, skipped or
 * failed.
 */
package com.garralin.vtile.tiledispatch.consumer.handler.update;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.ITileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 常规更新
 */
public class VectorLayerUpdateHandler extends AbstractUpdateHandler {

    long timestamp;

    IDocumentEncoder<Object[]> encoder;

    public VectorLayerUpdateHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, long timestamp, IDocumentEncoder encoder, boolean removeOldTile) {
        super(executor, bufferSize, removeOldTile);
        this.cell = cell;
        this.saver = saver;
        this.timestamp = timestamp;
        this.encoder = encoder;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleItem(GridExtent extent, String extraFilter) {
        List<Object[]> data = null;
        try {
            // Resume skips an extent that already has a record at this timestamp.
            if ((resume && saver.hasRecord(extent, timestamp)) || cancel) {
                return;
            }
            if (error) {
                return;
            }
            data = cell.cut(extent, new TileCutOptions());
            // Old tiles are dealt with before the new data is saved, so a failure in that step
            // leaves nothing new written for this extent.
            if (removeOldTile) {
                removeOldTile(extent);
            } else {
                updateOldTileEndTime(extent, data, timestamp);
            }
            saver.updateEndTimeAndSave(data, timestamp, encoder);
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
