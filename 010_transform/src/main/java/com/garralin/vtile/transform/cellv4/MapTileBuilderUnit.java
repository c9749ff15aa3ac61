package com.garralin.vtile.transform.cellv4;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.garralin.vtile.diagnose.GlobalMetrics;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.Constants;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.DataSetShell;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.Label;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.enums.LAYER_TYPE;
import com.garralin.vtile.transform.enums.TILE_TYPE;
import com.garralin.vtile.transform.enums.TILE_VERSION_ENUM;
import com.garralin.vtile.transform.writer.Writer;
import com.garralin.vtile.transform.writer.WriterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTileBuilderUnit implements ITileCutterCell<GridExtent, List<Object[]>> {

	private static Logger logger = LoggerFactory.getLogger(MapTileBuilderUnit.class);
	/**
	 * Seconds; used per layer future in dataUnion.
	 */
	private static final int TIME_OUT = 7200;//2小时

	protected IVectorService mapService;
	protected ExecutorService tpool;
	protected TILE_VERSION_ENUM tileVersion = TILE_VERSION_ENUM.v2_0;
	protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
	protected LAYER_TYPE cutType = LAYER_TYPE.all;
	protected Map<String, ITileCutterCell<GridExtent, List<Object[]>>> cellMap = new HashMap<String, ITileCutterCell<GridExtent, List<Object[]>>>();
	protected Integer mainLevel;
	protected int down = 0;
	private boolean withStyleFilter = false;
	protected boolean returnWriter = false;
	private boolean cancel = false;
	private TileOptimizer optimizer;

	private final AtomicLong nSkippedGrids = new AtomicLong(0);

	public MapTileBuilderUnit(IVectorService mapService, ExecutorService cutThreadPool) {
		this.mapService = mapService;
		this.tpool = cutThreadPool;
		if (this.tpool == null) {
			throw new RuntimeException("缺少执行任务需要的线程池");
		}
		if (this.tpool.isShutdown() || this.tpool.isTerminated()) {
			throw new RuntimeException("提供的线程池不可用");
		}
	}

	public MapTileBuilderUnit(IVectorService mapService, ExecutorService cutThreadPool, LAYER_TYPE type) {
		this(mapService, cutThreadPool);
		this.cutType = type;
	}

	public void setMapService(IVectorService vectorService) {
		this.mapService = vectorService;
	}

	public IVectorService getMapService() {
		return this.mapService;
	}

	@Override
	public void setMainLevel(Integer mainLevel) {
		this.mainLevel = mainLevel;
	}

	public void setHasStyle(boolean hasStyle) {
		this.withStyleFilter = hasStyle;
	}

	@Override
	public void setDown(int down) {
		this.down = down;
	}

	@Override
	public Integer getDown() {
		return this.down;
	}

	@Override
	public void cancel() {
		this.cancel = true;
		this.cellMap.values().forEach(lyrCell -> lyrCell.cancel());
	}

	@Override
	public boolean isCancel() {
		return this.cancel;
	}

	public void setReturnWriter(boolean returnWriter){
		this.returnWriter = returnWriter;
	}

	public void setOptimizer(TileOptimizer optimizer)
	{
		this.optimizer = optimizer;
	}

	@Override
	public void init() {
		logger.info(">>> {} 初始化 {} 级瓦片处理单元", mapService.getId(), mainLevel);
		// Any exception while registering one layer ends the loop for all remaining layers and is
		// only logged.
		try {
			this.mapService.getLayerMap().values().forEach(layer -> {
				String layerName = layer.getId();
				Boolean hasLabel = layer.isHaveLabel();

				Label layerLabel = layer.getLabel(); // 注记
				Map levelMap = layer.getLevelMap();
				// A layer is skipped only when it has no entry for mainLevel and its level range
				// misses mainLevel..mainLevel+down entirely.
				if (!levelMap.containsKey(this.mainLevel)
						&& (layer.getBeginLevel() > this.mainLevel + this.down || layer.getEndLevel() < this.mainLevel)) {
					logger.info("图层 {} 不在瓦片预热层级范围 {}~{} 内", layer.getId(), this.mainLevel, this.mainLevel + this.down);
					return;
				}
				ILayerLevel llevel = layer.getLevelMap().get(this.mainLevel);

				String currLevelFilter = llevel.getFilterExpression();
				String currLevelLabelFilter = null;

				if (hasLabel && null != layerLabel) {
					currLevelLabelFilter = layerLabel.getFilterAtLevel(this.mainLevel.toString());
				}

				// "1 = 2" marks the layer invisible at this level; neither a base nor a label cell
				// is added.
				if("1 = 2".equals(currLevelFilter)) {
					logger.debug("不可见图层：{}", layerName);
					return;
				}

				// A null filter adds no base cell, but the label cell may still be added below.
				boolean isLayerVisible = null != currLevelFilter; // 底图是否在该层级可见
				if (isLayerVisible) {
					logger.debug("添加底图层：{}", layerName);
					this.cellMap.put(layerName, new LayerTileBuilderCell(layer, LAYER_TYPE.layer, currLevelFilter));
				}
				
				boolean isLabelVisibleAtLevel = hasLabel && null != currLevelLabelFilter && null != layerLabel && Constants.LABEL_TYPE.point != layerLabel.getType();

				// 考虑到有些服务无样式文件 label层级未配，这里只判断有没有注记
				if (!withStyleFilter) {
					// Without a style filter, a label cell is added whenever the layer has a
					// label, ignoring label type and level filter.
					isLabelVisibleAtLevel = hasLabel;
				}
				if (isLabelVisibleAtLevel) {
					logger.debug("添加注记层：{}", layerName + LayerBean.LABEL_SUFFIX);
					this.cellMap.put(layerName + LayerBean.LABEL_SUFFIX, new LayerTileBuilderCell(layer, LAYER_TYPE.label, currLevelLabelFilter));
				}
				logger.debug("检查数据服务过滤条件");
				validateDatasetFilter(layer);
			});
			// Cells are configured and initialised only after every layer has been registered.
			this.cellMap.values().forEach(lcell -> {
				lcell.setMainLevel(this.mainLevel);
				((LayerTileBuilderCell) lcell).setMapService(this.mapService);
				lcell.init();
			});
		} catch (Exception ex) {
			logger.error("MapTileBuilderUnit初始化异常：" + ex.getMessage(), ex);
		}
	}

	private void validateDatasetFilter(ILayer layer)
	{
		try{
			ILayerLevel layerLevel = layer.getLevelMap().get(this.mainLevel);
			IDataSet datset = layerLevel.getDataSet();
			String dsFilter = datset.getFilter();
			if(StringUtils.isNotEmpty(dsFilter) && dsFilter.contains("\"")){
				dsFilter = dsFilter.replace("\"", "'");
				((DataSetShell)datset).getDataSet().setFilter(dsFilter);
			}
		}
		catch(Exception ex){}
	}

	@Override
	public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {
		if (this.cellMap.isEmpty()) {
			return null;
		}
		if(isCancel()){
			throw new RuntimeException("地图预热任务已经取消.");
		}
		// Skips grids already known empty; the skip count rises only while diagnosis is enabled.
		if(willBeEmpty(extent)) {
			if(Log4jUtil.isDiagnoseEnable()){
				logger.info("跳过空网格：{} ", extent.getCodeXYL());
				nSkippedGrids.incrementAndGet();
			}
			return null;
		}

		CompletableFuture<List<Object[]>> allData = cutAsync(extent, options);
		if (allData == null) {
			return null;
		}
		allData.exceptionally((e) -> {
			// 上一级处理的时候，会拿到这个异常
			throw new RuntimeException();
		});
		// Throws CompletionException if the union failed; get then returns the already completed
		// result.
		allData.join();
		List<Object[]> tilesList = allData.get();
		if(tilesList == null || tilesList.isEmpty())
		{
			recordEmptyGrids(extent);
			if(Log4jUtil.isDiagnoseEnable()) {
				nSkippedGrids.incrementAndGet();
			}
			return null;
		}
		return tilesList;
	}
	private void recordEmptyGrids(GridExtent extent)
	{
		//todo:优化时，仅支持15级及以下的层级优化
		if(extent.getLevel() > 15)
			return;
		this.optimizer.registerEmptyGrid(extent);
		// E.g. grid level 10, mainLevel 10, down 3 gives to 13; with down 0 the storage end level
		// is used, capped at 15.
		int from = extent.getLevel(), to = this.mainLevel + this.down;
		if(0 == this.down)
			to = this.mapService.getStorageInfo().getEndLevel();
		if(to > 15)
			to = 15;
		if(from >= to)
			return;
		// Descendants are marked empty only when the filter is the same from this level down,
		// since another filter could yield data.
		boolean isSame = this.optimizer.isSameFilterAtLevels(from, to);
		if(isSame)
		{
			for(int i=from+1;i<=to;i++)
			{
				List<GridExtent> subGrids = extent.getChildrenAt(i);
				subGrids.forEach(g -> this.optimizer.registerEmptyGrid(g));
			}
		}
	}

	private boolean willBeEmpty(GridExtent extent)
	{
		// A grid is empty if it was registered, or its parent is empty and the filter is unchanged
		// between the two levels.
		if(this.optimizer.containsEmptyGrid(extent))
		{
			return true;
		}
		int myLevel = extent.getLevel();
		if(this.optimizer.isSameFilterAtLevels(myLevel -1, myLevel)
			&& this.optimizer.isGridParentEmpty(extent))
		{
			return true;
		}
		return false;
	}

	/**
	 * 对地图执行并行切图
	 */
	public CompletableFuture<List<Object[]>> cutAsync(GridExtent extent, TileCutOptions options) throws Exception {
		if (this.cutType == null) {
			throw new Exception("not support type named:" + this.cutType);
		}
		if(Log4jUtil.isDiagnoseEnable()){
			int l = extent.getLevel();
			if (this.down > 0) {
				logger.info("开始处理网格：{} 瓦片预热{}~{}级", extent.getCodeXYL(), l, l + this.down);
			} else {
				logger.info("开始处理网格：{} 瓦片预热", extent.getCodeXYL());
			}
		}

		String extraSqlFilter = options.getExtraSqlFilter();
		HashMap<String, Object> filter;
		if (extraSqlFilter != null) {
			filter = JSON.parseObject(extraSqlFilter, new TypeReference<HashMap<String, Object>>() {
			});
		} else {
			filter = null;
		}
		Integer level = extent.getLevel();
		Stream<Map.Entry<String, ILayer>> stream = this.mapService.getLayerMap().entrySet().stream();
		// A null returned from this flatMap lambda counts as an empty stream, so skipped layers
		// add no futures.
		CompletableFuture<List<Object[]>>[] promiseArr = stream.filter(entry->MapTileBuilderUnit.isLayerNeedCut(filter, entry)).flatMap(entry -> {
				ILayer layer = entry.getValue();
				if (this.cutType == LAYER_TYPE.layer && layer.getLabelOnly()) {
					return null;
				}
				if (this.cutType == LAYER_TYPE.label && !layer.isHaveLabel()) {
					return null;
				}
				// 瓦片预热级数大于瓦片预热开始级数
				if (level + down < layer.getBeginLevel()) {
					return null;
				}
				String layerKey = entry.getKey();
				CompletableFuture<List<Object[]>> promise;
				String filterStrForLayer = null;
				Stream<CompletableFuture<List<Object[]>>> promiseStream = Stream.empty();

				// 过滤规则是否为空
				if (filter != null) {
					filterStrForLayer = filter.get(layerKey) == null? null : (String) filter.get(layerKey);
					// "all" for a layer key means that layer is cut with no extra SQL filter.
					if ("all".equalsIgnoreCase(filterStrForLayer)) {
						filterStrForLayer = null;
					}
				}
				// Each layer gets its own copy so the per-layer extra filter is not written into
				// the caller's options.
				TileCutOptions layerOptions = options.clone();
				layerOptions.setExtraSqlFilter(filterStrForLayer);
				promise = cutLayer(extent, layer, this.cutType, layerOptions);
				promiseStream =  Stream.of(promise);

				// 如果图层有注记，则注记层必然在切图途中被切
				Label label = layer.getLabel();
				// Only non-point labels have a separate label cell, and only when this unit is not
				// cutting base layers alone.
				if ((label != null && label.getType() != Constants.LABEL_TYPE.point) && this.cutType != LAYER_TYPE.layer) {
					if (filter != null) {
						filterStrForLayer = filter.get(layerKey + LayerBean.LABEL_SUFFIX)==null?null:(String) filter.get(layerKey + LayerBean.LABEL_SUFFIX);
						if ("all".equalsIgnoreCase(filterStrForLayer)) {
							filterStrForLayer = null;
						}
					}
					layerOptions = options.clone();
					layerOptions.setExtraSqlFilter(filterStrForLayer);
					promise = cutLayer(extent, layer, LAYER_TYPE.label, layerOptions);
					promiseStream = Stream.concat(promiseStream, Stream.of(promise));
				}
				return promiseStream;
			}).filter(p -> p != null).toArray(c -> new CompletableFuture[c]);
		if (promiseArr.length == 0) {
			return null;
		}
		// 拼接当前网格的所有图层的切图结果集合
		CompletableFuture.allOf(promiseArr);
		// The union runs on the common pool, not tpool, and blocks there on each layer future in
		// turn.
		CompletableFuture<List<Object[]>> allData = CompletableFuture.supplyAsync(() -> {
			List<Object[]> result = dataUnion(promiseArr, extent);
			return result;
		});
		return allData;
	}

	/**
	 * With no filter every layer is cut; with one, only layers whose base or label key appears in
	 * it.
	 */
	private static boolean isLayerNeedCut(HashMap<String, Object> filter, Map.Entry<String, ILayer> entry) {
		if (filter == null) {
			return true;
		}
		String layerKey = entry.getKey();
		if (filter.get(layerKey) == null && filter.get(layerKey + LayerBean.LABEL_SUFFIX) == null) {
			return false;
		}
		return true;
	}

	/**
	 * 图层级切图
	 */
	protected CompletableFuture<List<Object[]>> cutLayer(GridExtent extent, ILayer layer, LAYER_TYPE type, TileCutOptions options) {
		String layerId = layer.getId();
		// Label cells are keyed by layer id plus LABEL_SUFFIX, matching the keys put in init.
		if ((layer.getLabel() != null && layer.getLabel().getType() != Constants.LABEL_TYPE.point) && type == LAYER_TYPE.label) {
			layerId = layerId + LayerBean.LABEL_SUFFIX;
		}
		final String finalLayerId = layerId;
		ITileCutterCell<GridExtent, List<Object[]>> cell = this.cellMap.get(layerId);
		// A missing cell or a cancelled task yields a future completing with null, which dataUnion
		// skips.
		if (cell == null || isCancel()) {
			return CompletableFuture.supplyAsync(() -> {
				return null;
			});
		}
		cell.setDown(down);
		CompletableFuture<List<Object[]>> promise = CompletableFuture.supplyAsync(() -> {
			List<Object[]> gridList = null;
			List<Object[]> grid = null;
			try {
				grid = cell.cut(extent, options);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
			if (grid != null && !grid.isEmpty()) {
				try {
					// 为每个grid切结果结构中第一个元素是图层名(切结果输出的一个基本单元)
					gridList = grid.stream().map(objArr -> {
						// Cell rows hold extent, tile bytes and exceed flag at 0..2; the output
						// row puts the layer id first: [layerId, subExtent, bytes, exceed].
						return new Object[] { finalLayerId, objArr[0], objArr.length>1 ? objArr[1] : null, objArr[2] };
					}).collect(Collectors.toList());
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new RuntimeException(ex);
				}
				return gridList;
			}
			return null;
		}, this.tpool);
		promise.exceptionally((e) -> {
			// 上一级处理的时候，会拿到这个异常
			throw new RuntimeException(e);
		});
		return promise;
	}

	protected List<Object[]> dataUnion(CompletableFuture<List<Object[]>>[] promiseArr, GridExtent extent) {
		// One writer per sub-extent merges every layer's tile for it; LinkedHashMap keeps
		// sub-extents in first-seen order.
		Map<GridExtent, Writer> writerMap = new LinkedHashMap<GridExtent, Writer>();
		if (isCancel()) {
			throw new RuntimeException("地图预热任务已经取消");
		}
		for (int i = 0; i < promiseArr.length; i++) {
			List<Object[]> o = null;
			try {
				if (isCancel()) {
					return null;
				}
				// Each layer is waited on for up to TIME_OUT seconds; on timeout that layer is
				// dropped and the rest are still merged.
				o = promiseArr[i].get(MapTileBuilderUnit.TIME_OUT, TimeUnit.SECONDS);
			} catch (TimeoutException timeoutException) {
				logger.error(Log4jUtil.MARKER_DIAG, "服务网格 {}({}) 瓦片预热超时", mapService.getId(), extent.getCodeXYL());
				o = null; // 进行后续处理
				GlobalMetrics.Current.getnGridTimeoutTimes().incrementAndGet();
			} catch (Exception e) {
				logger.error(Log4jUtil.MARKER_DIAG, "服务网格 {}({}) 瓦片预热异常！", mapService.getId(), extent.getCodeXYL());
				throw new RuntimeException(e);
			}
			if (o == null) {
				continue;
			}
			int len = o.size();
			if(len > 0 && Log4jUtil.isDiagnoseEnable()) {
				String layerName = (String) o.get(0)[0];
				logger.info("准备保存图层 {} {} 的瓦片 {} 个", i + 1, layerName, len);
			}
			Object[] objArr = null;
			GridExtent subExtent = null;
			String layerId = null;// 图层名
			byte[] info = null;
			Boolean isExceed = null;
			for (int j = 0; j < len; j++) {
				objArr = o.get(j);
				layerId = (String) objArr[0];
				subExtent = (GridExtent) objArr[1];
				info = (byte[]) objArr[2];
				isExceed = (Boolean) objArr[3];
				// Empty tiles create no writer, so a sub-extent with no data at all is absent from
				// the result.
				if (info == null || info.length == 0) {
					continue;
				}
				Writer writer = null;
				if (!writerMap.containsKey(subExtent)) {
					writer = WriterManager.getWriter(tileType, tileVersion);
					writerMap.put(subExtent, writer);
				} else {
					writer = writerMap.get(subExtent);
				}
				writer.addLayer(layerId, info);
				// The flag is only ever set, never cleared, so one exceeding layer marks the whole
				// tile.
				if (isExceed) {
					writer.setExceed(isExceed);
				}
			}
		}

		// Cancelling after merging discards every tile of this grid, since some layers may be
		// incomplete.
		if (isCancel()) {
			if(Log4jUtil.isDiagnoseEnable()) {
				logger.error("已取消网格：{} 瓦片预热。可能存在不完整的瓦片，因此需要放弃保存当前瓦片！", extent.getCodeXYL());
			}
			return null;
		}

		List<Object[]> result = new ArrayList<Object[]>();
		// Rows are [subExtent, Writer] when returnWriter is set, otherwise [subExtent, encoded
		// data].
		if(this.returnWriter){
			writerMap.forEach((subextent, writer) -> {
				result.add(new Object[] { subextent, writer });
			});
		}
		else{
			writerMap.forEach((subextent, writer) -> {
				result.add(new Object[] { subextent, writer.getData() });
			});
		}
		if(Log4jUtil.isDiagnoseEnable()) {
			logger.info("已完成网格预热：{} ", extent.getCodeXYL());
		}
		return result;
	}

	public void summarize()
	{
		if(!Log4jUtil.isDiagnoseEnable())
			return;
		long nEmptyGrids = nSkippedGrids.get();
		if(nEmptyGrids > 0)
		{
			logger.info("已跳过空网格总个数：{}", nEmptyGrids);
		}
	}

	public int getMainLevel() {
		return this.mainLevel;
	}

}
