/*
 * Shared, mutable state passed to every pipeline handler. It holds the map service, the cut
 * schema, the tile optimizer, the current stage's level range, the running task and the scroll of
 * grids to process. Handlers read from it, and one of them replaces the grid scroll for the
 * handlers after it.
 */
package com.garralin.vtile.cluster.bean;

import com.garralin.vtile.manager.task.ITileDispatchTask;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.task.v4.MapPrecutSchema;
import com.garralin.vtile.transform.cellv4.TileOptimizer;

/**
 * 切片任务 上下文
 *
 */
public class TaskContext {

	private IVectorService mapService;
	private MapPrecutSchema cutSchema;
	/**
	 * Starts as null. It must be set before the filter step, which calls registerEmptyGrid on it
	 * for each grid it drops.
	 */
	private TileOptimizer tileOptimizer=null;
	private int stageLevel1;
	private int stageLevel2;
	private ITileDispatchTask currentTask;

	/**
	 * The filter step swaps this for the list of grids that hold data. Later steps count and walk
	 * whatever is here when they run.
	 */
	private ITileScroll gridsScroll;

	public boolean isRunning() {
		// Needs currentTask to be set, or this throws a NullPointerException. The pipeline calls
		// it before any handler runs.
		return !currentTask.isFinished();
	}

	public void setGridsScroll(ITileScroll gridsScroll) {
		this.gridsScroll=gridsScroll;
	}

	public IVectorService getMapService() {
		return mapService;
	}

	public void setMapService(IVectorService mapService) {
		this.mapService = mapService;
	}

	public MapPrecutSchema getCutSchema() {
		return cutSchema;
	}

	public void setCutSchema(MapPrecutSchema cutSchema) {
		this.cutSchema = cutSchema;
	}

	public int getStageLevel1() {
		return stageLevel1;
	}

	public void setStageLevel1(int stageLevel1) {
		this.stageLevel1 = stageLevel1;
	}

	public int getStageLevel2() {
		return stageLevel2;
	}

	public void setStageLevel2(int stageLevel2) {
		this.stageLevel2 = stageLevel2;
	}

	public ITileDispatchTask getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(ITileDispatchTask currentTask) {
		this.currentTask = currentTask;
	}

	public TileOptimizer getTileOptimizer() {
		return tileOptimizer;
	}

	public void setTileOptimizer(TileOptimizer tileOptimizer) {
		this.tileOptimizer=tileOptimizer;
	}

	public ITileScroll getGridsScroll(){
		return this.gridsScroll;
	}
}
