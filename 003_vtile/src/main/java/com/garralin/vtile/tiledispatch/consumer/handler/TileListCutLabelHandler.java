/*
 * Cuts each grid extent into a map of layer-type lists and writes the ordinary layer list and the
 * label list through two separate saver and encoder pairs. handle takes the extent and filter from
 * each layout and passes them to handleItem, on the executor when one is set. handleItem counts
 * down the shared latch when it finishes. The resume, cancel and error flags let later items skip
 * their work once a run is resumed, cancelled or has failed.
 */
package com.garralin.vtile.tiledispatch.consumer.handler;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.ITileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.layout.TileLayout;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 切割标签图层和其余图层
 */
public class TileListCutLabelHandler extends TileListCutHandler {

    /**
     * Hides the inherited cell field. The longer constructors pass the same cutter to super and
     * also assign it here, while the two-argument constructor leaves it null.
     */
    protected ITileCutterCell<GridExtent, Map<LAYER_TYPE, List<Object[]>>> cell;
    protected ITileSaver labelSaver;

    protected IDocumentEncoder labelEncoder;

    public TileListCutLabelHandler(ExecutorService executor, int bufferSize) {
        super(executor, bufferSize);
    }

    public TileListCutLabelHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell,
                                   ITileSaver saver, ITileSaver labelSaver, IDocumentEncoder encoder, IDocumentEncoder labelEncode) {
        super(executor, bufferSize, cell, saver, encoder);
        this.cell = cell;
        this.labelSaver = labelSaver;
        this.labelEncoder = labelEncode;
    }

    public TileListCutLabelHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell,
                                   ITileSaver saver, ITileSaver labelSaver, ITileErrorHandler errorHandler, IDocumentEncoder encoder, IDocumentEncoder labelEncode) {
        super(executor, bufferSize, cell, saver, errorHandler, encoder);
        this.cell = cell;
        this.labelSaver = labelSaver;
        this.labelEncoder = labelEncode;
    }

    @Override
    public void init() {
        // Repeated calls return at once, so each saver is initialised only once per handler.
        if (init) {
            return;
        }
        // The null check covers the two-argument constructor, which does not set this field.
        if (cell != null) {
            cell.init();
        }
        saver.init();
        labelSaver.init();
        init = true;
    }

    @Override
    public void flush() {

    }

    @Override
    public void handle(TileLayout layout) {
        GridExtent extent = layout.getExtent();
        String extraFilter = layout.getExtraFilter();
        if (executor != null) {
            // The extent and filter are read on the calling thread before the task is queued, so
            // the lambda captures only these two values.
            executor.execute(() -> handleItem(extent, extraFilter));
        } else {
            handleItem(extent, extraFilter);
        }
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        Map<LAYER_TYPE, List<Object[]>> data = null;
        try {
            // With resume on, the item is skipped if the saver already holds this extent; the
            // finally block still counts it down.
            if ((resume && saver.hasRecord(extent)) || cancel) {
                return;
            }
            if (error) {
                return;
            }
            TileCutOptions options = new TileCutOptions();
            options.setExtraSqlFilter(extraFilter);
            data = cell.cut(extent, options);
            if (data == null) {
                // A null cut result still reaches both savers, and each is passed null.
                saver.save(null, encoder);
                labelSaver.save(null, labelEncoder);
            } else {
                saver.save(data.get(LAYER_TYPE.layer), encoder);
                labelSaver.save(data.get(LAYER_TYPE.label), labelEncoder);
            }
            // Progress reports 1 for an extent whose layer list is non-empty and 0 for an empty
            // one. Nothing is reported when the map has no layer entry.
            if (data != null && data.containsKey(LAYER_TYPE.layer)) {
                if (null != progressFunc) {
                    boolean hasData = !data.get(LAYER_TYPE.layer).isEmpty();
                    progressFunc.accept(hasData ? 1 : 0);
                }
            }
        } catch (Throwable e) {
            // With an error handler, the failed extent is handed to it and the run carries on.
            // Without one, the throwable is kept and the error flag makes later items return
            // early.
            if (errorHandler != null) {
                errorHandler.handle(extent);
                return;
            }
            this.e = e;
            error = true;
        } finally {
            // This runs on every path, early returns included, so a latch sized to the number of
            // extents reaches zero even when items are skipped or fail.
            count.countDown();
        }
    }

    @Override
    public void cancel() {
        // The cutter is cancelled before the flag is set; items handled after that return because
        // of the flag.
        cell.cancel();
        super.cancel();
    }
}
