/*
 * Waits for the workers to finish the current stage, then records its progress. It polls the
 * task's completed-grid counter in Redis every second until the count reaches the number of grids
 * in the context's scroll. Each time the count changes, it logs progress, restarts the stall timer
 * and checks the task state for errors. If the count doesn't move for longer than the per-tile
 * timeout, it throws a TimeoutException. When done, it clears the task's grid set and counter and
 * sets the task's percentage from the finished stage.
 */
package com.garralin.vtile.cluster.pipeline;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.bean.TaskContext;
import com.garralin.vtile.cluster.bean.TaskStateBean;
import com.garralin.vtile.cluster.dao.TaskGridDao;
import com.garralin.vtile.cluster.sched.ClusterTaskScheduler;
import com.garralin.vtile.cluster.sched.TaskMaster;
import com.garralin.vtile.cluster.tasks.ParallelCutTask;
import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.tiledispatch.base.AbstractBaseComponent;

import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监控子任务网格切片完成情况；完成后清除缓存并更新任务进度，进度停滞超时或出现异常时抛出异常
 * 
 *
 */
public class GridsSummarizeHandler extends AbstractBaseComponent implements ITaskHandler {
	private static Logger logger = LoggerFactory.getLogger(GridsSummarizeHandler.class);

	private TaskGridDao dao = new TaskGridDao();

	private int interval_ms = 1000;

	public GridsSummarizeHandler() {
	}

	@Override
	public Object handleGrids(TaskContext ctx) throws TimeoutException {

		// 统计接收
		int singleGridTimeout = GlobalTileSettings.PER_TILE_TIMEOUT_MS;
		
		ParallelCutTask cutTask = (ParallelCutTask) ctx.getCurrentTask();

		String tid = cutTask.getTaskId(); // 主任务ID；

		// Taken from the scroll that was published, so it should match the number of grids
		// offered. With zero grids the loop is skipped.
		long gridCount = ctx.getGridsScroll().getCount();

		System.out.println("收集子任务网格完成情况");

		int oldCount = 0;
		long oldTimestamp = System.currentTimeMillis();

		int finishedGridNum = 0;

		// One tenth of the grids, with a floor of 1. For example, 250 grids give 25, so a log line
		// is written when a poll sees 25, 50, and so on. With 10 or fewer grids it is 1, and the
		// check below turns that log off.
		int nPercent10 = (int) (gridCount > 10 ? gridCount / 10 : 1);
		int lastPct = 0;
		long lastPctTime = System.currentTimeMillis();

		while (finishedGridNum < gridCount) {

			try {
				Thread.sleep(interval_ms);
			} catch (InterruptedException e) {
				// An interrupt during the wait is rethrown as an unchecked exception and ends the
				// handler.
				throw new RuntimeException(e);
			}

			finishedGridNum = dao.getCompletedCount(tid);

			if (oldCount != finishedGridNum) {
				// Integer percent. For example, 37 of 250 gives 3700 / 250 = 14.
				int percent = (finishedGridNum * 100 / (int) gridCount);

				// 输出日志
				if (nPercent10 > 1 && 0 == (finishedGridNum % nPercent10)) {
					logger.info(Log4jUtil.MARKER_DIAG, "==>第{}级起始的瓦片预热子任务大约进度：{}%", ctx.getStageLevel1(), percent);
				}

				oldCount = finishedGridNum;
				oldTimestamp = System.currentTimeMillis();
				// Worker errors are only looked for when the count has moved. A stalled stage ends
				// through the timeout instead.
				checkException(tid);

				// This needs both a gain of more than 10 points and more than 5 s since the last
				// such log. For example, with lastPct 0, reaching 11% after 6 s logs and sets
				// lastPct to 11.
				if (percent - lastPct > 10 && ((oldTimestamp - lastPctTime) > 5000)) {
					lastPct = percent;
					lastPctTime = oldTimestamp;
					log("正在生产第" + ctx.getStageLevel1() + "级开始的一组瓦片，进度：" + finishedGridNum + "/" + gridCount + " （" + percent + "%）");
				}

			} else { // 超时检测
				long now = System.currentTimeMillis();
				// The timer restarts only when the count changes. The limit therefore covers the
				// whole gap between changes, not each grid.
				if ((now - oldTimestamp) > singleGridTimeout) {

					logger.error("任务进度停滞超时（{} s），可能执行进程异常退出，或者单个瓦片数据量太大！", (singleGridTimeout / 1000));

					throw new TimeoutException("任务进度停滞超时");
				}
			}

		}

		System.out.println(gridCount + "个网格已经完成");

		// -------------------- 清除缓存
		dao.clearGrids(tid);
		dao.clearCounter(tid); // 计数器清除

		updateTaskState(tid);

		return null;
	}

	/**
	 * 检测异常情况：任务状态中有异常信息时抛出异常
	 */
	private void checkException(String tid) {
		TaskMaster master = ClusterTaskScheduler.getTaskMaster();
		// Reads the latest stored state of the task. Any listed error is logged and the stage is
		// aborted.
		DistributedTaskBean tbean = master.refreshTaskBean(tid);

		TaskStateBean state = tbean.getTaskState();
		List<String> errors = state.getErrors();
		if (null != errors && 0 != errors.size()) {

			errors.stream().forEach(err -> {
				logger.error(err);
			});

			throw new RuntimeException("分布式切片出现异常");
		}
	}

	private void updateTaskState(String tid) {

		try {
			TaskMaster master = ClusterTaskScheduler.getTaskMaster();

			DistributedTaskBean tbean = master.getTaskBean(tid);
			TaskStateBean state = tbean.getTaskState();

			// 修改任务综合状态：百分比按已完成的stage数计算
			int stageOrder = state.getCurrentStage(); // 当前stage的号码（注意：从头0开始）
			// For example, stage 1 of 4 gives (1 + 1) * 100 / 4 = 50. A stage count of 0 throws,
			// and the exception is rethrown wrapped.
			int nPercent = (stageOrder + 1) * 100 / tbean.getStageCount();
			state.setPercentage(nPercent);

			master.updateTaskState(tbean);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void init() {

	}
}
