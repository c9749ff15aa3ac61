/*
 * Holds process-wide counters in one shared instance, Current; callers update the AtomicInteger
 * each getter returns, and getCurrentJson dumps them all as indented JSON through fastjson for
 * diagnostics.
 */
package com.garralin.vtile.diagnose;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局记录
 */
public class GlobalMetrics {
	/**
	 * Every counter lives on this single instance; replacing it would reset all the counts that
	 * getCurrentJson reports.
	 */
	public static GlobalMetrics Current=new GlobalMetrics();
	
	
	public static String getCurrentJson(){
		return JSON.toJSONString(Current, SerializerFeature.PrettyFormat);
	}
	
	/**
	 * 创建的druid连接池数
	 */
	private AtomicInteger nDruidPoolCreated=new AtomicInteger(0);
	/**
	 * Returns the live counter rather than its value, so callers update it atomically, for example
	 * with incrementAndGet.
	 */
	public AtomicInteger getnDruidPoolCreated(){
		return nDruidPoolCreated;
	}
	
	/**
	 * mongodb连接池创建个数
	 */
	private AtomicInteger nMgPoolCreated=new AtomicInteger(0);
	public AtomicInteger getnMgPoolCreated(){
		return nMgPoolCreated;
	}
	
	/**
	 * 创建的QueryFilter class数
	 */
	private AtomicInteger nQueryFilterClassCreated=new AtomicInteger(0);	
	public AtomicInteger getnQueryFilterClassCreated(){
		return nQueryFilterClassCreated;
	}
	
	/**
	 * Task POOL创建次数
	 */
	private AtomicInteger nTaskPoolRebuilt=new AtomicInteger(0);
	public AtomicInteger getnTaskPoolRebuilt(){
		return nTaskPoolRebuilt;
	}
	
	/**
	 * Task Start执行次数
	 */
	private AtomicInteger nTaskStartCalled=new AtomicInteger(0);
	public AtomicInteger getnTaskStartCalled(){
		return nTaskStartCalled;
	}
	
	/**
	 * Task cancel 执行次数
	 */
	private AtomicInteger nTaskCancelCalled=new AtomicInteger(0);
	public AtomicInteger getnTaskCancelCalled(){
		return nTaskCancelCalled;
	}
	
	/**
	 * grid超时次数
	 */
	private AtomicInteger nGridTimeoutTimes=new AtomicInteger(0);
	public AtomicInteger getnGridTimeoutTimes(){
		return nGridTimeoutTimes;
	}
	
	/**
	 * feature cache容量
	 */
	private AtomicInteger nFeatureCacheSize=new AtomicInteger(0);
	public AtomicInteger getnFeatureCacheSize(){
		return nFeatureCacheSize;
	}
	
}
