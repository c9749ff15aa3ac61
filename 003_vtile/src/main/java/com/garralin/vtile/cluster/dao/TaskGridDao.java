/*
 * Keeps, in Redis, the pending grid codes for each task as a set under "taskgrids:<taskId>" and a
 * completed-grid counter under "taskgrids_finished_count:<taskId>". The distributor clears both
 * and fills the set. Workers take grids and bump the counter. The summarizer polls the counter and
 * clears both keys when the stage ends.
 */
package com.garralin.vtile.cluster.dao;

import com.garralin.vtile.tools.redis.RedisCache;

import java.util.List;

/**
 * 基于redis的待切片网格 管理；key 按任务ID进行隔离
 *
 */
public class TaskGridDao {
    public final String NAMESPACE="taskgrids";
	
	public final String KEY_COMPLETED_COUNT="taskgrids_finished_count";
	
	
    private RedisCache redis=new RedisCache();
    
    private String wrapKey(String id)
    {
    	return NAMESPACE +":"+id;
    }
    
    public void offerGrids(String taskId,List<String> gridKeys) {
    	String gridsetKey=wrapKey(taskId);
    	redis.setBatchAdd(gridsetKey, gridKeys);
    }
    
    public int countGrids(String taskId){
    	String gridsetKey=wrapKey(taskId);
    	// The count comes back as a long and is cut down to an int.
    	int n=(int)redis.setCount(gridsetKey);
    	return n;
    }
    
    public void clearGrids(String taskId) {
    	String gridsetKey=wrapKey(taskId);
    	redis.remove(gridsetKey);
    }
    
    /** 无则返回null **/
    public String takeGrid(String taskId) {
    	String gridsetKey=wrapKey(taskId);
    	// Takes one grid code out of the task's set. This returns null when the set yields
    	// nothing, for example after clearGrids.
    	Object val= redis.setPop(gridsetKey);
    	if(null == val) {
    		return null;
    	}else {
    		return (String) val;
    	}
    }
    
    public int getCompletedCount(String taskId) {
    	String key=KEY_COMPLETED_COUNT+":"+taskId;
    	String val= (String) redis.get(key);
    	// A missing key counts as zero, so right after clearCounter this returns 0. Otherwise the
    	// stored counter text is parsed as a decimal int.
    	if(null == val) {
    		return 0;
    	}else {
    		return Integer.parseInt(val);
    	}
    }
    
    /**
     * 增加完成网格数量
     */
    public int increaseCompleted(String taskId) {
    	String key=KEY_COMPLETED_COUNT+":"+taskId;
    	
    	// The counter is changed in Redis itself, so many worker processes can each add one
    	// without losing updates.
    	long val= redis.incr(key);
    	return (int)val;
    }
    
    public void clearCounter(String taskId) {
    	String key=KEY_COMPLETED_COUNT+":"+taskId;
    	redis.remove(key);
    }
}
