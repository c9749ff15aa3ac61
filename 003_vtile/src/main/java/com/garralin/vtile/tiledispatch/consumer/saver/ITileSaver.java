/*
 * Contract for a tile store. Callers run init, with or without a task logger, before any other
 * call. After that, items are persisted in batches or one at a time through a caller-supplied
 * IDocumentEncoder. Tiles carry begin and end timestamps that can be set per extent list. Stored
 * bytes are read back, keyed by string, for either GridExtent lists or string key sets, with a
 * modify-time argument.
 */
package com.garralin.vtile.tiledispatch.consumer.saver;

import com.garralin.vtile.manager.task.log.ITaskLogger;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ITileSaver {

    public void init(ITaskLogger logger);

    public void init();

    public <T> void save(List<T> batchData, IDocumentEncoder<T> encoder);

    public <T> void saveItem(T data, IDocumentEncoder<T> encoder);

    public void setEndTime(List<GridExtent> batchData, long endTime);

    public <T> void updateEndTimeAndSave(List<T> cells, long endTime, IDocumentEncoder<T> encoder);

    public void setBeginTime(List<GridExtent> batchData, long beginTime);

    /**
     * Both getTiles overloads return a map from a string tile key to its stored bytes; one takes
     * grid extents and the other takes keys directly.
     */
    public Map<String, byte[]> getTiles(List<GridExtent> batchData,Long modifyTime);

    public Map<String, byte[]> getTiles(Set<String> batchData,Long modifyTime);

    public void updateTiles(Map<String, byte[]> batchData);

    public void remove(List<GridExtent> batchData);

    public boolean hasRecord(GridExtent tile);

    /**
     * Variant of hasRecord that also receives a begin timestamp, so implementations can narrow the
     * existence check by time.
     */
    public boolean hasRecord(GridExtent tile, Long beginTime);

    public void removeAndUpdateEndTime(GridExtent tile, Long timestamp, Long endTime);
}
