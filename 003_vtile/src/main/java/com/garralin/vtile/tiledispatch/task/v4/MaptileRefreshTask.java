/*
 * Rebuilds a vector map service's stored tiles over a range of levels inside a bounding box and
 * writes them to MongoDB. The intended call order is setLevels, then prepare, then process.
 * prepare resolves the tile collection and its Mongo data source through the client, and builds
 * the saver, the cutting thread pool and one builder unit per stage of levels. process walks each
 * stage's main-level tiles in the box, cuts each one together with its lower levels, and hands the
 * rows to saveVTile. cancel may be called from another thread to stop process early.
 */
package com.garralin.vtile.tiledispatch.task.v4;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.data_source.DataScourceShell;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileRangeScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.transform.cell.layout.TileLayout;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.cellv4.MapTileBuilderUnit;
import com.garralin.vtile.transform.cellv4.TileOptimizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaptileRefreshTask {
	private static Logger logger = LoggerFactory.getLogger(MaptileRefreshTask.class);	
	
	private Client client;

	private IVectorService mapService;
	private String bboxInterested;

	private ExecutorService cutThreadPool;
	private List<MapTileBuilderUnit> cutUnits;
	private MongoTileSaver tileSaver;

	private int beginL;
	private int endL;
	private int stageLevelSpan = 2;
	/**
	 * Volatile because cancel and process may run on different threads.
	 */
	private volatile boolean cancelled = false;
	private long tsms;
	
	public IVectorService getRelatedMap() {
		return mapService;
	}
	
	public long getTsms() {
		return tsms;
	}
	
	public void setTsms(long tsms) {
		this.tsms = tsms;
	}
	
	public MaptileRefreshTask(Client client, IVectorService mapService, String bboxInterested) {
		this.client = client;

		this.mapService = mapService;

		this.bboxInterested = bboxInterested;
	}
	
	/**
	 * Sets the level range and clamps the span to between 1 and the range width. For example,
	 * levels 5 to 8 with span 10 give span 3, and a span of 0 or less becomes 2. When begin equals
	 * end, the span becomes 0, and prepare raises it back to 2. The fields are assigned before the
	 * range check, so they keep the bad values even when the check throws.
	 */
	public void setLevels(int levelBegin, int levelEnd, int stageLevelSpan) {
		this.beginL = levelBegin;
		this.endL = levelEnd;
		if (stageLevelSpan <= 0) {
			stageLevelSpan = 2;
		} else {
			if (stageLevelSpan > (levelEnd - levelBegin)) {
				stageLevelSpan = levelEnd - levelBegin;
			}
		}
		this.stageLevelSpan = stageLevelSpan;
		if(endL < beginL) {
			throw new RuntimeException("不合理的切片级别设置:" + beginL + " -> " + endL);
		}
	}

	/**
	 * Must run before process, because process relies on cutUnits, tileSaver and cutThreadPool,
	 * which are only created here.
	 */
	public void prepare(){		
		IStorageInfo storageInfo = this.mapService.getStorageInfo();
		if (null == storageInfo) {
			throw new RuntimeException("未找到瓦片存储源信息！");
		}

		String tileCollectionName = storageInfo.getStorageName();
		String dsrcId = storageInfo.getDataSource().getId();
		// Both casts assume that the storage data source is registered with the client and is
		// backed by MongoDB.
		DataScourceShell ds  = (DataScourceShell) client.getDataSourcesManager().get(dsrcId);
		MongodbDataSource tileMogoDS= (MongodbDataSource)ds.getBean();
		
		this.tileSaver = new MongoTileSaver(tileMogoDS.getUri(), tileCollectionName);
		this.tileSaver.setEnableSharding(true);
		logger.info("VTileHandler 开始初始化Saver");
		// The saver is initialised here, before any unit can produce rows for it.
		this.tileSaver.init();
		
		int nThreads = TileDispatchTaskManager.getPoolThreadCount();
		
		logger.info("切片线程池大小："+nThreads);
		this.cutThreadPool = new DoubleQueueExecutor(nThreads);

		TileOptimizer tileOptimizer = new TileOptimizer(tileMogoDS.factory().getDao(tileCollectionName));
		if(stageLevelSpan==0){
			stageLevelSpan = 2;
		}

		cutUnits = new ArrayList<MapTileBuilderUnit>();
		MapTileBuilderUnit cutUnit = null;
		// each unit cuts its main level plus stageLevelSpan lower levels, so the next unit starts after them
		for(int i=beginL; i<=endL; i = i + stageLevelSpan,i++){
			cutUnit = new MapTileBuilderUnit(mapService, cutThreadPool);
			cutUnit.setOptimizer(tileOptimizer);
			cutUnit.setMainLevel(i);
			cutUnit.setDown(stageLevelSpan);			
			cutUnit.init();
			cutUnits.add(cutUnit);
		}
		this.cancelled = false;
	}

	/**
	 * Units run in order, and each tile is saved before the next one is cut. A cancel takes effect
	 * only after the current tile has been saved.
	 */
	public void process() throws Exception{		
		try {
			int nStages = cutUnits.size();			
			TileCutOptions opt = new TileCutOptions();
			
			for(int i=0; i<nStages; ++i){
				MapTileBuilderUnit cutUnit = cutUnits.get(i);
				int levelBegin = cutUnit.getMainLevel();

				ITileScroll scroll
						 = new TileRangeScroll(levelBegin, bboxInterested, this.mapService.getGridTree()); 
				scroll.init();	
				while(scroll.hasNext()){				
					TileLayout layout =  scroll.next();
					GridExtent seedGrid = layout.getExtent();
					List<Object[]> tilesData = cutUnit.cut(seedGrid, opt);				
					this.saveVTile(seedGrid, tilesData);
					if(cancelled){
						return;
					}
				}			
			}
		} finally {
			if (this.cutThreadPool != null) {
				this.cutThreadPool.shutdown();
			}
		}
	}

	/**
	 * Tile areas with no data are only logged. A failed batch replace is retried once with a new
	 * encoder. If the retry also fails, the exception leaves process.
	 */
	private void saveVTile(GridExtent extent, List<Object[]> tilesData){
		String mainGrid = extent.getCodeXYL();
		if (null == tilesData || tilesData.isEmpty()) {
			logger.info("空瓦片区：" + mainGrid);
			return;
		}

		if(Log4jUtil.isDiagnoseEnable()){
			logger.info(Log4jUtil.MARKER_DIAG, "写入瓦片: {} 及下级子瓦片共 {} 张", mainGrid, tilesData.size());
		}

		try {			
			this.tileSaver.replaceAll(tilesData, new TileDataDocumentEncoder());			
		}
		catch (Exception ex) {
			logger.error("批量替换瓦片数据失败：" + ex.getMessage() + "， 准备重试");
			this.tileSaver.replaceAll(tilesData, new TileDataDocumentEncoder());
		}
	}
	
	public void cancel(){
		this.cancelled = true;
	}
}
