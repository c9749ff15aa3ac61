/*
 * Update handler for a vector service whose tiles hold several named layers; it can refresh only
 * some of the layers in each tile. The extra filter is read as a JSON object keyed by layer name.
 * When the filter's key count differs from the service's layer count, the fresh cut is merged with
 * the stored tiles, keeping each stored layer the filter does not name. Otherwise the cut output
 * is saved as it stands. Either way, the old tiles are removed or end-dated before the result is
 * saved with this handler's timestamp.
 */
package com.garralin.vtile.tiledispatch.consumer.handler.update;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.ITileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.ServerTileCutterCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.tools.varint.VarintReader;
import com.garralin.vtile.transform.writer.VarintWriter;
import com.garralin.vtile.transform.writer.Writer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * 服务更新
 */
public class VectorServerUpdateHandler extends AbstractUpdateHandler {

    long timestamp;

    IDocumentEncoder encoder;
    /**
     * Maps each layer name of the service to its field count minus one; for example, a layer with
     * 5 fields maps to 4. The map's keys also decide which layers a merge can copy.
     */
    Map<String, Integer> proSizeMap;
    public VectorServerUpdateHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, long timestamp, boolean removeOldTile) {
        super(executor, bufferSize, removeOldTile);
        this.cell = cell;
        this.saver = saver;
        // This must follow the cell assignment, because getProSizeMap reads the cell. A cell that
        // is not a ServerTileCutterCell fails the cast here.
        this.proSizeMap = getProSizeMap();
        this.timestamp = timestamp;
        this.encoder = new TileDataDocumentEncoder();

    }

    private Map<String, Integer> getProSizeMap() {
        Map<String, Integer> proSizeMap;
        ServerTileCutterCell serverCell = (ServerTileCutterCell) cell;
        IVectorService vectorService = serverCell.getServer();
        Map<String, ILayer> layerMap = vectorService.getLayerMap();
        proSizeMap = new HashMap<>(layerMap.size());
        layerMap.forEach((k, v) -> {
            proSizeMap.put(k, vectorService.getLayerFields(v).size() - 1);
        });
        return proSizeMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleItem(GridExtent extent, String extraFilter) {
        List<Object[]> data = null;
        try {
            if ((resume && saver.hasRecord(extent, timestamp)) || cancel) {
                return;
            }
            if (error) {
                return;
            }
            // A null filter parses to null, which sends the item down the no-merge branch.
            JSONObject filterObj = JSON.parseObject(extraFilter);
            data = cell.cut(extent, new TileCutOptions(extraFilter));
            int down = cell.getDown();
            GridExtent[] extents = extent.getDown(down);
            // A merge happens only for a service with more than one layer and only when the
            // filter's key count differs from the layer count. For example, with 3 layers, a
            // filter naming 1 layer merges, while a filter naming 3 layers, or no filter at all,
            // saves the cut as it is.
            if (null != filterObj && proSizeMap.size() != 1 && filterObj.size() != proSizeMap.size()) {
                // Stored tiles for every descendant extent are fetched as encoded bytes, keyed by
                // extent key.
                Map<String, byte[]> oldData = saver.getTiles(Arrays.asList(extents), null);
                data = mergeData(extent.getGrid(), data, oldData, filterObj);
            }
            else {
                data.forEach(item -> {
                    // Each writer is replaced in place by its byte content, so in both branches
                    // item[1] holds bytes by the time it is saved.
                    item[1] = ((Writer) item[1]).getData();
                });
            }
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

    /**
     * Builds one entry per extent key found in either the new cut or the stored tiles. A key
     * present in both gets the new writer plus the stored layers that the filter does not name. A
     * key that is only stored gets a fresh writer with just those layers. Each result holds a grid
     * extent rebuilt from its key, together with the byte content.
     */
    private List<Object[]> mergeData(IGridSystem grid, List<Object[]> data, Map<String, byte[]> oldDataMap, JSONObject filterObj) {
        int dataSize = data == null ? 0 : data.size();
        List<Object[]> list = new ArrayList<>(dataSize);
        Set<String> keys = new HashSet<>(dataSize);
        Map<String, VarintWriter> writerMap = new HashMap<>(dataSize);
        GridExtent extent;
        VarintWriter writer;
        String key = null;
        if (data != null) {
            for (Object item : data) {
                Object[] arr = (Object[])item;
                extent = (GridExtent) arr[0];
                writer = (VarintWriter) arr[1];
                key = extent.getKey();
                // If two cut items share a key, the later writer replaces the earlier one.
                writerMap.put(key, writer);
                keys.add(key);
            }
        }
        keys.addAll(oldDataMap.keySet());
        byte[] content = null;
        for (String extentKey : keys) {
            // 在新数据中，若旧数据中也有则合并未更新的图层
            if (data != null && writerMap.containsKey(extentKey)) {
                writer = writerMap.get(extentKey);
                if (oldDataMap.containsKey(extentKey)) {
                    byte[] oldData = oldDataMap.get(extentKey);
                    try {
                        addOldNotUpdateLayerIntoNewWriter(filterObj, writer, oldData);
                    } catch (Exception e) {
                        // Checked failures are turned into unchecked ones so they reach the catch
                        // in handleItem, which either passes the extent to the error handler or
                        // sets the error flag.
                        throw new RuntimeException(e);
                    }
                }
                content = writer.getData();
            } else {
                // 只在旧数据中
                if (oldDataMap.containsKey(extentKey)) {
                    writer = new VarintWriter();
                    byte[] oldData = oldDataMap.get(extentKey);
                    try {
                        addOldNotUpdateLayerIntoNewWriter(filterObj, writer, oldData);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    content = writer.getData();
                } else {
                    continue;
                }
            }
            list.add(new Object[]{getExtentFromKey(grid, extentKey), content});
        }
        return list;
    }

    private void addOldNotUpdateLayerIntoNewWriter(JSONObject filterObj, VarintWriter writer, byte[] oldData) throws Exception {
        // The reader is given the layer size map so it can find each layer's bytes in the stored
        // tile.
        VarintReader reader = new VarintReader(ByteBuffer.wrap(oldData), 4, proSizeMap);
        proSizeMap.keySet().forEach(l -> {
            // Layers named in the filter come only from the new cut. Every other known layer is
            // copied from the stored data when the stored tile has it.
            if (!filterObj.containsKey(l)) {
                ByteBuffer bytes = reader.getLayerBuffer(l);
                if (bytes != null) {
                    writer.addLayer(l, bytes.array());
                }
            }
        });
    }

    private GridExtent getExtentFromKey(IGridSystem grid, String key) {
        // Keys are read as level, x and y joined by underscores, so "12_3401_1620" gives level 12,
        // x 3401 and y 1620. A key in any other format fails while parsing.
        String[] splits = key.split("_");
        Integer level = Integer.valueOf(splits[0]);
        Integer x = Integer.valueOf(splits[1]);
        Integer y = Integer.valueOf(splits[2]);
        return grid.getExtent(level, x, y);
    }
}
