/*
 * Creates one process-wide scheduler, bound to the Client singleton, that holds a TaskMaster and a
 * thread pool for cutting tiles. Every static helper goes through getInstance, so the first call
 * to any of them builds the scheduler, and that needs Client.getInstance() to be non-null already.
 * startTask logs a cut task and registers its bean with the TaskMaster, and stopTask removes it
 * again by task id.
 */
package com.garralin.vtile.cluster.sched;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.tasks.ParallelCutTask;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterTaskScheduler {
	private static Logger logger = LoggerFactory.getLogger(ClusterTaskScheduler.class);
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so a thread reading
	 * outside the lock sees a fully built scheduler.
	 */
	private static volatile ClusterTaskScheduler _scheduler = null;
	private static final Object lock = new Object();
	
	public final static long STAGE_TIMEOUT = 72001000L;
	
	private Client client;
	private TaskMaster taskMaster;
	private ExecutorService cutThreadPool;
	
	public static TaskMaster getTaskMaster() {
		return getInstance().taskMaster;
	}
	
	private ClusterTaskScheduler(Client client) {
		this.client = client;
		this.taskMaster = new TaskMaster(client);
	}
	
	public static ClusterTaskScheduler getInstance() {
		if (null == _scheduler) {
			synchronized (lock) {
				if (null == _scheduler) {
					if (null == Client.getInstance()) {
						// Nothing is assigned before this throw, so a later call tries again once
						// the Client exists.
						throw new RuntimeException("Client上下文环境未初始化！");
					}
					ClusterTaskScheduler scheduler = new ClusterTaskScheduler(Client.getInstance());
					// init runs before the instance is published, so no caller can get a scheduler
					// whose cutThreadPool is still null.
					scheduler.init();
					_scheduler = scheduler;
				}
			}
		}
		return _scheduler;
	}
	
	public void init() {
		// The pool size comes from the tile dispatch settings, so cluster cutting uses the same
		// thread count as local dispatch.
		int nThreads = TileDispatchTaskManager.getPoolThreadCount();
		cutThreadPool = new DoubleQueueExecutor(nThreads);
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info("初始化预热线程池, 线程数: {}", nThreads);
		}
	}
	
	public static ExecutorService getCutThreadPool() {
		return getInstance().cutThreadPool;
	}

	public static void startTask(ParallelCutTask task) throws Exception {
		ClusterTaskScheduler scheduler = getInstance();
		DistributedTaskBean bean = task.getTaskBean();
		logger.info("已启动分布式地图预热任务：{}(关联地图服务：{})", bean.getTaskId(), bean.getVectorServiceId());
		scheduler.taskMaster.addTask(bean);
	}
	
	public static void stopTask(ParallelCutTask task) {
		ClusterTaskScheduler scheduler = getInstance();
		DistributedTaskBean bean = task.getTaskBean();
		logger.info("已结束分布式地图预热任务：{}(关联地图服务：{})", bean.getTaskId(), bean.getVectorServiceId());
		String tid = task.getTaskId();
		scheduler.taskMaster.deleteTask(tid);
	}
}
