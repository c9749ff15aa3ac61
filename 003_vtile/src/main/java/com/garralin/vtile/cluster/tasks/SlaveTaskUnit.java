/*
 * Worker side of a distributed cut. After init builds a VTileHandler, start takes grid keys for
 * the task from TaskGridDao one at a time. It cuts each grid, counts it and records it, stopping
 * when no key is returned.
 */
package com.garralin.vtile.cluster.tasks;

import com.garralin.vtile.cluster.bean.DistributedTaskBean;
import com.garralin.vtile.cluster.dao.TaskGridDao;
import com.garralin.vtile.cluster.slave.VTileHandler;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分布式任务单元（从机）
 */
public class SlaveTaskUnit {
	private static Logger logger = LoggerFactory.getLogger(SlaveTaskUnit.class);
	private DistributedTaskBean taskBean;
	private IVectorService mapService;
	private TaskGridDao dao;
	private VTileHandler vtiler;
	/**
	 * Keys finished by this unit, added under a lock on the list; the getter returns the list
	 * itself, not a copy.
	 */
	private List<String> finishedGrids=new ArrayList<String>();
	
	public List<String> getFinishedGrids() {
		return finishedGrids;
	}

	public SlaveTaskUnit(DistributedTaskBean currentTaskBean,IVectorService currentMapService) {
		this.taskBean=currentTaskBean;
		this.mapService=currentMapService;
		this.dao=new TaskGridDao();
	}
	
	/**
	 * Must run before start, which uses vtiler.
	 */
	public void init() {
		//初始化配置
		VTileHandler cutter = new VTileHandler(taskBean, Client.getInstance(), mapService);
		cutter.init();
        vtiler=cutter;
	}
	
	public void start() {
		//1、获取待计算的网格
		String tid=this.taskBean.getTaskId();
		IGridSystem gridSys =this.mapService.getGridTree();
		
		//2、逐个领取网格并处理，直到没有剩余网格
		int total=dao.countGrids(tid);
		logger.info("还有{}个网格待处理",total);
		while(true) {
			String strGridKey=dao.takeGrid(tid);
			if(StringUtils.isBlank(strGridKey)) {
				logger.info("未获取到任务网格，准备退出");
				break;
			}
			
			logger.info("待处理网格："+strGridKey);
			
			// 网格键的格式为 x_y_level
			String[] args = strGridKey.split("_",3);
			// Example: key "12_34_10" passes level 10 first, then 12 and 34.
			GridExtent ext = gridSys.getGridExtent(Integer.parseInt(args[2]),Integer.parseInt(args[0]),Integer.parseInt(args[1]));
			
			//计算
			vtiler.processGrid(ext);
			
			logger.info("已完成网格："+strGridKey);
			dao.increaseCompleted(tid);
			
			synchronized(finishedGrids) {
				this.finishedGrids.add(strGridKey);
			}
			
		}
	}

	
}
