/*
 * Before a stage is cut, keeps only the grids that hold map data. For each grid in the context's
 * scroll, it asks a one-level MapTilePrecutter for at most one feature. Grids that get a result go
 * into a new list scroll. Grids that don't are registered as empty with the context's tile
 * optimizer. The filtered list then replaces the context's scroll, so handlers that run afterwards
 * see only those grids. The loop stops and cancels the precutter when the task is no longer
 * running.
 */
package com.garralin.vtile.cluster.pipeline;

import com.garralin.vtile.cluster.bean.TaskContext;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileListScroll;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.transform.cell.layout.MapTilePrecutter;
import com.garralin.vtile.transform.cell.layout.TileLayout;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预处理：查询过滤空网格
 * 
 *
 */
public class GridsFilterHandler implements ITaskHandler {
	private static Logger logger = LoggerFactory.getLogger(GridsFilterHandler.class);

	private TaskContext ctx;
	private MapTilePrecutter mapPrecutter;

	public GridsFilterHandler() {
	}

	@Override
	public Object handleGrids(TaskContext ctx) {

		// 根据起始级别进行判断
		if (ctx.getStageLevel1() > 15) {
			return null;
		}

		System.out.println("预处理：查询过滤空网格");
		// The context is kept in a field for initMapPrecutter. This makes the instance hold
		// per-run state, so one instance should not handle two contexts at once.
		this.ctx = ctx;

		// 初始化
		initMapPrecutter();

		long timeStart = System.currentTimeMillis();

		// ---------------------- 遍历网格
		ITileScroll scroll = ctx.getGridsScroll();

		TileListScroll listScroll = new TileListScroll();

		while (scroll.hasNext()) {
			// Checked before each grid, so a finished task stops the walk and leaves the new list
			// holding only the grids checked so far.
			if (!ctx.isRunning()) {
				mapPrecutter.cancel();
				break;
			}

			TileLayout tileLayout = scroll.next();
			GridExtent grid = tileLayout.getExtent();

			if (hitGrid(tileLayout)) {
				listScroll.add(grid);
			} else {
				System.out.println("过滤无效的空网格：" + grid.getCodeXYL());

				ctx.getTileOptimizer().registerEmptyGrid(grid);
			}

		}

		double taskSeconds = (System.currentTimeMillis() - timeStart) * 1.0 / 1000;

		// ---------------- 诊断报告
		logger.info(Log4jUtil.MARKER_DIAG, "==> 过滤 {} 级网格结束, 耗时: {} s", ctx.getStageLevel1(),
				String.format("%.3f", taskSeconds));

		// Replacing the scroll makes getCount and iteration in later steps refer to the kept grids
		// only.
		ctx.setGridsScroll(listScroll);

		return listScroll;
	}

	private boolean hitGrid(TileLayout tileLayout) {
		try {

			GridExtent extent = tileLayout.getExtent();

			TileCutOptions options = new TileCutOptions();
			options.setStart(0);
			options.setLimit(1); // 只需要判断是否有数据，有一个要素即可

			List<TileLayout> layouts = mapPrecutter.cut(extent, options);

			// Any non-null result counts as data, so an empty list still keeps the grid.
			boolean isGridHasData = null != layouts;

			return isGridHasData;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);

			// 异常情况下，按空网格处理
			return false;
		}
	}

	private void initMapPrecutter() {
		IVectorService map = ctx.getMapService();

		// A fresh executor is fetched from the manager on every call.
		ExecutorService threadPool = TileDispatchTaskManager.getInstance().getNewExecutor();

		// 地图数据切割（简单多级联查）
		MapTilePrecutter mapPrecut = new MapTilePrecutter(map, threadPool);
		// Probes run at the stage's start level only, since the depth below it is set to zero.
		mapPrecut.setMainLevel(ctx.getStageLevel1()); // 设置当前处理的主级别网格
		mapPrecut.setDown(0); // 本一级即可
		mapPrecut.init();

		this.mapPrecutter = mapPrecut;
	}

}
