/*
 * One level-range stage of the distributed pre-cut. init records the stage's progress in the
 * task's cluster bean on the task master and builds a three-handler pipeline over the shared
 * TaskContext. execute then runs that pipeline once.
 */
package com.garralin.vtile.cluster.tasks;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.bean.TaskContext;
import com.garralin.vtile.cluster.bean.TaskStateBean;
import com.garralin.vtile.cluster.pipeline.GridsDistributeHandler;
import com.garralin.vtile.cluster.pipeline.GridsFilterHandler;
import com.garralin.vtile.cluster.pipeline.GridsSummarizeHandler;
import com.garralin.vtile.cluster.pipeline.TaskPipeline;
import com.garralin.vtile.cluster.sched.ClusterTaskScheduler;
import com.garralin.vtile.cluster.sched.TaskMaster;
import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.tiledispatch.exception.ConsumeException;
import com.garralin.vtile.tiledispatch.exception.ProduceException;
import com.garralin.vtile.tiledispatch.task.stage.abstractclass.AbstractTaskStage;

/**
 * 分布式并行计算的切图任务阶段
 */
public class ParallelTaskStage extends AbstractTaskStage {

	/**
	 * Built by init; execute needs it.
	 */
	private TaskPipeline pipeline;
	
	/**
	 * Set by ParallelCutTask before init; without it init does nothing.
	 */
	private TaskContext taskCtx;
	/**
	 * 阶段在任务中的顺序
	 */
	private int stageOrder;

	public void setTaskCtx(TaskContext taskCtx) {
		this.taskCtx = taskCtx;
	}

	public int getStageOrder() {
		return stageOrder;
	}

	public void setStageOrder(int stageOrder) {
		this.stageOrder = stageOrder;
	}

	public ParallelTaskStage(String name) {
		super(name);
	}

	@Override
	public void init() {
		if (init) {
			return;
		}
		// With no context, init returns before setting the flag, so the pipeline stays unset.
		if(null==taskCtx) {
			return;
		}
		try {
			//更新状态
			ParallelCutTask currentTask=(ParallelCutTask)taskCtx.getCurrentTask();
			
			TaskMaster master= ClusterTaskScheduler.getTaskMaster();
			DistributedTaskBean tbean=master.getTaskBean(currentTask.getTaskId());
			TaskStateBean state=tbean.getTaskState();
			// The first stage to run creates the state and stamps the start time; later stages
			// reuse it.
			if(null==state) {
				state=new TaskStateBean();
				tbean.setTaskState(state);
				tbean.setStartTime(System.currentTimeMillis());
			}
			state.setTaskId(tbean.getTaskId());
			state.setCurrentStage(this.stageOrder);
			state.setCurrentLevel(taskCtx.getStageLevel1());
			state.setStageLevel1(taskCtx.getStageLevel1());
			state.setStageLevel2(taskCtx.getStageLevel2());
			// Progress is the share of earlier stages in integer math: stage order 1 of 4 gives
			// 25, and the first stage gives 0.
			state.setPercentage(this.stageOrder*100/tbean.getStageCount());
			
			//更新状态和开始时间
			master.updateTaskState(tbean);
		} catch (Exception ex) {
			// Failing here leaves init false and no pipeline built.
			throw new RuntimeException("更新集群任务状态失败",ex);
		}
		//创建执行任务的流水线
		pipeline = new TaskPipeline(taskCtx);
		// Handlers run in the order added: filter grids, distribute them, then summarize.
		pipeline.use(new GridsFilterHandler());
		pipeline.use(new GridsDistributeHandler());
		GridsSummarizeHandler gridsSummarizeHandler = new GridsSummarizeHandler();
		gridsSummarizeHandler.setLogger(cutLogger);
		pipeline.use(gridsSummarizeHandler);

		init = true;
	}

	@Override
	public void execute() throws ConsumeException, TaskCancelException, ProduceException {
		log(this.name + " 开始");
		try {
			pipeline.proceed();
		} catch (Exception ex) {
			// Any pipeline failure surfaces unchecked with its cause, and the end message is not
			// logged.
			throw new RuntimeException(ex.getMessage(), ex);
		}
		
		log(this.name + " 结束");
	}

	@Override
	public void cancel() {
		// Only sets the flag; nothing here stops the pipeline.
		cancel = true;
	}
}
