/*
 * Adds the removeOldTile flag to the dispatch task. Both update tasks pass it into each update
 * handler they build in init, so it has to be set before init to take effect.
 */
package com.garralin.vtile.tiledispatch.task.task.abstractclass;

import com.garralin.vtile.tiledispatch.task.task.update.TileLayerUpdateTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 瓦片更新任务
 */
public abstract class AbstractUpdateTask extends AbstractTileDispatchTask{

    Logger logger = LoggerFactory.getLogger(TileLayerUpdateTask.class);

    /**
     * 是否删除旧的瓦片
     */
    protected boolean removeOldTile = false;

    public AbstractUpdateTask(String name) {
        super(name);
    }
    public boolean isRemoveOldTile() {
        return removeOldTile;
    }

    /**
     * 是否删除旧的瓦片
     * @param removeOldTile
     */
    public void setRemoveOldTile(boolean removeOldTile) {
        this.removeOldTile = removeOldTile;
    }
}
