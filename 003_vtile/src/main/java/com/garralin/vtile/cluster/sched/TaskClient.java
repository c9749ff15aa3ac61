/*
 * Runs the worker-side loop: it polls the task metadata store for running distributed tasks,
 * builds a SlaveTaskUnit for the first one that already has grids, runs it, and then polls again.
 * loadTask, initTask and executeTask pass their work through the currentTaskBean and taskUnit
 * fields, and start clears those fields after each pass. start never returns, and any exception is
 * logged before the next pass.
 */
package com.garralin.vtile.cluster.sched;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.dao.TaskGridDao;
import com.garralin.vtile.cluster.dao.TaskMetaDao;
import com.garralin.vtile.cluster.tasks.SlaveTaskUnit;
import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.service.client.Client;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskClient {
	private static Logger logger = LoggerFactory.getLogger(TaskClient.class);
	/**
	 * This is a 10-second wait, used when no task is listed or the task has no grids yet.
	 */
	private static final int TASK_FETCH_INVERVAL_MS = 10000;
	private Client client;
	private TaskMetaDao dao;
	private TaskGridDao gridDao;
	private String workerIps;
	
	private DistributedTaskBean currentTaskBean;
	private IVectorService currentMapService;
	private SlaveTaskUnit taskUnit;
	
	public void setWorkerIps(String workerIps) {
		this.workerIps = workerIps;
	}
	
	public TaskClient(Client cli) {
		client = cli;
		dao = new TaskMetaDao();
		gridDao = new TaskGridDao();
	}
	
	public void start() {
		for ( ; ; ) {
			try {
				loadTask();
				// loadTask does not reset this field when the list is empty, so this check depends
				// on the earlier pass having cleared it.
				if (null == currentTaskBean) {
					logger.info("未查询到分布式任务");
					Thread.sleep(TASK_FETCH_INVERVAL_MS);
					continue;
				}
				// 初始化各项参数
				initTask();
				if (null == taskUnit) {
					Thread.sleep(TASK_FETCH_INVERVAL_MS);
					// Clearing the bean makes the next pass load the task again from the store
					// instead of reusing stale state.
					currentTaskBean = null;
					continue;
				}
				executeTask();
				// Both fields are reset after a run, so a task that is still listed is read again
				// with fresh metadata on the next pass.
				taskUnit = null;
				currentTaskBean = null;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}
	
	private void loadTask() throws Exception {
		String tid = null;
		// 读取正在进行的任务
		List<String> tasks = dao.listWorkingTasks();
		if (null == tasks || 0 == tasks.size()) {
			return;
		}
		// Only the first working task is taken, and the others wait until it leaves the list.
		tid = tasks.get(0);
		currentTaskBean = dao.get(tid);
		if (null == currentTaskBean) {
			// start catches this and logs it, then loops again straight away, because the catch
			// branch does not sleep.
			throw new Exception("未能从redis缓存加载任务信息：" + tid);
		}
		logger.info("从节点成功加载任务：" + currentTaskBean.getTaskId());
	}
	
	private SlaveTaskUnit initTask() {
		String mapId = currentTaskBean.getVectorServiceId();
		int gridsCount = gridDao.countGrids(currentTaskBean.getTaskId());
		// A count of zero means the master has not written grids yet, so taskUnit is set to null
		// and start sleeps before retrying.
		if (gridsCount <= 0) {
			logger.info("未获取到任务网格，稍后重试。（{}）", currentTaskBean.getTaskId());
			taskUnit = null;
			return null;
		}
		IVectorServiceManager svcmanager = client.getVectorServiceManager();
		currentMapService = svcmanager.get(mapId);
		taskUnit = new SlaveTaskUnit(currentTaskBean, currentMapService);
		return taskUnit;
	}
	
	private void executeTask() {
		// init is outside the try, so an init failure reaches start's catch and is not added to
		// the task's errors.
		this.taskUnit.init();
		try {
			this.taskUnit.start();
		} catch (Exception ex) {
			// After a failed start the finished grids are still counted and logged below.
			reportError(ex);
		}
		List<String> finishedGrids = taskUnit.getFinishedGrids();
		logger.info("worker <{}> 已处理完 {} 个网格", workerIps, finishedGrids.size());
		// clear
		finishedGrids.clear();
	}
	
	/**
	 * Adds the message to the errors of the task's state in Redis, where the master reads it, and
	 * appends the stack trace to exception.txt in the working directory. A failure to write either
	 * is only logged or printed and never thrown.
	 */
	private void reportError(Exception ex) {
		try {
			// The bean is reloaded from the store rather than taken from currentTaskBean, so the
			// error is added to the latest saved state.
			DistributedTaskBean taskBean = dao.get(currentTaskBean.getTaskId());
			taskBean.getTaskState().getErrors().add(ex.getMessage());
			dao.sync2Redis(taskBean);
		} catch (Exception e) {
			logger.error("无法写入任务异常信息：" + ex.getMessage(), e);
		}

        // 创建一个StringBuilder对象，用于拼接堆栈跟踪信息
        StringBuilder sb = new StringBuilder();
        
        // 将异常对象的堆栈跟踪信息逐行添加到StringBuilder中
        for (StackTraceElement element : ex.getStackTrace()) {
            sb.append(element.toString() + "\n");
        }

        sb.toString();

        // 将异常信息写入到文件中
        try (PrintWriter writer = new PrintWriter(new FileWriter("exception.txt", true))) {
            ex.printStackTrace(writer);
            System.out.println("异常信息已写入到 exception.txt 文件中。");
        } catch (IOException e) {
            // 在无法写入文件时打印异常堆栈
            e.printStackTrace();
            System.err.println("无法写入异常信息到文件。");
        }
	}
}
