/*
 * Holds the record of one distributed tiling task: its ID, vector service ID, level range, stage
 * count, batch flag, start time and state. It turns to and from JSON with fastjson, so the whole
 * bean can be stored and read back as one string.
 */
package com.garralin.vtile.cluster.bean;

import com.alibaba.fastjson.JSON;

/**
 * 分布式切片主任务
 *
 */
public class DistributedTaskBean {

    private String taskId;

    private String vectorServiceId;

    private int l1;
    private int l2;
    /**
     * The number of stages in the task. The summarize step divides by it when it works out the
     * percentage, so it must be above zero before that step runs.
     */
    private int stageCount;
    private boolean isBatch;

    private long startTime;
    
    private TaskStateBean taskState;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getVectorServiceId() {
        return vectorServiceId;
    }

    public void setVectorServiceId(String vectorServiceId) {
        this.vectorServiceId = vectorServiceId;
    }

    public int getL1() {
        return l1;
    }

    public void setL1(int l1) {
        this.l1 = l1;
    }

    public int getL2() {
        return l2;
    }

    public void setL2(int l2) {
        this.l2 = l2;
    }

    public boolean isBatch() {
        return isBatch;
    }

    public void setBatch(boolean batch) {
        isBatch = batch;
    }

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public TaskStateBean getTaskState() {
		return taskState;
	}

	public void setTaskState(TaskStateBean taskState) {
		this.taskState = taskState;
	}

	public int getStageCount() {
		return stageCount;
	}

	public void setStageCount(int stageCount) {
		this.stageCount = stageCount;
	}

	/**
	 * fastjson builds the JSON from the getters, so a new field only takes part in the round trip
	 * if it has a getter and a setter.
	 */
	public String toJson() {
		return JSON.toJSONString(this);
	}
    
	public static DistributedTaskBean fromJson(String json) {
		return JSON.parseObject(json, DistributedTaskBean.class);
	}
}
