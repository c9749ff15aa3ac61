package com.garralin.vtile.tiledispatch.consumer.handler;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.ITileSaver;

import java.util.concurrent.ExecutorService;

/**
 * 回滚Handler
 */
public class UpdateRollbackHandler extends TileListCutHandler {

    Long timestamp;
    /**
     * May be null; it goes to removeAndUpdateEndTime as given.
     */
    Long nextTime;
    /** Levels below each extent rolled back with it, as the update's cell.getDown(). */
    int down;


    /**
     * No error handler here, so the first failure makes all remaining items skip.
     */
    public UpdateRollbackHandler(ExecutorService executor, int bufferSize, ITileSaver saver, long timestamp, Long nextTime, int down) {
        super(executor, bufferSize);
        this.saver = saver;
        this.timestamp = timestamp;
        this.nextTime = nextTime;
        this.down = down;
    }

    public UpdateRollbackHandler(ExecutorService executor, int bufferSize, ITileSaver saver, ITileErrorHandler errorHandler, Long timestamp, Long nextTime, int down) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
        this.errorHandler = errorHandler;
        this.timestamp = timestamp;
        this.nextTime = nextTime;
        this.down = down;
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        // There is no resume check, so every extent is rolled back again on a rerun.
        if (cancel) {
            count.countDown();
            return;
        }
        if (error) {
            count.countDown();
            return;
        }
        try {
            // Each extent and its children down to down levels, as the update wrote them, are passed
            // to the saver with this handler's two times; any throwable goes to the catch below.
            for (GridExtent item : extent.getDown(down)) {
                saver.removeAndUpdateEndTime(item, timestamp, nextTime);
            }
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
