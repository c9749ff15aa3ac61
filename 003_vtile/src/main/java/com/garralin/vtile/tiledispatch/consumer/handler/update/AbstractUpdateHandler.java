/*
 * Base for update handlers. It offers two ways to deal with the tiles an update replaces: stamping
 * them with an end time or removing them. Subclasses choose between the two using removeOldTile.
 */
package com.garralin.vtile.tiledispatch.consumer.handler.update;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.handler.TileListCutHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AbstractUpdateHandler extends TileListCutHandler {

    // 是否会删除原始的瓦片数据
    protected boolean removeOldTile = false;

    public AbstractUpdateHandler(ExecutorService executor, int bufferSize, boolean removeOldTile) {
        super(executor, bufferSize);
        this.removeOldTile = removeOldTile;
    }

    public void updateOldTileEndTime(GridExtent extent, List<Object[]> data, Long time) {
        int down = cell.getDown();
        // The extent is expanded down cell.getDown() levels, so every descendant extent returned
        // here is handled along with it.
        GridExtent[] extents = extent.getDown(down);
        saver.setEndTime(Arrays.asList(extents), time);
    }

    protected void removeOldTile(GridExtent extent) {
        int down = cell.getDown();
        GridExtent[] extents = extent.getDown(down);
        saver.remove(Arrays.asList(extents));
    }
}
