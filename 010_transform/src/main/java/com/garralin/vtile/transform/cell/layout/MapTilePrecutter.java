/*
 * Computes, for one grid cell, which layers of a vector service have data there and packs their
 * ids into a single tile layout. setMainLevel and setDown must run before init, which drops layers
 * not shown anywhere in levels mainLevel to mainLevel+down and builds a LayerTilePrecutter for
 * each remaining layer. cut clones the options for each layer and runs every layer cut on
 * executorService through cutLayer. dataUnion then waits on each result and writes the layers that
 * returned extents into a JSON map. mainLevel, down and filterLevel are pushed into every layer
 * precutter.
 */
package com.garralin.vtile.transform.cell.layout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.garralin.vtile.model.Constants;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.DataSetShell;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包含地图服务切图配置，图层渲染配置
 * 实现获取一张瓦片内，所有的需要渲染的图层、要素范围范围
 **/
public class MapTilePrecutter implements ITileLayoutPrecutter<GridExtent, List<TileLayout>> {

    Logger logger = LoggerFactory.getLogger(MapTilePrecutter.class);
    //服务
    private IVectorService server;
    /**
     * Layer precutters keyed by the layer-map key, filled only for layers that pass isLayerVisible
     * during init.
     */
    private Map<String, LayerTilePrecutter> cellMap;

    //并发控制
    protected ExecutorService executorService;

    //超时时间
    private static final int TIME_OUT = 240;

    //向下采样数
    protected int down = 0;

    /**
     * Guards init so that a second call keeps the existing cellMap.
     */
    protected boolean isInit = false;

    protected Integer mainLevel;
    protected Integer filterLevel;
    /**
     * True only when every layer precutter reports isSameFilter; an empty cellMap also gives true.
     */
    private boolean isSameFilter = true;

    public MapTilePrecutter(IVectorService server, ExecutorService executorService) {

        this.server = server;
        this.executorService = executorService;
    }

    /**
     * 初始化
     */
    @Override
    public void init() {

        if (isInit) {
            return;
        }
        this.isInit = true;

        Map<String, ILayer> layerMap = server.getLayerMap();

        Map<String, LayerTilePrecutter> cellMap = new HashMap<>();
        layerMap.forEach((name, layer) -> {
            if (!isLayerVisible(layer)) {
                return;
            }
            validateDatasetFilter(layer);
            cellMap.put(name, new LayerTilePrecutter(layer));
        });

        // filterLevel always follows mainLevel here, so every layer precutter filters at the main
        // level.
        filterLevel = mainLevel;
        // The setters run before cell.init so each layer precutter initialises with this map's
        // level settings and service.
        cellMap.values().forEach(cell -> {
            cell.setMainLevel(mainLevel);
            cell.setDown(down);
            cell.setFilterLevel(filterLevel);
            cell.setMapService(server);
            cell.init();
        });
        this.cellMap = cellMap;
        this.isSameFilter = !cellMap.values().stream().filter(cell -> !cell.isSameFilter()).findFirst().isPresent();
    }

    /**
     * mainLevel is unboxed here, so it must be set first. Levels mainLevel to mainLevel+down are
     * scanned in order, and a level with its own entry and any filter other than the always-false
     * "1 = 2" makes the layer visible. The first level with no entry decides instead, by whether
     * the layer's begin-end range overlaps the scan range. Example: mainLevel 10, down 2, level 10
     * filtered by "1 = 2" and level 11 missing gives visible if beginLevel <= 12 and endLevel >=
     * 10. A layer with "1 = 2" at every scanned level is dropped.
     */
    private boolean isLayerVisible(ILayer layer) {
        int start = mainLevel;
        int end = mainLevel + down;
        for (int i = start; i <= end; i++) {
            Map levelMap = layer.getLevelMap();
            if (!levelMap.containsKey(i)) {
                if (layer.getBeginLevel() <= end && layer.getEndLevel() >= start) {
                    return true;
                }
                logger.info("图层 {} 不在瓦片预热层级范围 {}~{} 内", layer.getId(), start, end);
                return false;
            }
            String currLevelFilter = layer.getLevelMap().get(i).getFilterExpression();
            if (!"1 = 2".equals(currLevelFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces double quotes with single quotes in the dataset filter at mainLevel, writing into
     * the dataset wrapped by DataSetShell. Any exception, such as a missing level entry or a
     * dataset of another type, is ignored and leaves the filter as it was.
     */
    private void validateDatasetFilter(ILayer layer) {
        try {
            ILayerLevel layerLevel = layer.getLevelMap().get(mainLevel);
            IDataSet datset = layerLevel.getDataSet();
            String dsFilter = datset.getFilter();
            if (StringUtils.isNotEmpty(dsFilter) && dsFilter.contains("\"")) {
                dsFilter = dsFilter.replace("\"", "'");
                ((DataSetShell) datset).getDataSet().setFilter(dsFilter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 切出图层
     */
    @Override
    public List<TileLayout> cut(GridExtent extent, TileCutOptions options) throws Exception {

        //解析要素过滤
        String extraSqlFilter = options.getExtraSqlFilter();
        // extraSqlFilter is a JSON object from layer key to filter string, and its values are cast
        // to String below. A null extraSqlFilter cuts every layer without an extra filter.
        HashMap<String, Object> filter = extraSqlFilter != null ? JSON.parseObject(extraSqlFilter, new TypeReference<HashMap<String, Object>>() {
        }) : null;

        //请求可能已经被取消了
        if (isCancel()) {
            return null;
        }
        Integer curLevel = extent.getLevel();

        /*********************************并发请求************************************/
        CompletableFuture<Object[]>[] promiseArr = server.getLayerMap().entrySet().stream().filter(entry -> {
            // When a filter map is given, layers missing from it or mapped to null are not cut.
            if (filter == null) {
                return true;
            }
            String layerKey = entry.getKey();
            if (filter.get(layerKey) == null) {
                return false;
            }
            return true;
        }).map(entry -> {
            ILayer layer = entry.getValue();
            String layerKey = entry.getKey();

            // Layers that begin deeper than the deepest cut level are skipped: with mainLevel 10
            // and down 2, a layer beginning at 13 gives no future.
            if (mainLevel + down < layer.getBeginLevel()) {
                return null;
            }

            String filterStrForLayer = null;
            if (filter != null) {
                filterStrForLayer = (String) filter.get(layerKey);
                // The value "all" clears the extra filter, so the layer is cut unfiltered.
                if ("all".equalsIgnoreCase(filterStrForLayer)) {
                    filterStrForLayer = null;
                }
            }
            // Each layer gets its own clone, so setting its filter leaves the caller's options and
            // the other layers' options untouched.
            TileCutOptions layerOptions = options.clone();
            layerOptions.setExtraSqlFilter(filterStrForLayer);
            CompletableFuture<Object[]> promise = cutLayer(extent, layer, layerOptions);
            return promise;
        }).filter(p -> p != null).toArray(CompletableFuture[]::new);
        // When no layer is left to cut, the result is null rather than an empty list.
        if (promiseArr.length == 0) {
            return null;
        }

        CompletableFuture<Void> promise = CompletableFuture.allOf(promiseArr);
        // The union runs on the common pool and waits on each layer future itself. The returned
        // list holds at most one layout, tagged with the shared filterLevel.
        CompletableFuture<List<TileLayout>> allData = CompletableFuture.supplyAsync(() -> {

            TileLayout result = dataUnion(promiseArr, extent);
            if (result != null) {
                result.setFilterLevel(filterLevel);
                List<TileLayout> list = new ArrayList<>(1);
                list.add(result);
                return list;
            }
            return null;
        });

        allData.exceptionally(e -> {
            //TODO:处理其他线程抛出的异常！
            throw new RuntimeException();
        });

        allData.join(); //等待所有线程数据请求成功后，再恢复主线程
        return allData.get();
    }


    /**
     * Runs the layer precutter on executorService. A failing cut completes the future
     * exceptionally, so the grid fails instead of leaving the layer out.
     */
    protected CompletableFuture<Object[]> cutLayer(GridExtent extent, ILayer layer, TileCutOptions options) {
        LayerTilePrecutter layerCell = cellMap.get(layer.getId());
        CompletableFuture<Object[]> promise = CompletableFuture.supplyAsync(() -> {
            List<GridExtent> layerExtent = null;
            try {
                logger.debug(layer.getId() + ": start");
                layerExtent = layerCell.cut(extent, options);
                logger.debug(layer.getId() + ": end");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The layer is returned with its extents so that dataUnion can read its id and label
            // from the result; the extent list may be null.
            return new Object[]{layer, layerExtent};
        }, executorService);
        return promise;
    }

    /**
     * 所有数据请求成功，响应后执行数据合并与输出
     */
    protected TileLayout dataUnion(CompletableFuture<Object[]>[] promiseArr, GridExtent extent) {


        //all data
        Map<String, String> layersMap = new HashMap<>(promiseArr.length); //map<layer_id,filter_id> ，控制图层级过滤比较少

        // Futures are read in array order, and each get waits at most TIME_OUT (240) seconds. A
        // layer that times out is logged and left out of the layout, while any other failure is
        // rethrown and fails the whole cut.
        for (int i = 0; i < promiseArr.length; i++) {
            Object[] o = null;
            try {
                if (isCancel()) {
                    return null;
                }
                o = promiseArr[i].get(TIME_OUT, TimeUnit.SECONDS);
            } catch (TimeoutException timeoutException) {
                logger.error("服务:" + server.getId() + "格网号" + extent.toString() + "请求超时");
                o = null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if(o!=null){
                ILayer layer = (ILayer) o[0];
                // A layer counts as present whenever its cut returned a list, even an empty one;
                // "all" marks it as unfiltered.
                if (o[1] != null) {
                    layersMap.put(layer.getId(), "all");

                    //标注也要放进去
                    if (layer.getLabel() != null && layer.getLabel().getType() != Constants.LABEL_TYPE.point) {
                        layersMap.put(layer.getId() + LayerBean.LABEL_SUFFIX, "all");
                    }
                }
            }
        }

        String layerStr = null;
        if (!layersMap.isEmpty()) {
            // For present layers a and b this gives a string such as {"a":"all","b":"all"}. When
            // no layer is present, the method returns null.
            layerStr = JSON.toJSONString(layersMap);
            return new TileLayout(extent, layerStr);
        }
        return null;
    }





    protected CompletableFuture<String> getEmptyPromise() {
        CompletableFuture<String> promise = CompletableFuture.supplyAsync(() -> null);
        return promise;
    }


    @Override
    public void setDown(int down) {
        this.down = down;
    }

    @Override
    public void setMainLevel(Integer mainLevel) {
        this.mainLevel = mainLevel;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean isCancel() {
        return false;
    }

    @Override
    public Integer getDown() {
        return down;
    }

    @Override
    public void setFilterLevel(Integer filterLevel) {

    }

    @Override
    public Integer getFilterLevel() {
        return filterLevel;
    }

    @Override
    public boolean isSameFilter() {
        return isSameFilter;
    }
}
