/*
 * Stores each task's DistributedTaskBean as JSON in Redis under "task:<taskId>". It can read the
 * bean back, delete it and list the task IDs found under that prefix. insert and sync2Redis both
 * write the whole bean, so each call replaces the earlier stored state.
 */
package com.garralin.vtile.cluster.dao;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.exception.NotFoundException;
import com.garralin.vtile.tools.redis.RedisCache;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskMetaDao {
	private static Logger logger = LoggerFactory.getLogger(TaskMetaDao.class);

	public final String NAMESPACE = "task";

	private RedisCache redis = new RedisCache();

	public TaskMetaDao() {
	}

	/**
	 * 创建新的切片任务
	 */
	public void insert(DistributedTaskBean task) throws Exception {
		sync2Redis(task);
	}

	/** 无则返回null **/
	public DistributedTaskBean get(String taskId) throws Exception {
		return getFromRedis(taskId);
	}

	public void delete(String taskId) {
		redis.remove(wrapKey(taskId));
	}

	private String wrapKey(String id) {
		return NAMESPACE + ":" + id;
	}

	/*------------------redis相关-------------------*/

	/**
	 * 使用json，从 redis 取 {@link DistributedTaskBean}
	 */
	private DistributedTaskBean getFromRedis(String id) throws Exception {
		// A missing key is not an error here; it returns null. Any read or parse failure is turned
		// into a NotFoundException by the outer catch.
		try {
			DistributedTaskBean bean = null;

			try {
				// A missing key gives null; a read or parse failure is printed and rethrown.
				String json = (String) redis.get(wrapKey(id));
				if (null != json) {
					bean = DistributedTaskBean.fromJson(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return bean;
		} catch (Exception e) {
			logger.info("redis中未查询到任务：" + id);
			throw new NotFoundException(id);
		}
	}

	/**
	 * 同步任务bean（以json存入redis）
	 */
	public void sync2Redis(DistributedTaskBean bean) throws Exception {
		String json = bean.toJson();
		redis.set(wrapKey(bean.getTaskId()), json);
	}

	/**
	 * 返回当前redis中，所有的task ID
	 */
	public List<String> listWorkingTasks() {
		String prefix = NAMESPACE + ":";

		// The scan is by the "task:" prefix. Keys such as "taskgrids:abc" don't match, because the
		// character after "task" is 'g', not ':'.
		List<String> keys = redis.scan(prefix);

		List<String> tasks = keys.stream().filter(key -> {
			return !StringUtils.isBlank(key);
		}).filter(key -> key.startsWith(prefix)).map(key -> {
			return key.substring(prefix.length());
		}).collect(Collectors.toList());
		return tasks;
	}

}
