/*
 * Cuts one grid cell of a vector layer into encoded tile bytes for that cell and for the sub-cells
 * up to `down` levels below it. `cut` first finds a configured layer level and builds a buffered
 * query extent, reprojecting it when dynamic projection is on. It then queries feature ids, pushes
 * each id into a `ProcessList` that feeds a `CutTileProcesser`, and waits for the work to finish.
 * Finally it collects each non-empty, non-virtual holder result. `init` must run after
 * `setMapService` for projection to take effect, and `filterExtentByLevel` trims the holder tree
 * when the first configured level lies below the cell's own level.
 */
package com.garralin.vtile.transform.cell;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.spatial.proj.GeometryProject;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.cell.abstractclass.AbstractLayerTileCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.cell.process.CutTileProcesser;
import com.garralin.vtile.transform.cell.process.IProcesser;
import com.garralin.vtile.transform.cell.process.ProcessList;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;
import com.garralin.vtile.transform.dataholder.screenextent.impl.ScreenExtentArray;
import com.garralin.vtile.transform.dataholder.shovel.ScreenLoctionManager;
import com.garralin.vtile.transform.enums.LAYER_TYPE;
import com.garralin.vtile.transform.enums.TILE_TYPE;
import com.garralin.vtile.transform.enums.TILE_VERSION_ENUM;
import com.garralin.vtile.transform.writer.Writer;
import com.garralin.vtile.transform.writer.WriterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerTileCutterCell extends AbstractLayerTileCell implements ITileCutterCell<GridExtent, List<Object[]>> {
    // 单个网格要素数量过多的告警阈值
    public static final long TILE_FEATURE_COUNT_TOOMUCH = 5000000l;
    // 瓦片类型，默认vector_tile
    protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
    // 瓦片版本，默认v2_0
    protected TILE_VERSION_ENUM tileVersion = TILE_VERSION_ENUM.v2_0;
    // 数据库链接
    protected ITable table;

    Logger logger = LoggerFactory.getLogger(LayerTileCutterCell.class);

    //单线程最大处理数据量
    protected long MAX_SINGLE_THREAD_SIZE = 100000;

    // 投影配置
    private IVectorService mapService;

    /**
     * Set only by `init`; it stays false when no map service was set or its projection config is
     * missing or disabled.
     */
    private boolean isProject = false;

    /**
     * Keeps the default tile type (`vector_tile`) and version (`v2_0`).
     */
    public LayerTileCutterCell(ILayer layer, LAYER_TYPE isVectorCellOrLabelCell) {
        this.layer = layer;
        this.isVectorCellOrLabelCell = isVectorCellOrLabelCell;
    }

    /**
     * Reads the projection switch from the map service, so `setMapService` has to be called before
     * this for projection to apply.
     */
    @Override
    public void init() {
        if (null != this.mapService) {
            this.isProject = (null != this.mapService.getProjConfig() && this.mapService.getProjConfig().isProject);

            if (this.isProject) {
                logger.info("图层{}已开启动态投影", layer.getId());
            }
        }
    }

    public LayerTileCutterCell(ILayer layer, LAYER_TYPE isVectorCellOrLabelCell, TILE_VERSION_ENUM tileVersion, TILE_TYPE tileType) {
        this.layer = layer;
        this.isVectorCellOrLabelCell = isVectorCellOrLabelCell;
        // 设置瓦片版本
        this.tileVersion = tileVersion;
        // 设置瓦片类型
        this.tileType = tileType;
    }

    @Override
    public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {
        return cut(extent, options.getExtraSqlFilter(), options.getStart(), options.getLimit(), options.getLimitMark());
    }

    /**
     * Returns null rather than an empty list when there is nothing to produce: a label cell on a
     * layer without labels, cancellation, no configured level, or no query hits. Otherwise it
     * returns one `{extent, bytes, isExceed}` row per usable holder.
     */
    private List<Object[]> cut(GridExtent extent, String extraSqlFilter, int start, int limit, Boolean limitMark)
            throws Exception {
        if (!this.layer.isHaveLabel() && this.isVectorCellOrLabelCell == LAYER_TYPE.label)
            return null;
        if (isCancel())
            return null;
        logger.debug("图层" + this.layer.getId() + " 网格 " + extent.toString() + " 过滤sql " + extraSqlFilter);
        boolean isLable = LAYER_TYPE.label == isVectorCellOrLabelCell;
        Integer extentLevel = extent.getLevel();
        int currentLevel = extentLevel;
        int endLevel = currentLevel + this.down;

        // Searches from the cell's level down through `down` deeper levels for the first
        // configured one; for example, level 10 with `down` = 3 tries 10, 11, 12 and 13, and gives
        // up after 13.
        ILayerLevel layerLevel = layer.getLevelMap().get(extentLevel);
        while (layerLevel == null && currentLevel < endLevel)
            layerLevel = layer.getLevelMap().get(++currentLevel);
        if (layerLevel == null) return null;

        int bufferSize = layerLevel.getDataSet().getDataService().getBean()
                .getAdvancedOptions().getBufferSize();
        // The buffer is stored on the extent and also widens the query polygon, so features just
        // outside the cell edge are still fetched.
        extent.setBufferSize(bufferSize);
        String wkt = extent.getExtentByBuffer(bufferSize).getWkt();

        IDataSet dbDataSet = layerLevel.getDataSet();

        ITable table = dbDataSet.getDataService().getTable();
        ScreenLoction screenLoction = ScreenLoctionManager.getScreenLoction(this.layer, this.isVectorCellOrLabelCell,
                table.spatialInfo().getGeometryType(), extent, this.down);
        if (StringUtils.isNotEmpty(extraSqlFilter)) {
            // Double quotes in the extra filter become single quotes before the filter is put into
            // the query.
            extraSqlFilter = extraSqlFilter.replace("\"", "'");
        }

        if (this.isProject) {
            // 服务原始srid
            int srid = mapService.getBean().getSrid();
            // 需要截图的srid
            int toSrid = mapService.getProjConfig().tSrid;

            // The query polygon is built in the target SRID, so it is transformed back into the
            // service's own SRID to match the stored geometries; when the two SRIDs are equal, no
            // transform is done.
            if (toSrid != srid) {
                String originSrsExtent = GeometryProject.transformWKT(wkt, toSrid, srid);
                wkt = originSrsExtent;
            }
        }

        QueryFilter filter = buildFilter(dbDataSet, table, wkt, extent, extraSqlFilter, start, limit);
        // 空间查询
        long queryStart = 0L;
        if (Log4jUtil.isDiagnoseEnable()) {
            queryStart = System.currentTimeMillis();
            logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}_{}_{}) 空间查询开始{}", layer.getId(), extent.getX(), extent.getY(),
                    extent.getLevel(), isLable ? " - for注记" : "");
        }
        List<Object[]> iList = table.mapDao().queryArray(filter, 1000);
        int hitCount = null != iList ? iList.size() : 0;
        if (Log4jUtil.isDiagnoseEnable()) {
            double querySeconds = (System.currentTimeMillis() - queryStart) * 1.0 / 1000;
            logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}_{}_{}) 查询结束, count: {}, 耗时: {} s", layer.getId(), extent.getX(),
                    extent.getY(), extent.getLevel(),
                    hitCount, String.format("%.3f", querySeconds));
        }

        // This is only a logged warning; processing continues whatever the count.
        if (hitCount >= TILE_FEATURE_COUNT_TOOMUCH) {
            logger.warn("【性能警告】：当前网格 {}({}_{}_{}) 数据量太大: {}，请优化配图和瓦片预热级别!", layer.getId(), extent.getX(),
                    extent.getY(), extent.getLevel(), hitCount);
        }

        if (0 == hitCount) { // 未查询到数据
            if (Log4jUtil.isDiagnoseEnable()) {
                logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}_{}_{}) 未查询到数据，无需处理", layer.getId(), extent.getX(), extent.getY(),
                        extent.getLevel());
            }
            return null;
        }

        Boolean isExceed = false;
        // A result size equal to the limit is treated as a sign that more rows exist beyond the
        // page, and every returned row carries that flag.
        if (limitMark) {
            if (limit == iList.size()) {
                isExceed = true;
            }
        }

        // 数据量比较大的情况下，启用多线程编码
        boolean isUseMultiThread = iList.size() > (this.MAX_SINGLE_THREAD_SIZE);
        Class<? extends Writer> writerClass = WriterManager.getWriterClass(this.tileType, this.tileVersion,
                isUseMultiThread);
        ExtentDataHolderArray extentDataHolderArray = new ScreenExtentArray(extent, this.down, writerClass);
        // The cell's own level and the level actually found are passed, so the holder tree is
        // trimmed only when the lookup skipped levels.
        filterExtentByLevel(extentDataHolderArray, extentLevel, layerLevel.getLevel());
        // Holders are prepared before any feature is pushed and are closed by `end` only after all
        // processing has finished.
        extentDataHolderArray.begin();
        // 启用多线程编码
        ProcessList<GeoBuffer> process = new ProcessList<>(isUseMultiThread);

        IProcesser cutTileProcesser = new CutTileProcesser(this, layer, extentDataHolderArray, screenLoction);
        if (this.isProject) {
            process.setProject(this.isProject, layer.getDataService().getOriginSrid(), this.mapService.getProjConfig().tSrid);
        }
        process.init(table, cutTileProcesser);

        // 将命中的数据推送到队列
        for (Iterator<Object[]> iterator = iList.iterator(); iterator.hasNext(); ) {
            if (isCancel())
                return null;
            // Only the first column of each hit row, used as the feature id, goes into the queue.
            Object id = iterator.next()[0];
            process.push(id);
        }
        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info("网格 {}_{}_{} 开始处理数据",
                    extent.getX(), extent.getY(), extent.getLevel());
            queryStart = System.currentTimeMillis();
        }
        // The timing logged next covers only this call; the wait for worker threads comes after
        // it.
        process.end();
        if (Log4jUtil.isDiagnoseEnable()) {
            double costSeconds = (System.currentTimeMillis() - queryStart) * 1.0 / 1000;
            logger.info("网格 {}({}_{}_{}) {} 瓦片预热结束，耗时: {} s",
                    layer.getId(), extent.getX(), extent.getY(), extent.getLevel(), isLable ? "注记" : "",
                    String.format("%.3f", costSeconds));
        }
        //等待多线程完成
        process.waitEnd();
        // Runs only after `waitEnd`, so each holder is finalized with every feature already
        // processed.
        extentDataHolderArray.end();
        ExtentDataHolder[] extentDataHolders = extentDataHolderArray.getExtentDataHolderArr();
        // 收集非虚拟级别下非空的瓦片结果
        List<Object[]> gridList = new ArrayList<>();
        for (ExtentDataHolder extentDataHolder : extentDataHolders) {
            // The exceed flag is set on every holder, including those skipped below.
            extentDataHolder.setExceed(isExceed);
            Object res = extentDataHolder.getData();
            GridExtent subextent = extentDataHolder.getExtent();
            Integer level = subextent.getLevel();
            ILayerLevel subLevel = layer.getLevelMap().get(level);
            // Virtual levels exist only to hold intermediate data and are dropped, as are holders
            // with no bytes; a non-null result is cast to `byte[]`.
            if ((subLevel != null && subLevel.isVirtual()) || res == null || ((byte[]) res).length == 0) {
                continue;
            }
            gridList.add(new Object[]{subextent, res, isExceed});
        }
        return gridList;
    }

    /**
     * 主网格级别低于实际起始级别时，主holder的子集改为realBeginLevel级的holder，
     * 并只保留主holder及realBeginLevel到begin+down级的holder
     */
    void filterExtentByLevel(ExtentDataHolderArray extentDataHolderArray, int begin, int realBeginLevel) {
        // When the configured level was found at the cell's own level, the full holder tree is
        // kept unchanged.
        if (begin >= realBeginLevel) {
            // 没有跨级
            return;
        }

        ExtentDataHolder mainHolder = extentDataHolderArray.getMainHolder();

        List<ExtentDataHolder> all = new ArrayList<>();
        all.add(mainHolder);

        List<ExtentDataHolder> children = mainHolder.getChildren() == null ? new ArrayList<>()
                : Arrays.asList(mainHolder.getChildren());

        // `children` already holds the `begin`+1 level, so counting starts there.
        int currentLevel = begin + 1;
        //找realBeginLevel
        while (currentLevel < realBeginLevel) {
            List<ExtentDataHolder> newChildren = new ArrayList<>();
            // Each pass replaces the list with the next level's holders, so after the loop
            // `children` is exactly the `realBeginLevel` generation.
            children.forEach(child -> newChildren.addAll(Arrays.asList(child.getChildren())));
            children = newChildren;
            currentLevel++;
        }

        //主holder的子集直接指向realBeginLevel级
        mainHolder.setChildren(children.stream().toArray(ExtentDataHolder[]::new));

        //收集realBeginLevel到begin + down级的holder
        int end = begin + this.down;
        // Each pass adds the current generation and then descends one level; the add after the
        // loop includes the deepest level, `begin` + `down`.
        while (currentLevel < end) {
            all.addAll(children);
            List<ExtentDataHolder> newChildren = new ArrayList<>();
            children.forEach(child -> newChildren.addAll(Arrays.asList(child.getChildren())));
            children = newChildren;
            currentLevel++;
        }
        all.addAll(children);

        // Replaces the array that `cut` later reads results from, so holders left out here are
        // never encoded or returned.
        extentDataHolderArray.setExtentDataHolderArr(all.stream().toArray(ExtentDataHolder[]::new));

    }

    public String toLog() {
        return null;
    }

    @Override
    public void setDown(int down) {
        this.down = down;
    }

    @Override
    public Integer getDown() {
        return this.down;
    }

    /**
     * Must be called before `init` for the projection settings to be read.
     */
    public void setMapService(IVectorService vectorService) {
        this.mapService = vectorService;
    }

    public IVectorService getMapService() {
        return this.mapService;
    }
}
