/*
 * Cuts one grid extent of a vector service into tiles by sending each layer to its own child cell
 * and then merging the output by sub-tile. init builds cellMap from the service's layers: the
 * layer id maps to a geometry cell, and id plus LABEL_SUFFIX maps to a cell for non-point labels.
 * init reads mainLevel and down, so setMainLevel (and setDown, if used) must be called first.
 * cutAsync picks layers by cutType, beginLevel and an optional JSON filter, and submits each cut
 * through cutLayer to the executor. dataUnion then waits on each future in turn and groups the
 * rows into one Writer per sub-extent. cancel sets a flag that is checked before submitting and
 * between waits, and passes the cancel on to every child cell.
 */
package com.garralin.vtile.transform.cell;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.Constants.LABEL_TYPE;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.DataSetShell;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.enums.LAYER_TYPE;
import com.garralin.vtile.transform.enums.TILE_TYPE;
import com.garralin.vtile.transform.enums.TILE_VERSION_ENUM;
import com.garralin.vtile.transform.writer.Writer;
import com.garralin.vtile.transform.writer.WriterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerTileCutterCell implements ITileCutterCell<GridExtent, List<Object[]>>
{
    private static Logger logger = LoggerFactory.getLogger(ServerTileCutterCell.class);

    protected IVectorService server;

    protected ExecutorService executorService;

    /**
     * tileVersion and tileType together select the Writer that WriterManager returns for each
     * sub-extent in dataUnion.
     */
    protected TILE_VERSION_ENUM tileVersion = TILE_VERSION_ENUM.v2_0;
    
    protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
    
    /**
     * all cuts geometry and labels, layer skips label-only layers and separate label cells, and
     * label keeps only layers that have labels.
     */
    protected LAYER_TYPE cutType = LAYER_TYPE.all;
    
    /**
     * Filled by init and looked up by cutLayer; a missing key makes that layer's cut complete
     * empty.
     */
    protected Map<String, ITileCutterCell<GridExtent, List<Object[]>>> cellMap = new HashMap<>();
    
    /**
     * Applied separately to each layer future in dataUnion, so with n futures the worst-case wait
     * is n times 60 seconds.
     */
    private static final int TIME_OUT = 60000;
    
    /**
     * Number of extra levels below the extent's level to warm up; with level 10 and down 2, the
     * range is levels 10 to 12. It is copied into each child cell before every cut.
     */
    protected int down = 0;
    
    /** 是否返回构建的writer对象，而不是序列化后的瓦片数据 */
    protected boolean returnWriter = false;
    
    /**
     * First level of the warm-up range, read by isLayerVisible and validateDatasetFilter during
     * init; a null value makes init fail on unboxing.
     */
    protected Integer mainLevel;
    
    /**
     * volatile so a cancel called on one thread is seen by the thread running dataUnion and by
     * later cutLayer calls.
     */
    private volatile boolean cancel=false;
    
    public ServerTileCutterCell(IVectorService server, ExecutorService executorService) {
        this.server = server;
        // Every layer cut is submitted to this pool, so a null or shut-down pool is refused at
        // construction; server itself is not checked.
        if (executorService == null) {
            throw new RuntimeException("缺少执行任务需要的线程池");
        }
        if (executorService.isShutdown() || executorService.isTerminated()) {
            throw new RuntimeException("提供的线程池不可用");
        }
        this.executorService = executorService;
    }
    
    /**
     * 构造器
     * @param server ：网格服务
     * @param executorService ：异步计算协处理器
     * @param type ：切片范围，是图层、注记还是全部
     */
    public ServerTileCutterCell(IVectorService server, ExecutorService executorService, LAYER_TYPE type)
    {
        this(server, executorService);
        this.cutType = type;
    }
    
    /**
     * Returns null rather than a future when no layer qualifies, so callers such as cut must test
     * for null before waiting.
     */
    public CompletableFuture<List<Object[]>> cutAsync(GridExtent extent, TileCutOptions options) throws Exception
    {
        if (cutType == null) {
            throw new Exception("not support type named:" + cutType);
        }
        if(Log4jUtil.isDiagnoseEnable())
        {
            int level = extent.getLevel();
            if(down > 0)
            {
                logger.info("开始处理网格：{}_{}_{} 瓦片预热{}~{}级",
                        extent.getX(), extent.getY(), level, level, level+down);
            }
            else
            {
                logger.info("开始处理网格：{}_{}_{} 瓦片预热",
                        extent.getX(), extent.getY(), extent.getLevel());
            }
        }

        // The filter is a JSON object that maps a layer key, or key plus LABEL_SUFFIX, to an SQL
        // filter string; the value "all" means that key is cut without a filter. For example
        // {"roads":"all"} cuts roads unfiltered and skips every layer not named in the map.
        String extraSqlFilter = options.getExtraSqlFilter();
        HashMap<String, Object> filter;
        if(extraSqlFilter != null) {
            filter = JSON.parseObject(extraSqlFilter, new TypeReference<HashMap<String, Object>>() {
            });
        } else {
            filter = null;
        }
        
        Integer level = extent.getLevel();
        Stream<Map.Entry<String, ILayer>> stream = server.getLayerMap().entrySet().stream();
        
        //每个图层开始切片返回异步对象，之后再逐个等待数组中的异步结果
        //这种写法可以实现多图层的图层 注记 并行切图
        CompletableFuture<List<Object[]>>[] promiseArr 
                = stream
                .filter(entry -> isLayerNeedCut(filter, entry))
                .flatMap((entry) -> {
                    ILayer layer =  entry.getValue();
                    // Returning null from flatMap is treated by Stream as an empty stream, so the
                    // layer contributes no futures.
                    if(cutType == LAYER_TYPE.layer && layer.getLabelOnly()) {
                        return null;
                    }
                    if(cutType == LAYER_TYPE.label && !layer.isHaveLabel()) {
                        return null;
                    }
                    
                    //当前级别（瓦片预热也同样处理）忽略 beginlevel 以下的级别
                    if(level + down < layer.getBeginLevel()) {                        
                        return null;
                    }
                    
                    String layerKey = entry.getKey();
                    String filterStrForLayer = null;
                    Stream<CompletableFuture<List<Object[]>>> promiseStream = Stream.empty();
                    if(filter != null)
                    {
                        filterStrForLayer = (String)filter.get(layerKey);
                        if("all".equalsIgnoreCase(filterStrForLayer))
                        {
                            filterStrForLayer = null;
                        }
                    }
                    // Options are cloned for each future so each one carries its own extra filter
                    // without changing the caller's options or the other futures.
                    TileCutOptions layerOptions = options.clone();
                    layerOptions.setExtraSqlFilter(filterStrForLayer);
                    CompletableFuture<List<Object[]>> promise;
                    // The geometry cell is skipped only in label mode for non-point labels; point
                    // labels live inside the geometry layer, so in label mode that layer's own
                    // cell is still cut.
                    if(!(cutType == LAYER_TYPE.label
                            && layer.getLabel() != null && layer.getLabel().getType() != LABEL_TYPE.point))
                    {
                        promise = cutLayer(extent, layer, cutType, layerOptions);
                        promiseStream = Stream.of(promise);
                    }
                    // A non-point label gets a second future from the LABEL_SUFFIX cell, using the
                    // filter stored under the label key.
                    if(layer.getLabel() != null && layer.getLabel().getType() != LABEL_TYPE.point
                            && cutType != LAYER_TYPE.layer)
                    {
                        if(filter != null)
                        {
                            filterStrForLayer = (String)filter.get(layerKey + LayerBean.LABEL_SUFFIX);
                            if("all".equalsIgnoreCase(filterStrForLayer))
                            {
                                filterStrForLayer = null;
                            }
                        }
                        layerOptions = options.clone();
                        layerOptions.setExtraSqlFilter(filterStrForLayer);
                        //若图层非点图层则，还应检查并切注记部分，对非点图层标注独立存放拼接
                        promise = cutLayer(extent, layer, LAYER_TYPE.label, layerOptions);
                        //点要素存储在同一层下，只需 异步运行图层切片即可
                        //否则，递归不同图层，切片层和注记层
                        promiseStream = Stream.concat(promiseStream, Stream.of(promise));
                    }
                    
                    return promiseStream;
                })
                .filter(p -> p != null)
                .toArray(size -> new CompletableFuture[size]);
        if(promiseArr.length == 0) {
            return null;
        }
        CompletableFuture.allOf(promiseArr);
        
        // supplyAsync without an executor runs dataUnion on the common fork-join pool; its
        // blocking waits are on tasks running in executorService.
        CompletableFuture<List<Object[]>> allData = CompletableFuture.supplyAsync(()->{
            List<Object[]> result = dataUnion(promiseArr, extent);
            return result;
        });
        
        return allData;
    }

    /**
     * 判断当前图层是否需要切图
     * @param filter
     * @param entry
     * @return
     */
    private static boolean isLayerNeedCut(HashMap<String, Object> filter, Map.Entry<String, ILayer> entry) {
        // 未指定过滤条件时，所有图层都需要切图
        if(filter == null) {
            return true;
        }
        
        String layerKey = entry.getKey();

        // A layer passes if the filter names either its geometry key or its label key; the value
        // "all" counts, because it is non-null.
        if(filter.get(layerKey) == null && filter.get(layerKey + LayerBean.LABEL_SUFFIX) == null)
        {
            return false;
        }
        return true;
    }

    @Override
    public void setMainLevel(Integer mainLevel)
    {
        this.mainLevel = mainLevel;
    }
    
    /**
     * 获取一个图层的瓦片切片结果 （已异步并行执行）
     * @param extent
     * @param layer
     * @param type
     * @param options
     * @return
     */
    protected CompletableFuture<List<Object[]>> cutLayer(GridExtent extent, ILayer layer, LAYER_TYPE type, TileCutOptions options) {
        // 计算当前图层所有瓦片
        String layerId = layer.getId();
        // Only a non-point label cut uses the suffixed key; a point label cut in label mode uses
        // the plain layer id.
        if(layer.getLabel() != null && layer.getLabel().getType() != LABEL_TYPE.point &&
                type == LAYER_TYPE.label)
        {
            layerId += LayerBean.LABEL_SUFFIX;
        }
        final String finalLayerId = layerId;
        
        // The cell is missing when init judged the layer invisible, or the layer is label-only and
        // the plain key was asked for; the result is then an empty future.
        ITileCutterCell<GridExtent, List<Object[]>> cell  = cellMap.get(finalLayerId);
        if(cell == null || isCancel())
        {
            return getEmptyPromise();
        }
        // Set on every call so the child cell warms the same level range as this cell.
        cell.setDown(down);
        // 将计算任务提交到线程池
        CompletableFuture<List<Object[]>> promise = CompletableFuture.supplyAsync(() -> {
            List<Object[]> grid = null;
            try
            {
                grid = cell.cut(extent, options);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
            
            // A null or empty cut becomes a null result, which dataUnion logs and skips.
            if(grid == null || grid.isEmpty())
            {
                return null;
            }
            try {
                // Each child row is reshaped to [layerId, subExtent, tile bytes, isExceed], the
                // layout that dataUnion reads by index.
                List<Object[]> gridList = grid.stream().map((Object[] objArr) -> {
                    return new Object[] {
                            finalLayerId,//layerId
                            objArr[0],//GridExtent
                            objArr.length > 1 ? objArr[1] : null,//MVT
                            objArr[2]//IsExceed
                    };
                }).collect(Collectors.toList());
                
                return gridList;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }            
        }, executorService);
        promise.exceptionally(e -> {
            throw new RuntimeException(e);
        });
        
        return promise;
    }
    
    /**
     * 拼接切片结果
     * 当前级别、预热多级时有可能拼接
     * @param promiseArr
     * @param extent
     * @return
     */
    protected List<Object[]> dataUnion(CompletableFuture<List<Object[]>>[] promiseArr, GridExtent extent) {
        //拼接服务图层的所有瓦片数据到一起，数据格式结构为：
        //数组 [[图层id，网格位置，瓦片二进制，是否超限],[图层id，网格位置，瓦片二进制，是否超限],...]
        //为了保证拼接时，不需要遍历所有的网格位置元素，需要拼接的结构为：
        //Map, key为网格位置，value为Writer，里面保存图层id和对应的二进制
        Map<GridExtent, Writer> writerMap = new LinkedHashMap<>();
        for(int i = 0; i < promiseArr.length; i++) {
            List<Object[]> data = null;
            try
            {
                // Checked before each wait, so a cancel stops the merge before the next layer is
                // read.
                if(isCancel()) {
                    return null;
                }
                // Waits up to TIME_OUT milliseconds per layer. On timeout that layer is left out and
                // the tile is built from the rest. Any other failure aborts the whole extent.
                data = promiseArr[i].get(TIME_OUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException timeoutException) {
                logger.error(Log4jUtil.MARKER_DIAG, "服务网格 {}({}_{}_{}) 瓦片预热超时",
                        server.getId(), extent.getX(), extent.getY(), extent.getLevel());
                data = null;
            } catch (Exception e) {
                logger.error(Log4jUtil.MARKER_DIAG, "服务网格 {}({}_{}_{}) 瓦片预热异常！",
                        server.getId(), extent.getX(), extent.getY(), extent.getLevel());
                throw new RuntimeException(e);
            }
            
            // A null here covers a timeout, an empty cut and a missing cell alike.
            if(data == null) {
                if(Log4jUtil.isDiagnoseEnable()) {
                    logger.info("网格 {}_{}_{} 瓦片预热结果为空",
                            extent.getX(), extent.getY(), extent.getLevel());
                }
                continue;
            }
            
            int len = data.size();
            if(Log4jUtil.isDiagnoseEnable()) {
                logger.info("准备保存图层 {} 的瓦片 {} 个", (i + 1), len);
            }
            Object[] objArr = null;
            GridExtent subExtent = null;
            String layerId = null;
            byte[] info = null;
            Boolean isExceed = null;
            for(int j = 0; j < len; j++) {
                objArr = data.get(j);
                layerId = (String)objArr[0];
                subExtent = (GridExtent)objArr[1];
                info = (byte[]) objArr[2];//这里主要是mvt二进制
                isExceed = (Boolean) objArr[3];
                // Empty blobs are skipped so that no Writer is created for a sub-extent that has
                // no data.
                if(info == null || info.length == 0)
                {
                    continue;
                }

                Writer writer = null;
                // The first layer with data for a sub-extent creates its writer and later layers
                // add to it; if roads and rivers both yield tile 5_3_10, one writer holds both
                // layers.
                if(!writerMap.containsKey(subExtent)) {
                    writer = WriterManager.getWriter(tileType, tileVersion);
                    writerMap.put(subExtent, writer);
                } else {
                    writer = writerMap.get(subExtent);
                }
                writer.addLayer(layerId, info);
                // Exceed only ever turns on; a later layer with false does not clear a flag set by
                // an earlier one.
                if(isExceed)
                {
                    writer.setExceed(isExceed);
                }
            }
            
        }//end for
        // Checked again after all the waits so that partly merged tiles are dropped rather than
        // returned.
        if(isCancel()) {
            if(Log4jUtil.isDiagnoseEnable()) {
                logger.error("已放弃网格：{} 瓦片预热。可能存在不完整的瓦片，因此需要放弃保存当前瓦片！", extent.getCodeXYL());
            }
            return null;
        }
        List<Object[]> result = new ArrayList<>();
        // Each result row is [subExtent, writer] when returnWriter is set, otherwise [subExtent,
        // serialized bytes from getData].
        if(returnWriter) {//返回的是writer，不进行数据的序列化操作
            writerMap.forEach((subExtent, writer) -> {
                result.add(new Object[] {subExtent, writer});
            });
        } else {
            writerMap.forEach((subExtent, writer) -> {
                result.add(new Object[] {subExtent, writer.getData()});
            });
        }
        
        if(Log4jUtil.isDiagnoseEnable())
        {
            logger.info("已完成网格：{}_{}_{} 瓦片预热",
                    extent.getX(), extent.getY(), extent.getLevel());
        }
        return result;
    }
    
    @Override
    public void setDown(int down)
    {
        this.down = down;
    }

    @Override
    public Integer getDown()
    {
        return this.down;
    }
    
    public Map<String, ITileCutterCell<GridExtent, List<Object[]>>> getCellMap()
    {
        return cellMap;
    }

    /**
     * 初始化ServerTileCutterCell
     */
    @Override
    public void init()
    {
        // 初始化每个图层的LayerTileCutterCell
        Iterator<ILayer> iterator = server.getLayerMap().values().iterator();
        while(iterator.hasNext()) {
            ILayer layer = iterator.next();
            // Layers with no visible level in mainLevel..mainLevel+down get no cell at all, so
            // cutLayer later returns an empty future for them.
            if(!isLayerVisible(layer)) {
                continue;
            }
            //切片前将数据集filter中的双引号替换为单引号
            validateDatasetFilter(layer);
            
            if(!layer.getLabelOnly())
            {
                // Label-only layers get no geometry cell; the label cell below is added only for
                // non-point labels.
                cellMap.put(layer.getId(), new LayerTileCutterCell(layer, LAYER_TYPE.layer));
            }
            if(layer.getLabel() != null && layer.getLabel().getType() != LABEL_TYPE.point)
            {
                cellMap.put(layer.getId() + LayerBean.LABEL_SUFFIX, new LayerTileCutterCell(layer, LAYER_TYPE.label));
            }
            //对map上的LayerTileCutterCell对象设置mapservice并调用自身的init方法
            cellMap.values().forEach(lcell -> {
                ((LayerTileCutterCell) lcell).setMapService(server);
                // This loop sits inside the while, so cells added for earlier layers are given the
                // service and initialised again on every later iteration; a child cell's init must
                // therefore tolerate repeated calls.
                lcell.init();
            });
        }
    }
    
    /**
     * Replaces double quotes with single quotes in the main level's dataset filter, so name = "A"
     * becomes name = 'A'. Any failure, such as no level at mainLevel or a dataset that is not a
     * DataSetShell, is swallowed so that init continues.
     */
    private void validateDatasetFilter(ILayer layer)
    {
        try
        {
            ILayerLevel layerLevel = layer.getLevelMap().get(mainLevel);
            IDataSet dataSet = layerLevel.getDataSet();
            
            String dsFilter = dataSet.getFilter();
            if(StringUtils.isNotEmpty(dsFilter) && dsFilter.contains("\""))
            {
                dsFilter = dsFilter.replace("\"", "'");
                ((DataSetShell)dataSet).getDataSet().setFilter(dsFilter);
            }
        }
        catch(Exception ex) {}
    }
    
    /**
     * 判断图层在 mainLevel ~ mainLevel+down 的预热层级范围内是否可见
     * @param layer
     * @return
     */
    private boolean isLayerVisible(ILayer layer)
    {
        // Levels are walked from start to end. The first level missing from levelMap decides the
        // result by whether beginLevel..endLevel overlaps the range. A configured level returns
        // true unless its filter is "1 = 2". For example, with mainLevel 5 and down 2, level 5 set
        // to "1 = 2", level 6 unconfigured and the layer spanning 3..20, the check returns true at
        // level 6.
        int start = mainLevel;
        int end = mainLevel+down;
        for(int i = start; i <= end; i++) {
            Map levelMap = layer.getLevelMap();
            if(!levelMap.containsKey(i)) {
                //未配置该层级时，根据图层的beginlevel和endlevel判断
                if(layer.getBeginLevel() <= end && layer.getEndLevel() >= start)
                {
                    return true;
                }
                else
                {
                    logger.info("图层 {} 不在瓦片预热层级范围 {}~{} 内", layer.getId(), start, end);
                    return false;
                }
            }
            //过滤条件为 1 = 2 的层级视为不可见
            String currLevelFilter = layer.getLevelMap().get(i).getFilterExpression();
            // The match is on the exact text "1 = 2"; any other spacing counts as a real filter.
            if(!"1 = 2".equals(currLevelFilter))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception
    {
        CompletableFuture<List<Object[]>> allData = cutAsync(extent, options);
        
        // Null means no layer qualified, and it is passed on to the caller unchanged.
        if(allData == null)
        {
            return null;
        }
        allData.exceptionally(e -> {
            throw new RuntimeException();
        });
        
        // join rethrows a failure from dataUnion wrapped in a CompletionException; on success get
        // returns the already-completed list.
        allData.join();
        return allData.get();
    }

    @Override
    public void cancel()
    {
        // The flag is set before forwarding so that cutLayer stops submitting work while the
        // children are still being cancelled.
        cancel = true;
        cellMap.values().forEach(tileCutterCell -> tileCutterCell.cancel());
    }

    public IVectorService getServer()
    {
        return server;
    }

    @Override
    public boolean isCancel()
    {
        return cancel;
    }

    public boolean isReturnWriter()
    {
        return returnWriter;
    }

    public void setReturnWriter(boolean returnWriter)
    {
        this.returnWriter = returnWriter;
    }

    /**
     * Completes with null on the common pool; dataUnion treats it like a layer that produced
     * nothing.
     */
    protected CompletableFuture<List<Object[]>> getEmptyPromise()
    {
        CompletableFuture<List<Object[]>> promise = CompletableFuture.supplyAsync(() -> {return null;});
        return promise;
    }

    public void setMapService(IVectorService vectorService)
    {
        // Only the field changes; existing cells in cellMap keep the service they were given
        // during init.
        this.server = vectorService;
    }

    public IVectorService getMapService()
    {
        return server;
    }
}
