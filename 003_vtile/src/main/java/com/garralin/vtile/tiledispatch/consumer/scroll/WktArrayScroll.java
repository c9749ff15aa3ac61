/*
 * Turns per-layer WKT regions into one tile layout per grid cell at a single level. init parses
 * each layer's WKT strings, rasterizes every geometry with ScanLine and unions the resulting "x_y"
 * cell keys per layer. It then merges all layers, so each cell's extra filter is a JSON object
 * mapping every layer that covers it to "all". For example, layer A covering {3_5, 4_5} and layer
 * B covering {4_5, 6_1} give 3_5 → {"A":"all"}, 4_5 → {"A":"all","B":"all"} and 6_1 → {"B":"all"}.
 * init must run before hasNext, next or getCount.
 */
package com.garralin.vtile.tiledispatch.consumer.scroll;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.ScanLine;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.layout.TileLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

/**
 * 需求-自定义切片范围-切片-仅支持wktArray方式
 */
public class WktArrayScroll implements ITileScroll {

    /**
     * Layer id to that layer's WKT region strings; stored as passed and only read in init.
     */
    Map<String,List<String>> layerRegionWktMap;

    /**
     * Cell key "x_y" to its layout; filled in init and also read by getCount.
     */
    Map<String, TileLayout> layoutMap;

    /**
     * Stays null until init, so hasNext and next fail if called first.
     */
    Iterator<TileLayout> iterator;

    private int level;

    IGridSystem grid;

    public WktArrayScroll(Map<String,List<String>> extents, IGridSystem grid, int level){
        this.layerRegionWktMap = extents;
        this.grid = grid;
        this.level = level;
    }

    @Override
    public boolean hasNext() {
        // Order follows HashMap value order, not grid order.
        return iterator.hasNext();
    }

    @Override
    public TileLayout next() {
        return iterator.next();
    }

    @Override
    public void init() {
        layoutMap = new HashMap<>();

        Iterator<String> layerIterator = this.layerRegionWktMap.keySet().iterator();
        // Reused for each WKT; rebuilt from every geometry before it is scanned.
        double[][] points = null;

        //假设当前只需要切一个格子层的情况
        Map<String, Set<String>> setMap = new HashMap<>();
        while(layerIterator.hasNext()) {
            String layerId = layerIterator.next();

            Set<String> result = new HashSet<>();
            List<String> wktList = layerRegionWktMap.get(layerId);
            for(int i = 0; i < wktList.size(); i++) {
                String wkt = wktList.get(i);
                try {
                    // Any parse or ScanLine failure becomes a RuntimeException naming the
                    // offending WKT, which stops init.
                    Geometry geom = new WKTReader().read(wkt);

                    points = ScanLine.create(geom);
                } catch (Exception e){
                    e.printStackTrace();
                    throw new RuntimeException(wkt + "不是标准的WKT");
                }

                ScanLine scanLine = new ScanLine(1, new Integer[] {level}, grid);
                scanLine.calculate(points);

                // Only the requested level is read from the single-level scan.
                Set<String> set = scanLine.getExtents().get(level);

                result.addAll(set);
            }

            setMap.put(layerId, result);
        }

        //并集
        Iterator<String> setKeyIterator = setMap.keySet().iterator();
        // The map must hold at least one layer; with an empty map, next() throws
        // NoSuchElementException.
        String firstSetKey = setKeyIterator.next();

        Set<String> firstSet = setMap.get(firstSetKey);

        Iterator<String> keysIterator = firstSet.iterator();

        GridExtent extent = null;
        while(keysIterator.hasNext()){
            String colrow = keysIterator.next();
            int x = Integer.valueOf(colrow.split("_")[0]);
            int y = Integer.valueOf(colrow.split("_")[1]);
            extent = grid.getExtent(level, x, y);
            JSONObject filterObj = new JSONObject(1);
            // The first layer's cells seed layoutMap, each with a one-entry filter.
            filterObj.put(firstSetKey, "all");
            layoutMap.put(colrow, new TileLayout(extent, filterObj.toJSONString()));
        }

        if(layerRegionWktMap.size() > 1){
            while(setKeyIterator.hasNext()){
                String layerKey = setKeyIterator.next();
                Set<String> colrowSet = setMap.get(layerKey);
                Iterator<String> colrowIterator = colrowSet.iterator();
                while(colrowIterator.hasNext()){
                    String colrow = colrowIterator.next();
                    // A cell already present gets this layer added to its filter JSON; otherwise a
                    // new layout is created with only this layer.
                    if(layoutMap.containsKey(colrow)){
                        TileLayout firstLayout = layoutMap.get(colrow);
                        String filter = firstLayout.getExtraFilter();
                        JSONObject obj = JSON.parseObject(filter);
                        obj.put(layerKey, "all");
                        firstLayout.setExtraFilter(obj.toJSONString());
                    } else {
                        int x = Integer.valueOf(colrow.split("_")[0]);
                        int y = Integer.valueOf(colrow.split("_")[1]);
                        extent = grid.getExtent(level, x, y);
                        JSONObject obj = new JSONObject(1);
                        obj.put(layerKey, "all");
                        TileLayout newlayout = new TileLayout(extent, obj.toJSONString());
                        layoutMap.put(colrow, newlayout);
                    }
                }
            }
        }

        iterator = layoutMap.values().iterator();
    }

    @Override
    public Long getCount() {
        return (long)layoutMap.size();
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void release() {

    }
}
