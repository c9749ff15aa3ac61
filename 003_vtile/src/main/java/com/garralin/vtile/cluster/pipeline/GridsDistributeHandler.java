/*
 * Publishes the current stage's grids for workers to pick up. It first clears the task's
 * pending-grid set and completed counter in Redis. Then it walks the context's grid scroll,
 * gathers grid codes into batches of 100, and adds each batch to the task's Redis set, ending with
 * whatever is left over. The current task must be a ParallelCutTask, or the cast throws.
 */
package com.garralin.vtile.cluster.pipeline;

import com.garralin.vtile.cluster.bean.TaskContext;
import com.garralin.vtile.cluster.dao.TaskGridDao;
import com.garralin.vtile.cluster.tasks.ParallelCutTask;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.transform.cell.layout.TileLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GridsDistributeHandler implements ITaskHandler {

	private TaskGridDao dao = new TaskGridDao();

	public GridsDistributeHandler() {
	}

	@Override
	public Object handleGrids(TaskContext ctx) {

		System.out.println("分解发布子任务网格");
		ParallelCutTask task = (ParallelCutTask) ctx.getCurrentTask();
		String name = task.getName();
		System.out.println("任务名称：" + name);

		// 提交前，清空原先的任务数据；
		dao.clearCounter(task.getTaskId());
		dao.clearGrids(task.getTaskId());

		List<String> gridKeys = new ArrayList<>(); // 网格编码列表

		// ---------------------- 遍历网格
		ITileScroll scroll = ctx.getGridsScroll();

		int i = 0;

		System.out.println(String.format("%d~%d级阶段总网格数：%d", ctx.getStageLevel1(), ctx.getStageLevel2(), scroll.getCount()));

		while (scroll.hasNext()) {

			TileLayout layout = scroll.next();
			GridExtent grid = layout.getExtent();

			gridKeys.add(grid.getCodeXYL());

			i++;
			// Batches hold 100 codes. For example, 250 grids go out as 100, then 100, then a last
			// call with 50.
			if (i >= 100) {
				i = 0;

				// 提交到redis
				publishTaskGrids(ctx, gridKeys);

				// The same list is reused for the next batch, so it is emptied only after the
				// batch has been handed to the dao.
				gridKeys.clear();
			}
		}

		// 提交到redis
		publishTaskGrids(ctx, gridKeys);

		gridKeys.clear();

		return null;
	}

	private void publishTaskGrids(TaskContext ctx, List<String> gridKeys) {
		System.out.println("redis 提交：" + StringUtils.join(gridKeys, ", "));

		ParallelCutTask task = (ParallelCutTask) ctx.getCurrentTask();

		String taskId = task.getTaskId();

		// redis 中保存待处理网格
		dao.offerGrids(taskId, gridKeys);
	}
}
