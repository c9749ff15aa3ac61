/*
 * Cuts one grid cell of a layer into encoded tile data, once for features and once for labels. cut
 * first finds a configured layer level at the grid's level or within down levels below it. It then
 * queries that level's table inside the buffered grid extent, pushes each hit's first column into
 * a ProcessList running a CutTileLabelProcesser, and lets that processor fill two trees of extent
 * holders, one per layer type. filterExtentByLevel prunes both trees so that levels above the
 * configured start level are skipped. The non-empty byte results are returned keyed by LAYER_TYPE,
 * or null when there is nothing to do or the job was cancelled.
 */
package com.garralin.vtile.transform.cell;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.data_service.DataServiceAdvancedOptions;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.cell.abstractclass.AbstractLayerTileCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.cell.process.CutTileLabelProcesser;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图层/标注切割类
 */
public class LayerLabelTileCutterCell extends AbstractLayerTileCell
        implements ITileCutterCell<GridExtent, Map<LAYER_TYPE,List<Object[]>>> {

    //瓦片数据量过多的阈值, 单位: 条
    public static final long TILE_FEATURE_COUNT_TOOMUCH = 5000000;

    // 矢量瓦片类型
    protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
    // 默认v2.0标准
    protected TILE_VERSION_ENUM tileVersion = TILE_VERSION_ENUM.v2_0;

	/**
	 * Not read by cut, which uses a local table taken from the chosen level's dataset instead.
	 */
	protected ITable table;

	Logger logger = LoggerFactory.getLogger(LayerLabelTileCutterCell.class);

	/**
     * 单线程最大允许最大数据量
     * 如果单个网格矢量数据达到此值，自动切换多线程瓦片裁剪模式
     */
    protected long MAX_SINGLE_THREAD_SIZE = 100000L;

    /**
     * Keeps the field defaults, so tiles are vector_tile under version v2_0.
     */
    public LayerLabelTileCutterCell(ILayer layer, LAYER_TYPE isVectorCellOrLabelCell) {
        this.layer = layer;
        this.isVectorCellOrLabelCell = isVectorCellOrLabelCell;
    }

    /**
     * 构造方法
     *
     * @param layer
     * @param isVectorCellOrLabelCell
     * @param tileVersion
     * @param tileType
     */
    public LayerLabelTileCutterCell(ILayer layer, LAYER_TYPE isVectorCellOrLabelCell, TILE_VERSION_ENUM tileVersion,
                                    TILE_TYPE tileType) {
        // Unlike the two-argument constructor, this replaces the default tile type and version,
        // which later pick the writer class.
        this.layer = layer;
        this.isVectorCellOrLabelCell = isVectorCellOrLabelCell;
        this.tileVersion = tileVersion;
        this.tileType = tileType;
    }

    /**
     * Empty, so cut needs no prior setup from this class.
     */
    @Override
    public void init() {
    }

    /**
     * 根据网格范围, 进行瓦片切割
     */
    @Override
    public Map<LAYER_TYPE,List<Object[]>> cut(GridExtent extent, TileCutOptions options) throws Exception {
        // start and limit go to buildFilter for paging, and limitMark later decides whether
        // results are flagged as exceeded.
        return cut(extent, options.getExtraSqlFilter(),
                options.getStart(),options.getLimit(),options.getLimitMark());
    }

    /**
     * 根据网格范围, 进行瓦片切割
     */
    private Map<LAYER_TYPE,List<Object[]>> cut(GridExtent extent, String extraSqlFilter,int start,int limit,Boolean limitMark)
            throws Exception {

        //不存在标注
        if(!layer.isHaveLabel() && isVectorCellOrLabelCell == LAYER_TYPE.label){
            // A label cell on a layer without labels yields null, like every other nothing-to-do
            // path, so callers must handle null.
            return null;
        }

        // Checked before any lookup or query so a cancelled job does no database work.
        if (isCancel())
            return null;

        logger.debug("图层" + layer.getId() + " 网格 " + extent.toString() + " 过滤sql " + extraSqlFilter);

        // 依次向下寻找预热级别
        Integer extentLevel = extent.getLevel();
        // Looks up the grid's own level first, then later levels until one is configured. For grid
        // level 10 and down 3 it checks 10, then 11 through 13.
        ILayerLevel layerLevel = layer.getLevelMap().get(extentLevel);
        for (int i = extentLevel,
             maxLevel = i + down;
             layerLevel == null && i < maxLevel;
             i++) {
            layerLevel = layer.getLevelMap().get(i + 1);
        }
        // No level configured at the grid level or within down levels below it.
        if (layerLevel == null) {
            return null;
        }

        // Buffer size comes from the data service of the chosen level's dataset, not from the
        // grid's own level.
        DataServiceAdvancedOptions advancedOptions =
                layerLevel.getDataSet().getDataService()
                        .getBean().getAdvancedOptions();
        //设置瓦片缓冲区
        int bufferSize = advancedOptions.getBufferSize();
        // Recorded on the extent before the holder arrays are built from it, so they see the same
        // buffer as the query WKT below.
        extent.setBufferSize(bufferSize);

        //考虑缓冲区的网格范围
        String wkt = extent.getExtentByBuffer(bufferSize).getWkt();

        IDataSet dbDataSet = layerLevel.getDataSet();

        // The geometry type of this table selects the screen locations for both layers and labels.
        ITable table = dbDataSet.getDataService().getTable();

        //切片起始级别
        ScreenLoction screenLoction = ScreenLoctionManager.getScreenLoction(this.layer, LAYER_TYPE.layer,
                table.spatialInfo().getGeometryType(), extent, down);

        // 切片起始级别 标注
        ScreenLoction screenLoctionLabel = ScreenLoctionManager.getScreenLoction(this.layer, LAYER_TYPE.label,
                table.spatialInfo().getGeometryType(), extent, down);

        // Double quotes become single quotes, so name="a" is sent as name='a'.
        if(StringUtils.isNotEmpty(extraSqlFilter)){
            extraSqlFilter= extraSqlFilter.replace("\"","'");
        }
        // 构造过滤对象
        QueryFilter filter = buildFilter(dbDataSet, table,
                wkt, extent,extraSqlFilter,start, limit);

        // Only set when diagnostics are on, and it is reused at the processing stage to time
        // process.end().
        long queryStart = 0;
        if (Log4jUtil.isDiagnoseEnable()) {
            queryStart = System.currentTimeMillis();
            logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}_{}_{}) 空间查询开始",
                    layer.getId(), extent.getX(), extent.getY(), extent.getLevel());

        }

        // 图层数据库查询数据, + 结合extraSqlFilter等条件过滤后的图层数据
        List<Object[]> dataList = table.mapDao().queryArray(filter, 1000);
        // A null result is treated as zero hits.
        int hitCount = null != dataList ? dataList.size() : 0;

        if (Log4jUtil.isDiagnoseEnable()) {
            // Milliseconds to seconds, so 1500 ms is logged as 1.500.
            double querySeconds = (System.currentTimeMillis() - queryStart) * 1.0 / 1000;
            logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}_{}_{}) 查询结束, count: {}, 耗时: {} s",
                    layer.getId(), extent.getX(), extent.getY(), extent.getLevel(), hitCount, String.format("%.3f", querySeconds));

        }

        // Only a warning; the grid is still processed in full.
        if (hitCount >= TILE_FEATURE_COUNT_TOOMUCH) {
            logger.warn("【性能警告】：当前网格 {}({}_{}_{}) 数据量太大: {}，请优化配图和瓦片预热级别!",
                    layer.getId(), extent.getX(), extent.getY(), extent.getLevel(), hitCount);

        }

        // Empty grids return null before any holder or writer is created.
        if(0 == hitCount) {
            if (Log4jUtil.isDiagnoseEnable()) {
                logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}_{}_{}) 未查询到数据，无需处理", layer.getId(), extent.getX(), extent.getY(), extent.getLevel());

            }
            return null;
        }
        // Flags a possibly truncated page: with limitMark true and limit 1000, exactly 1000 rows
        // means more may exist beyond it.
        Boolean isExceed=false;

        if (limitMark && limit == dataList.size()) {
            isExceed = true;
        }


        // 数据量达到阈值, 自动切换为多线程批量模式
        boolean isUseMultiThread = dataList.size() > MAX_SINGLE_THREAD_SIZE;

        // Both arrays get a writer class from the same type, version and thread mode, so both are
        // switched to the multi-threaded writer together once the row count passes
        // MAX_SINGLE_THREAD_SIZE.
        Class<? extends Writer> layerWriterClass = WriterManager.getWriterClass(tileType,tileVersion,isUseMultiThread);
        Class<? extends Writer> labelWriterClass = WriterManager.getWriterClass(tileType,tileVersion,isUseMultiThread);

        // Each array holds the grid's extent plus sub-extents for down levels below it.
        ExtentDataHolderArray extentDataHolderArray = new ScreenExtentArray(extent,down,layerWriterClass);

        ExtentDataHolderArray extentLabelDataHolderArray = new ScreenExtentArray(extent,down,labelWriterClass);

        //go direct to the start level
        filterExtentByLevel(extentDataHolderArray,extentLevel,layerLevel.getLevel());
        // The label tree is pruned the same way, so both arrays keep matching levels.
        filterExtentByLevel(extentLabelDataHolderArray,extentLevel,layerLevel.getLevel());

        // Both arrays are begun before any id is pushed to the processor that writes into them.
        extentDataHolderArray.begin();
        extentLabelDataHolderArray.begin();

        ProcessList<GeoBuffer> process
                = new ProcessList<>(isUseMultiThread);


        // The processor writes layer output into the first array and label output into the second,
        // using the matching screen location for each.
        IProcesser cutTileProcesser = new CutTileLabelProcesser(this,layer,extentDataHolderArray,extentLabelDataHolderArray,screenLoction,screenLoctionLabel);
        // Must run before push, since it hands the processor the table to work with.
        process.init(table, cutTileProcesser);

        // 逐条推送要素id进行处理
        Iterator<Object[]> iterator = dataList.iterator();
        while(iterator.hasNext()) {
            // Cancelling mid-loop returns null, and the holders' results are never collected.
            if (isCancel()){
                return null;
            }
            // Only the first column of each queried row is pushed.
            Object id = iterator.next()[0];
            process.push(id);
        }


        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info("网格 {}_{}_{} 开始处理数据",extent.getX(),extent.getY(),extent.getLevel());
            queryStart = System.currentTimeMillis();
        }

        // The logged processing time covers only end(); waitEnd() is called after that log.
        process.end();

        if (Log4jUtil.isDiagnoseEnable()) {
            double costSeconds = (System.currentTimeMillis() - queryStart) * 1.0 / 1000;
            logger.info("网格 {}_{}_{} 瓦片预热结束，耗时: {} s",
                    extent.getX(), extent.getY(), extent.getLevel(), String.format("%.3f", costSeconds));
        }

        process.waitEnd();

        // Arrays are ended only after waitEnd returns, once the processor has finished writing
        // into them.
        extentDataHolderArray.end();
        extentLabelDataHolderArray.end();

        // After filterExtentByLevel these arrays hold only the kept holders: the main one plus the
        // levels from the start level on.
        ExtentDataHolder[] extentDataHolders = extentDataHolderArray.getExtentDataHolderArr();

        ExtentDataHolder[] extentLabelDataHolders = extentLabelDataHolderArray.getExtentDataHolderArr();

        // Insertion order keeps the layer entry before the label entry.
        Map<LAYER_TYPE,List<Object[]>> gridMap = new LinkedHashMap<>();

        List<Object[]> gridList = new ArrayList<>();

        List<Object[]> labelGridList = new ArrayList<>();

        for(ExtentDataHolder extentDataHolder:extentDataHolders){

            // The exceed flag is set on every holder, including those later skipped as virtual.
            extentDataHolder.setExceed(isExceed);

            Object res = extentDataHolder.getData();
            GridExtent subextent = extentDataHolder.getExtent();

            // 跳过虚拟级别
            Integer level = subextent.getLevel();
            // Levels missing from the level map are kept; only configured virtual levels are
            // skipped.
            ILayerLevel subLevel = layer.getLevelMap().get(level);
            if (subLevel != null && subLevel.isVirtual()) {
                continue;
            }

            // Each kept entry is {sub-extent, encoded bytes, exceed flag}; null or zero-length
            // output is dropped.
            if(res != null && ((byte[]) res).length != 0){
                gridList.add(new Object[]{subextent, res,isExceed});
            }
        }
        gridMap.put(LAYER_TYPE.layer, gridList);

        // Same collection as above, for the label holders.
        for(ExtentDataHolder extentLabelDataHolder:extentLabelDataHolders){

            extentLabelDataHolder.setExceed(isExceed);

            Object res = extentLabelDataHolder.getData();
            GridExtent subextent = extentLabelDataHolder.getExtent();

            // 跳过虚拟级别
            Integer level = subextent.getLevel();
            ILayerLevel subLevel = layer.getLevelMap().get(level);
            if (subLevel != null && subLevel.isVirtual()) {
                continue;
            }

            if(res != null && ((byte[]) res).length != 0){
                labelGridList.add(new Object[]{subextent, res,isExceed});
            }
        }
        gridMap.put(LAYER_TYPE.label, labelGridList);

        return gridMap;
    }

    /**
     * With mainLevel 10, beginLevel 12 and down 3, the main holder's level-11 children are
     * replaced by their level-12 children, and the result is main, level 12 and level 13, with
     * level 11 dropped.
     */
    void filterExtentByLevel(ExtentDataHolderArray extentDataHolderArray,int mainLevel,int beginLevel){

        // The grid level is already at or past the start level, so the tree stays as built.
        if(mainLevel>=beginLevel){
            return ; //no need to filter
        }

        ExtentDataHolder mainHolder = extentDataHolderArray.getMainHolder();
        List<ExtentDataHolder> all = new ArrayList<>();
        all.add(mainHolder);

        // A main holder without children starts from an empty list, so nothing below it is kept.
        List<ExtentDataHolder> children = (mainHolder.getChildren()==null)?new ArrayList<>():Arrays.asList(mainHolder.getChildren());

        //go from the current level to the start barrel level
        int currentLevel = mainLevel + 1;
        // Steps down one level per pass, replacing each holder by its children until the start
        // level is reached.
        while (currentLevel < beginLevel){
            List<ExtentDataHolder> newChildren = new ArrayList<>();
            children.forEach(d->{
                newChildren.addAll(Arrays.asList(d.getChildren()));
            });
            children = newChildren;
            ++ currentLevel;
        }

        // Re-links the main holder straight to the start-level holders so the tree skips the
        // levels dropped above.
        mainHolder.setChildren(children.stream().toArray(ExtentDataHolder[]::new));

        // Levels from the start level up to mainLevel+down are all kept in the flat list.
        int endLevel = mainLevel+down;
        //filter middle level collection
        while (currentLevel < endLevel){
            all.addAll(children);
            List<ExtentDataHolder> newChildren = new ArrayList<>();
            children.forEach(d->{
                newChildren.addAll(Arrays.asList(d.getChildren()));
            });
            children = newChildren;
            ++ currentLevel;
        }

        //add the max barrel level to the all
        all.addAll(children);

        //update the data list
        extentDataHolderArray.setExtentDataHolderArr(all.stream().toArray(ExtentDataHolder[]::new));

    }

    /**
     * Returns null; no log text is built for this cell.
     */
    public String toLog(){
    	return null;
    }

	/**
	 * down bounds how far below the grid level cut looks for a configured level, how deep the
	 * holder arrays go, and where filterExtentByLevel stops.
	 */
	@Override
	public void setDown(int down) {
		this.down = down;
	}

	/**
	 * Returns the same down value that cut and filterExtentByLevel use.
	 */
	@Override
	public Integer getDown() {
		return this.down;
	}

}
