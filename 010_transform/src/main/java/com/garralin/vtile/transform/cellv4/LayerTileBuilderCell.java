/*
 * Builds vector tiles for one layer, or for its label layer, over one grid cell and the levels
 * below it. cut finds the first configured layer level between the cell's level and that level
 * plus down. It queries the rows whose geometry meets the buffered cell extent, using the filter
 * from buildQueryFilter, and pushes each row's first column into a single-threaded ProcessList
 * whose CutTileProcesser fills a tree of per-cell data holders. filterExtentByLevel prunes that
 * tree so it starts at the level where data begins. setMapService must be called before init,
 * which reads the projection config from it, and init must run before cut, which depends on the
 * skip and projection flags init sets.
 */
package com.garralin.vtile.transform.cellv4;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.data_service.DataServiceAdvancedOptions;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.MoreThanOneSpatialField;
import com.garralin.vtile.resources.datatable.SpatialInfo;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.spatial.proj.GeometryProject;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.cell.ITileCutterCell;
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
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerTileBuilderCell extends AbstractLayerTileCell implements ITileCutterCell<GridExtent, List<Object[]>> {

	private static Logger logger = LoggerFactory.getLogger(LayerTileBuilderCell.class); 

	/**
	 * Only a warning threshold: when one query returns at least this many rows (5,000,000), cut
	 * logs a performance warning but still processes every row.
	 */
	public static final long TILE_FEATURE_COUNT_TOOMUCH = 5000000;//500万条，如果达到这个数，认为数据量太大
	
	protected long MAX_SINGLE_THREAD_SIZE = 100000;
	
	//瓦片类型
	protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
    //使用的矢量瓦片版本
    protected TILE_VERSION_ENUM tileVersion = TILE_VERSION_ENUM.v2_0;

	/**
	 * Layer id, with LayerBean.LABEL_SUFFIX appended for label cells; used only in log messages
	 * here.
	 */
	private String layerName;
	protected ITable table; 	
	private boolean skipLayer = false;

	/**
	 * Set from the constructor or setLayerFilter, and ANDed as SQL into every spatial query when
	 * it is not blank.
	 */
	private String layerFilterString = null; 


	@Override
	public void setDown(int down) {
		this.down = down;
	}

	@Override
	public Integer getDown() {
		return down;
	}
	
	public String getLayerFilter() {
		return this.layerFilterString;
	}

	public void setLayerFilter(String layerFilter) {
		this.layerFilterString = layerFilter;
	}
	
	/**
	 * Supplies the projection config and metadata read by init, cut and buildQueryFilter, so it
	 * must be set before init.
	 */
	private IVectorService mapService;

	private boolean isProject = false;
	
	public void setMapService(IVectorService vectorService) {
		this.mapService = vectorService;
	}
	public IVectorService getMapService() {
		return this.mapService;
	}
	

	/**
	 * The filter passed here becomes layerFilterString; a label cell gets a suffixed layerName, so
	 * its logs are told apart from the base layer's.
	 */
	public LayerTileBuilderCell(ILayer layer, LAYER_TYPE baseOrLabel, String filterString) {
		super();
		this.layer = layer;
		this.layerName = layer.getId();
		//保存过滤条件
		this.layerFilterString = filterString;
		//标识操作的是图层还是注记层
		this.isVectorCellOrLabelCell = baseOrLabel;
		if (LAYER_TYPE.label == baseOrLabel)
		{
			this.layerName += LayerBean.LABEL_SUFFIX;
		}
	}
	
	/**
	 * Computes the two flags cut relies on, so it must run before any cut call.
	 */
	@Override
	public void init(){
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info("初始化图层预热单元：{}, 图层在 {} 级的过滤条件为：{}", this.layerName, this.mainLevel, this.layerFilterString);
		}
		//当需要处理注记图层的预热，但该图层不含注记，则跳过此图层
		this.skipLayer = !this.layer.isHaveLabel() && LAYER_TYPE.label == this.isVectorCellOrLabelCell;
		
		// Projection counts as enabled only when the service has a projection config and its
		// isProject flag is set.
		this.isProject = (null != mapService.getProjConfig() && mapService.getProjConfig().isProject);
		if (this.isProject) {
			logger.info("图层" + this.layerName + " 已开启动态投影");
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {

		// A skipped or cancelled cell returns null rather than an empty list, so callers must
		// handle null.
		if (this.skipLayer || this.isCancel())
		{
			return null;
		}
		
		String extraSqlFilter = options.getExtraSqlFilter(); 
		int nStart = options.getStart(); 
		int nLimit = options.getLimit(); 
		// When set, a result that fills the whole page marks the tiles as exceeded further down.
		Boolean bLimit = options.getLimitMark();
		boolean isLable = LAYER_TYPE.label == this.isVectorCellOrLabelCell;

		// 获取当前extent的图层对象
		Integer tLevel = extent.getLevel();
		if (StringUtils.isNotBlank(extraSqlFilter)) {
			logger.info("图层" + layerName + " 网格 " + extent.getCodeXYL() + " 附加过滤条件： " + extraSqlFilter);
			// Double quotes become single quotes, so quoted text in the extra filter reaches the
			// SQL as string literals.
			extraSqlFilter = extraSqlFilter.replace("\"", "'");
		}

		// Scans levels tLevel to tLevel+down and stops at the first one configured for the layer;
		// for example, with tLevel 10, down 4 and only level 12 configured, layerLevel is level 12
		// and beginLevel stays 12.
		ILayerLevel layerLevel = null;
		int beginLevel = tLevel;
		int endLevel = tLevel + down;
		while (beginLevel <= endLevel
				&& (null == (layerLevel = layer.getLevelMap().get(beginLevel)))) {
			beginLevel++;
		}
		if (null == layerLevel)
		{
			return null;
		}
		
		// 获取当前层级的 延扩设置
		DataServiceAdvancedOptions advOption = layerLevel.getDataSet().getDataService().getBean().getAdvancedOptions();
		// The data service's buffer size widens both the stored extent and the query WKT, so
		// features just outside the cell are still fetched for edge rendering.
		int bufferSize = advOption.getBufferSize();
		extent.setBufferSize(bufferSize);
		String extentWkt = extent.getExtentByBuffer(bufferSize).getWkt();

		IDataSet dataSet = layerLevel.getDataSet();

		ITable table = dataSet.getDataService().getTable();
		ScreenLoction screenLoction = ScreenLoctionManager.getScreenLoction(this.layer, 
				this.isVectorCellOrLabelCell, table.spatialInfo().getGeometryType(), extent, down);
		// 图幅控制：数据加载
		QueryFilter queryFilter = buildQueryFilter(dataSet, table, extentWkt, extent, extraSqlFilter, nStart, nLimit);

		long querySequenceID = 0;
		if (Log4jUtil.isDiagnoseEnable()) {
			querySequenceID = System.currentTimeMillis();
	        logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}) 空间查询开始{}", 
	        		this.layerName, extent.getCodeXYL(), isLable?" - for注记":"");
		}
		// Returns rows of the requested output fields; the processing loop below reads only column
		// 0 of each row as the feature id.
		List<Object[]> dataList = table.mapDao().queryArray(queryFilter, 1000);
		int count = (null != dataList)?dataList.size():0;
		if (Log4jUtil.isDiagnoseEnable()) {
			querySequenceID = System.currentTimeMillis() - querySequenceID;
			double querySeconds = querySequenceID*1.0/1000;
	        logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}) 查询结束, count: {}, 耗时: {} s", 
	        		this.layerName, extent.getCodeXYL(), count, String.format("%.3f", querySeconds));
		}
		
		if (count >= TILE_FEATURE_COUNT_TOOMUCH)
		{
			logger.warn("【性能警告】：当前网格 {}({}) 数据量太大: {}，请优化配图和瓦片预热级别!", 
	        		this.layerName, extent.getCodeXYL(), count);
		}

		// An empty result yields null, not an empty list, matching the skip case above.
		if (0 == count) {
			if (Log4jUtil.isDiagnoseEnable()) {
				logger.info(Log4jUtil.MARKER_DIAG, "网格 {}({}) 未查询到数据，无需处理", this.layerName, extent.getCodeXYL());
			}
			return null;
		}
		
		// The result counts as truncated only when paging is on and the page came back full; for
		// example, a limit of 1000 and 1000 rows sets section, while 999 rows leaves it false.
		Boolean section = false;
		if(bLimit) {
			if (nLimit == dataList.size()) {
				 section = true;
			}
		}
		
		// Processing is always single-threaded here, and the writer class is chosen to match that
		// mode, tile type and version.
		boolean isUseMultiThread = false; 
        Class<? extends Writer> writerClass = WriterManager.getWriterClass(tileType, tileVersion, isUseMultiThread);
		// The holder tree covers the cell and down levels beneath it; pruning must happen before
		// begin so that processing only fills levels that can hold data.
		ExtentDataHolderArray tileFactory = new ScreenExtentArray(extent, down, writerClass);
		//去掉数据所在层级之前的无用级别
		filterExtentByLevel(tileFactory, extent.getLevel(), layerLevel.getLevel());
		tileFactory.begin();
		
		ProcessList<GeoBuffer> processBatch = new ProcessList<GeoBuffer>(isUseMultiThread);
		IProcesser processer = new CutTileProcesser(this, layer, tileFactory, screenLoction);
		processBatch.init(table, processer);
		
		if (this.isProject) {
			// Geometries are reprojected from the data's original SRID to the configured target
			// SRID while they are processed.
			processBatch.setProject(this.isProject, this.mapService.getProjectedMeta().getDataOriginSrid(), this.mapService.getProjConfig().tSrid);
		}
		
		if (Log4jUtil.isDiagnoseEnable()) {
	        logger.info("网格 {}_{}_{} 开始处理数据", extent.getX(), extent.getY(), extent.getLevel());
	        querySequenceID = System.currentTimeMillis();
		}
        for (Object[] dataItem : dataList) {
        	if (this.isCancel()) {
				return null;
			}
        	
        	// Only the id in column 0 is pushed; the processor uses the table it was given at init
        	// to get each feature's geometry.
        	Object dataIDItem = dataItem[0];
    		processBatch.push(dataIDItem);
		}
		// end closes input, waitEnd blocks until all pushed ids are processed, and only then may
		// tileFactory.end finish the tiles.
		processBatch.end();
		processBatch.waitEnd();
		tileFactory.end();
		if (Log4jUtil.isDiagnoseEnable()) {
			querySequenceID = System.currentTimeMillis() - querySequenceID;
			double costSeconds = querySequenceID*1.0/1000;
	        logger.info("网格 {}({}) {} 瓦片预热结束，耗时: {} s", this.layerName, 
	        		extent.getCodeXYL(), isLable?"注记":"", 
	        		String.format("%.3f", costSeconds));
		}
		
		// 设置返回值
		ExtentDataHolder[] extentDataHolderArr = tileFactory.getExtentDataHolderArr();
		List<Object[]> gridBatch = new ArrayList<Object[]>();
		for (ExtentDataHolder extentData : extentDataHolderArr) {
		    // Every holder gets the truncation flag, including those skipped below.
		    extentData.setExceed(section);
		    Object data = extentData.getData();
		    GridExtent extent_i = extentData.getExtent();
            Integer level = extent_i.getLevel();
            ILayerLevel levelObj = layer.getLevelMap().get(level);
            // Levels marked virtual in the layer config are built but never returned.
            if (levelObj != null && levelObj.isVirtual()) {
            	continue;
            }
            // Cells whose data is null or an empty byte array are dropped, so the list may be
            // empty even when rows were found.
            if (null != data && ((byte[])data).length != 0) {
                Object[] aRow = new Object[]{extent_i, data, section};
                gridBatch.add(aRow);
            }
		}
		
		return gridBatch;
	}

	/**
	 * Builds the query in this order: paging, SRID, output fields, spatial predicate, dataset
	 * filter, extra filter, layer filter, then sort.
	 */
	private QueryFilter buildQueryFilter(IDataSet dataSet, ITable table, String extentWkt, GridExtent extent,
            String extraSqlFilter, int nStart, int nLimit) {
        QueryFilter queryFilter = new QueryFilter();
        // A limit of -1 means no paging, so start is ignored too.
        if (nLimit != -1) {
			queryFilter.setStart(nStart);
			queryFilter.setLimit(nLimit);
        }
        
        SpatialInfo tableSpatialInfo = null;
		try {
			tableSpatialInfo = table.spatialInfo();
		} catch (MoreThanOneSpatialField e) {
			e.printStackTrace();
		}
        // 增加空间过滤条件
        Integer sourceSRID = (tableSpatialInfo.getSrid() == null) ? 0 : tableSpatialInfo.getSrid();
		// A table with no SRID is queried with SRID 0.
		queryFilter.setSRID(sourceSRID);
		
		//查询返回结果字段
		if(dataSet.getDataSource().getDataSourceType()==Constants.DATA_SOURCE_TYPE.spark) {
			// Spark sources return every dataset field, while other sources return only the id
			// field.
			queryFilter.setOutputFieldNames(dataSet.getFieldsArr());
		}else {
			queryFilter.setOutputFieldNames(dataSet.getIdField());
		}
		
		//空间相交运算方式 
		com.garralin.vtile.resources.command.Constants.OPERATION intersetOp = com.garralin.vtile.resources.command.Constants.OPERATION.MBR_INTERSECTS; 
		// The default bounding-box test is refined to exact INTERSECTS for line layers on
		// non-Oracle sources, and for every source when bAccurateIntersect is on.
		if(dataSet.getDataSource().getDataSourceType() != Constants.DATA_SOURCE_TYPE.oracle) {
			if (dataSet.getGeometryType() == com.garralin.vtile.spatial.Constants.GEO_TYPE.LINESTRING
					|| dataSet.getGeometryType() == com.garralin.vtile.spatial.Constants.GEO_TYPE.MULTILINESTRING) {
		        //符合条件，图层几何类型是线或多线
				intersetOp = com.garralin.vtile.resources.command.Constants.OPERATION.INTERSECTS; //使用是否相交的运算符
			}
		}
		//开启精确的空间相交查询
		if (GlobalTileSettings.bAccurateIntersect) {
			intersetOp = com.garralin.vtile.resources.command.Constants.OPERATION.INTERSECTS; //使用是否相交的运算符
		}
		
		// When projection is on, the tile extent is in the internal SRID, so it is transformed
		// back to the data's SRID before querying; when the two SRIDs match, the WKT is used as
		// is.
		if (this.isProject) {
			int toSrid =  this.mapService.getProjectedMeta().getSrid();//这是内部库的默认srid
			int srcSrid = this.mapService.getProjectedMeta().getDataOriginSrid();//这是数据的srid

			if (toSrid != srcSrid) {
				//若不相等，将我们瓦片extent转换为数据库的空间，然后进行查询
				extentWkt = GeometryProject.transformWKT(extentWkt, toSrid, srcSrid);
			}
		}
		
		SpatialInfo spatialInfo = tableSpatialInfo;
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info("网格 {} 空间查询条件：\"{}\" {} \'{}\' ", extent.getCodeXYL(), 
					spatialInfo.getSpatialField(), intersetOp, extentWkt);
		}
		// The predicate compares the table's spatial field with the possibly reprojected, buffered
		// extent WKT.
		queryFilter.addFilter(spatialInfo.getSpatialField(), intersetOp, new Object[]{extentWkt});
        
        // 获取数据集设置里的过滤器
        String layerFilter = dataSet.getFilter();
		// A filter starting with "Q" is parsed as a query-filter string, and any other filter is
		// appended as raw SQL.
		if (StringUtils.isNotEmpty(layerFilter)) {
			if (layerFilter.startsWith("Q"))
				queryFilter.addQueryFilterStr(layerFilter, 1);
			else
				queryFilter.addSQL(layerFilter);
		}
		
		
		// The extra filter follows the same "Q" prefix rule as the dataset filter, but as SQL it
		// is explicitly ANDed.
		if(StringUtils.isNotBlank(extraSqlFilter)){
			if (extraSqlFilter.startsWith("Q"))
				queryFilter.addQueryFilterStr(extraSqlFilter, 1);
			else {
				if (extraSqlFilter.indexOf("\\\"") != -1) //消除转义字符，则不会避免在本地解析或发给数据库时，把关键字都加上双引号
					extraSqlFilter = extraSqlFilter.replaceAll("\\\\\"", "\"");
				queryFilter.addSQL(extraSqlFilter, com.garralin.vtile.resources.command.Constants.RELATION.AND);
			}
		}
        
        //图层过滤
		if(StringUtils.isNotBlank(this.layerFilterString)) {
			// The layer filter is ANDed last, so it narrows the result of all earlier conditions.
			queryFilter.addSQL(this.layerFilterString, com.garralin.vtile.resources.command.Constants.RELATION.AND);
		}
        
		// 排序字段支持
		String sortField = dataSet.getSortFiled();
		// A sort is added only for a non-empty sort field, and getSort must name a
		// QueryFilter.SORT constant or valueOf throws.
		if(sortField != null && !"".equalsIgnoreCase(sortField)){
			queryFilter.addSorted(sortField,QueryFilter.SORT.valueOf(dataSet.getSort()));
		}
        
        return queryFilter;
    }
	

	/**
	 * Removes the levels between the main cell and the first level that has data, then rebuilds
	 * the flat holder array from what remains.
	 */
	void filterExtentByLevel(ExtentDataHolderArray tileFactory, int mainLevel, int beginLevel) {
		// When data starts at or above the main level, the tree is left whole.
		if (mainLevel >= beginLevel) {
			return;
		}

		ExtentDataHolder mainHolder = tileFactory.getMainHolder();
		List<ExtentDataHolder> allHolders = new ArrayList<>();
		allHolders.add(mainHolder);

		List<ExtentDataHolder> nextChildren = (mainHolder.getChildren() == null) ? new ArrayList<>()
				: Arrays.asList(mainHolder.getChildren());
		// 跳过无用级别
		for (int i = mainLevel + 1; i < beginLevel; i++) {
			// Descends one level per pass; for example, with mainLevel 10 and beginLevel 12,
			// nextChildren moves from level 11 to level 12 holders in a single pass.
			List<ExtentDataHolder> tmpList = new ArrayList<>();
			nextChildren.forEach(nc -> tmpList.addAll(Arrays.asList(nc.getChildren())));
			nextChildren = tmpList;
		}
		// 主网格直接挂接数据开始级别的子网格
		mainHolder.setChildren(nextChildren.stream().toArray(ExtentDataHolder[]::new));

		// Continuing that example with down 4, this collects levels 12 and 13 and ends holding
		// level 14, which is added after the loop, so the array is the main holder plus levels 12
		// to 14.
		for (int i = beginLevel; i < (mainLevel + down); i++) {
			allHolders.addAll(nextChildren);
			List<ExtentDataHolder> tmpList = new ArrayList<>();
			nextChildren.forEach(nc -> tmpList.addAll(Arrays.asList(nc.getChildren())));
			nextChildren = tmpList;
		}
		allHolders.addAll(nextChildren);

		// Replacing the array means level 11 holders are never processed or returned by cut.
		tileFactory.setExtentDataHolderArr(allHolders.stream().toArray(ExtentDataHolder[]::new));
	}
	
}
