/*
 * A pipeline step that works on the shared TaskContext; the pipeline ignores its return value.
 */
package com.garralin.vtile.cluster.pipeline;

import com.garralin.vtile.cluster.bean.TaskContext;

/**
 * 任务节点：处理接口
 *
 */
public interface ITaskHandler {

	Object handleGrids(TaskContext ctx) throws Exception;

}
