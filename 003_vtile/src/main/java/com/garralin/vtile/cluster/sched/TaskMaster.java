/*
 * Keeps an insertion-ordered, in-memory map of task beans keyed by task id, and keeps it in step
 * with TaskMetaDao: add inserts, update syncs to Redis, and delete removes the task from both.
 * getTaskBean reads only the map, while refreshTaskBean reloads from the store, overwrites the map
 * entry and wraps store failures in a RuntimeException. The map is not synchronized.
 */
package com.garralin.vtile.cluster.sched;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.dao.TaskMetaDao;
import com.garralin.vtile.service.client.Client;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskMaster {
	private Client client;
	private TaskMetaDao dao;
	private Map<String, DistributedTaskBean> tasks;
	
	public TaskMaster(Client cli) {
		client = cli;
		dao = new TaskMetaDao();
		tasks = new LinkedHashMap<String, DistributedTaskBean>();
	}
	
	public void addTask(DistributedTaskBean taskBean) throws Exception {
		tasks.put(taskBean.getTaskId(), taskBean);
		dao.insert(taskBean);
	}
	public void updateTaskState(DistributedTaskBean taskBean) throws Exception {
		tasks.put(taskBean.getTaskId(), taskBean);
		dao.sync2Redis(taskBean);
	}
	public void deleteTask(String taskId) {
		tasks.remove(taskId);
		dao.delete(taskId);
	}
	
	public DistributedTaskBean getTaskBean(String taskId) {
		return tasks.get(taskId);
	}
	
	public DistributedTaskBean refreshTaskBean(String taskId) {
		DistributedTaskBean bean = null;
		try {
			bean = dao.get(taskId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		tasks.put(taskId, bean);
		return bean;
	}
}
