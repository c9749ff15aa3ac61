/*
 * Builds a quadtree of SampleLineLabelExtent holders, from a main extent down by downLevel levels.
 * Each holder gets its own Writer instance created from writerClazz. The holders are collected
 * into one flat array in depth-first preorder, with the main holder first. Each parent's children
 * array is filled once its four subtrees are built.
 */
package com.garralin.vtile.transform.dataholder.linelabelextent.impl;

import com.garralin.vtile.commons.reflect.Bean;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;
import com.garralin.vtile.transform.dataholder.abstractclass.ExtentDataHolderArrayImpl;
import com.garralin.vtile.transform.writer.Writer;

import java.util.ArrayList;
import java.util.List;

/** 
 * 瓦片多级构造器
 * 按级差构建主瓦片及其所有下级瓦片的数据容器
 * */
public class LineLabelExtentArray extends ExtentDataHolderArrayImpl implements ExtentDataHolderArray {

	/**
	 * 构造器,根据范围及级差创建下级的所有格网对象
	 */
	public LineLabelExtentArray(GridExtent mainGridExtent,int downLevel,Class<? extends Writer> writerClazz){
		super(mainGridExtent,downLevel,writerClazz);
	}
	
	@Override
	protected void buildExtentArray(GridExtent mainGridExtent,int downLevel){
		this.beginLevel=mainGridExtent.getLevel();
		this.endLevel=this.beginLevel+downLevel;
		mainGridExtent.getDown(downLevel);
		// The save map is created only when none exists yet.
		if(this.saveMap==null){
			this.saveMap=this.createEmptySaveMap(mainGridExtent, downLevel);
		}	
		// With downLevel 1 the array is [main, (2x,2y), (2x+1,2y), (2x,2y+1), (2x+1,2y+1)]; with
		// downLevel 2 it holds 1+4+16=21 holders.
		this.extentDataHolderArr=getDown(mainGridExtent,downLevel);
	}
	

	private ExtentDataHolder[] getDown(GridExtent mainGridExtent,int downLevel){
		List<ExtentDataHolder> arrAll=new ArrayList<ExtentDataHolder>();
		ExtentDataHolder extentDataHolderMain=createExtentDataHolder(mainGridExtent,null);
		arrAll.add(extentDataHolderMain);
		this.mainHolder=extentDataHolderMain;
		this.beginLevel=mainGridExtent.getLevel();
		this.endLevel=this.beginLevel+downLevel;
		getNextExtentDataHolder(extentDataHolderMain,this.endLevel,arrAll);	
		return arrAll.toArray(new ExtentDataHolder[arrAll.size()]);
	}
	private ExtentDataHolder createExtentDataHolder(GridExtent extent,ExtentDataHolder parent){
		// Each tile writes through its own new writer, so tile outputs are not mixed.
		Writer writer = (Writer) Bean.newInstance(this.writerClazz);
		ExtentDataHolder s = new SampleLineLabelExtent(extent,writer,parent);
		return s;
	}
	private  void getNextExtentDataHolder(ExtentDataHolder parent,int endLevel,List<ExtentDataHolder> arrAll){
		GridExtent extent=parent.getExtent();
		int level=extent.getLevel()+1;
		// With downLevel 0 only the main holder is built, and its children stay null.
		if(level>endLevel){
			return;
		}		
		List<ExtentDataHolder> arrChildren=new ArrayList<ExtentDataHolder>(4);
		int x=extent.getX();
		int y=extent.getY();
		//第一个
		GridExtent extent0=extent.getGrid().getExtent(level, x*2, y*2);
		// The buffer size is copied before the holder is created, because the holder's constructor
		// builds its Boxset from it.
		extent0.setBufferSize(extent.getBufferSize());
		ExtentDataHolder holder0=createExtentDataHolder(extent0,parent);
		arrAll.add(holder0);
		arrChildren.add(holder0);
		// Each child's subtree is built before the next sibling, which gives the preorder in
		// arrAll.
		getNextExtentDataHolder(holder0,endLevel,arrAll);
		//第二个
		GridExtent extent1=extent.getGrid().getExtent(level, x*2+1, y*2);
		extent1.setBufferSize(extent.getBufferSize());
		ExtentDataHolder holder1=createExtentDataHolder(extent1,parent);
		arrAll.add(holder1);
		arrChildren.add(holder1);
		getNextExtentDataHolder(holder1,endLevel,arrAll);
		//第三个
		GridExtent extent2=extent.getGrid().getExtent(level, x*2, y*2+1);
		extent2.setBufferSize(extent.getBufferSize());
		ExtentDataHolder holder2=createExtentDataHolder(extent2,parent);
		arrAll.add(holder2);
		arrChildren.add(holder2);
		getNextExtentDataHolder(holder2,endLevel,arrAll);
		//第四个
		GridExtent extent3=extent.getGrid().getExtent(level, x*2+1, y*2+1);
		extent3.setBufferSize(extent.getBufferSize());
		ExtentDataHolder holder3=createExtentDataHolder(extent3,parent);
		arrAll.add(holder3);
		arrChildren.add(holder3);
		getNextExtentDataHolder(holder3,endLevel,arrAll);
		//赋值
		parent.setChildren(arrChildren.toArray(new ExtentDataHolder[arrChildren.size()]));
	}
}
