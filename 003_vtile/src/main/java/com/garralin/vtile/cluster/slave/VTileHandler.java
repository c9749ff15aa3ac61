/*
 * Cuts vector tiles for one grid and writes them to the MongoDB collection named in the map
 * service's storage info. init must run before processGrid. It builds a sharded MongoTileSaver, a
 * document encoder, a TileOptimizer on the same collection, and a MapTileBuilderUnit that uses the
 * shared cutting pool from ClusterTaskScheduler and the task's stage levels. processGrid cuts one
 * grid, saves the result, and rethrows any failure with the grid code in the message.
 */
package com.garralin.vtile.cluster.slave;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.bean.TaskStateBean;
import com.garralin.vtile.cluster.sched.ClusterTaskScheduler;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.data_source.DataScourceShell;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.cellv4.MapTileBuilderUnit;
import com.garralin.vtile.transform.cellv4.TileOptimizer;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VTileHandler {
	private static Logger logger = LoggerFactory.getLogger(VTileHandler.class);
	
	private DistributedTaskBean currentTaskBean;
	private Client client;
	private IVectorService mapService;
	private ExecutorService cutThreadPool = null;
	
	private MapTileBuilderUnit cutterCell;
	private MongoTileSaver tileSaver;
	private IDocumentEncoder<Object[]> encoder;
	
	public VTileHandler(DistributedTaskBean currentTaskBean, Client client, IVectorService mapService) {
		this.currentTaskBean = currentTaskBean;
		this.client = client;
		this.mapService = mapService;
		// Taking the pool here builds the scheduler singleton if it does not exist yet, which
		// fails when the Client is not initialized.
		this.cutThreadPool = ClusterTaskScheduler.getCutThreadPool();
	}
	
	public void init() {
		
		// 初始化MongoTileSaver
		IStorageInfo storageInfo = this.mapService.getStorageInfo();
		if (null == storageInfo) {
			throw new RuntimeException("未找到瓦片存储源信息！");
		}
		String tileCollectionName = storageInfo.getStorageName();
		String dsrcId = storageInfo.getDataSource().getId();
		// These casts assume the storage data source is a DataScourceShell wrapping a
		// MongodbDataSource, and any other type throws ClassCastException.
		DataScourceShell ds = (DataScourceShell)client.getDataSourcesManager().get(dsrcId);
		MongodbDataSource tileMogoDS = (MongodbDataSource)ds.getBean();
		this.tileSaver = new MongoTileSaver(tileMogoDS.getUri(), tileCollectionName);
		// Sharding is turned on before init, so the saver is set up with it.
		this.tileSaver.setEnableSharding(true);
		
		logger.info("VTileHandler 开始初始化Saver");
		
		this.tileSaver.init();
		
		encoder = new TileDataDocumentEncoder();
		
		TileOptimizer tileOptimizer=new TileOptimizer(tileMogoDS.factory().getDao(tileCollectionName));
		
		TaskStateBean state = currentTaskBean.getTaskState();
		// For example, stage levels 5 and 8 give a main level of 5 and a down count of 3, so each
		// grid is cut at level 5 together with three levels below it.
		int startLevel = state.getStageLevel1();
		int endLevel = state.getStageLevel2();
		
		cutterCell = new MapTileBuilderUnit(mapService, this.cutThreadPool);
		cutterCell.setOptimizer(tileOptimizer);
		cutterCell.setMainLevel(startLevel);
		cutterCell.setDown(endLevel - startLevel);
		cutterCell.init();
		
		// The count is only logged here, and the pool itself was sized from the same value in
		// ClusterTaskScheduler.init.
		int nThreads = TileDispatchTaskManager.getPoolThreadCount();
		logger.info("切片线程池大小：" + nThreads);
	}
	
	public void processGrid(GridExtent extent) {
		try {
			cutVTile(extent);
		} catch (Exception ex) {
			String msg = "网格处理失败：" + extent.getCodeXYL() + "， " + ex.getMessage();
			logger.error(msg, ex);
			// The exception is rethrown so the caller sees the failed grid instead of treating it
			// as done.
			throw new RuntimeException(msg, ex);
		}

	}
	
	private void cutVTile(GridExtent extent) throws Exception {
		// Each grid gets fresh default cut options.
		TileCutOptions opt = new TileCutOptions();
		List<Object[]> data = cutterCell.cut(extent, opt);
		saveVTile(extent, data);
	}
	
	private void saveVTile(GridExtent extent, List<Object[]> tilesData) {
		
		String mainGrid = extent.getCodeXYL();
		// A null or empty result is only logged as an empty tile, and nothing is written to
		// MongoDB.
		if (null != tilesData && !tilesData.isEmpty()) {
			if (Log4jUtil.isDiagnoseEnable()) {
				logger.info(Log4jUtil.MARKER_DIAG, "写入瓦片: {} 及下级子瓦片共 {} 张", mainGrid, tilesData.size());
			}
			// The main tile and all its sub-tiles are written in one save call, each encoded by
			// the shared encoder.
			tileSaver.save(tilesData, encoder);
		} else {
			logger.info("空瓦片：" + mainGrid);
		}
	}
	
	
}
