/*
 * Rebuilds the utfgrid tiles of an already extracted vector service inside a list of WKT regions
 * and writes them to the Mongo store named in the service's utfgrid storage info. The constructor
 * checks that this storage info exists and reads the level range and data source from it. init()
 * then creates the saver, the executors and the grid tree, and only after that builds one consume
 * stage per level. Each stage pairs a WktArrayScroll over the regions with a UtfGridUpdateHandler
 * that shares the saver, the update timestamp and the removeOldTile flag.
 */
package com.garralin.vtile.tiledispatch.task.task.update;

import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.utfgrid.IUtfgridInfo;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.update.UtfGridUpdateHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.WktArrayScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractUpdateTask;
import com.garralin.vtile.transform.cell.UtfGridCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/*
 * utfgrid瓦片更新任务
 */
public class UtfgridTileUpdateTask extends AbstractUpdateTask {
	IVectorService vectorService;
	MongodbDataSource mongodbDataSource;
	MongoTileSaver saver;

	Integer beginLevel;
	Integer endLevel;
	ExecutorService cutExecutor;
	boolean useServiceStorage = true;
	
	/**
	 * 更新范围（wkt数组）
	 */
	List<String> updateRegions;
	
	/**
	 * 更新时间
	 */
	long timestamp;
	
	/**
	 * 更新瓦片
	 * @param name 任务名称
	 * @param vectorService 要更新的服务
	 * @param updateRegions 更新范围
	 * @param timestamp 更新时间，为空时取当前时间
	 */
	public UtfgridTileUpdateTask(String name, IVectorService vectorService, List<String> updateRegions, Long timestamp) {
		super(name);
		this.vectorService = vectorService;
		// Both the utfgrid info and its storage info must be present, because the Mongo data
		// source and the level range are read from the storage info; if either is missing,
		// construction fails with a RuntimeException.
		IUtfgridInfo utfgridInfo = this.vectorService.getUtfgridInfo();
		if(utfgridInfo == null) {
			throw new RuntimeException("未提取的服务无法更新");
		}
		IStorageInfo storageInfo = utfgridInfo.getStorageInfo();
		if(storageInfo == null) {
			throw new RuntimeException("未提取的服务无法更新");
		}
		// The cast requires the storage data source bean to be a MongodbDataSource; any other bean
		// type throws ClassCastException here.
		this.mongodbDataSource = (MongodbDataSource)storageInfo.getDataSource().getBean();
		this.beginLevel = storageInfo.getStartLevel();
		this.endLevel = storageInfo.getEndLevel();
		this.updateRegions = updateRegions;
		this.timestamp = timestamp == null? System.currentTimeMillis() : timestamp;
	}

	@Override
	public void init() {
		// Repeated init calls return at once, so the saver, executors and stages are built only on
		// the first call.
		if (isInit)
			return;
		isInit = true;
		
		//创建瓦片保存工具
		saver = createTileSaver(getStorageName());

		int taskNum = Runtime.getRuntime().availableProcessors();
		// An executor supplied from outside is kept; only when none is set does the task create
		// one sized to the processor count and record it as its own.
		if (this.executor == null)
			this.executor = ownExecutor = new DoubleQueueExecutor(taskNum);
		this.cutExecutor = new DoubleQueueExecutor(taskNum * 2);

		grid = vectorService.getGridTree();

		// 构建区段前等待1秒
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so callers can still detect it; stage building continues
			// either way.
			Thread.currentThread().interrupt();
		}

		// Must run last, because createConsumer and getTileScroll read the saver, executor and
		// grid set above.
		buildStages();
	}

	private String getStorageName() {
		return vectorService.getId() + "_utfgrid" ;

	}
	private void buildStages() {
		// Stages run from endLevel+1 down to beginLevel, so beginLevel 3 and endLevel 5 give four
		// stages in the order 6, 5, 4, 3.
		stages = new ArrayList<ITaskStage>();
		
		//分两次处理：
		//第一次处理（end+1级别）
		//第二次处理（end级别~begin级别）
		
		//第一次处理
		UtfGridCell cell = new UtfGridCell(vectorService.getId(), vectorService.getUtfgridInfo(),
				vectorService.getClient().getMapServerAccess(), true);
		cell.setTimestamp(timestamp);
		cell.setRemoveOldTile(removeOldTile);

		ITileScroll scroll = getTileScroll(endLevel+1);
		ITileConsumer tileConsumer = createConsumer(cell, scroll);
		String consumeStageName = "生产第" + (endLevel+1) + "级别utfgrid瓦片";
		ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
		stage.setLogger(cutLogger);
		stages.add(stage);
		
		
		//第二次处理
		cell = new UtfGridCell(vectorService.getId(), vectorService.getUtfgridInfo(),
				vectorService.getClient().getMapServerAccess(), false);
		cell.setTimestamp(timestamp);
		cell.setRemoveOldTile(removeOldTile);
		
		for (int level = endLevel; level >= beginLevel; level--) {
			
			scroll = getTileScroll(level);

			tileConsumer = createConsumer(cell, scroll);
			
			consumeStageName = "生产第" + level + "级别utfgrid瓦片";

			stage = new TileConsumeStage(consumeStageName, tileConsumer);
			stage.setLogger(cutLogger);
			stages.add(stage);

		}
		
		
	}

	/**
	 * 通过指定范围更新瓦片
	 */
	private ITileScroll getTileScroll(int start) {
		// The regions are stored under the single key "utflayer"; the scroll is built from this
		// map, the grid tree and the requested level.
		Map<String, List<String>> updateRegionsMap = new HashMap<String, List<String>>();
		updateRegionsMap.put("utflayer", updateRegions);
		return new WktArrayScroll(updateRegionsMap, grid, start);
	}

	private ITileConsumer createConsumer(UtfGridCell cell, ITileScroll scroll) {
		// The handler gets the task executor, the shared saver and the same timestamp and
		// removeOldTile values as the cell. The consumer is initialised before it is returned, so
		// each stage receives a ready consumer.
		ITileHandlerStream handlerStream = new UtfGridUpdateHandler(executor, 1, cell, saver, timestamp, removeOldTile);
		handlerStream.setResume(this.resume);
		ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);

		tileConsumer.setLogPool(logPool);
		tileConsumer.setLogger(cutLogger);
		tileConsumer.init();
		return tileConsumer;
	}

	private MongoTileSaver createTileSaver(String collectionName) {
		// Tiles go to the collection named by getStorageName, in the Mongo database at the data
		// source URI.
		MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), collectionName);
		tileSaver.init();
		return tileSaver;
	}
}
