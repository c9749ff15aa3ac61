/*
 * Runs the registered handlers, in the order they were added, against one shared TaskContext.
 * Nothing runs if there are no handlers or the task has already finished.
 */
package com.garralin.vtile.cluster.pipeline;

import com.garralin.vtile.cluster.bean.TaskContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理任务链
 *
 */
public class TaskPipeline {

	private TaskContext taskCtx;// 主任务上下文

	private List<ITaskHandler> handlers;// other handler list

	public TaskContext getTaskCtx() {
		return taskCtx;
	}

	public void setTaskCtx(TaskContext taskCtx) {
		this.taskCtx = taskCtx;
	}

	public TaskPipeline(TaskContext ctx) {
		taskCtx = ctx;
		handlers = new ArrayList<>();
	}

	public void use(ITaskHandler handler) {
		handlers.add(handler);
	}

	public void proceed() throws Exception {

		if (null != handlers && 0 != handlers.size()) {
			// Checked once before the first handler only. Handlers must check isRunning themselves
			// to stop partway through.
			if (!taskCtx.isRunning()) {
				return;
			}

			for (ITaskHandler handler : handlers) {
				// An exception from a handler propagates and skips every handler after it.
				handler.handleGrids(taskCtx);
			}
		}
	}

}
