/*
 * Builds a quadtree of tile holders beneath a main grid extent, going downLevel levels deeper, and
 * keeps them in one flat array. getDown creates the root, then getNextExtentDataHolder recurses
 * depth-first over the four child tiles of each holder. Each holder gets its own Writer instance,
 * made by reflection. The writer's class decides the holder type: ConcurrentScreenExtent for
 * ConcurrentVarintWriter, SampleScreenExtent otherwise. buildExtentArray fills the level range and
 * the save and simplify maps, then builds the tree.
 */
package com.garralin.vtile.transform.dataholder.screenextent.impl;

import com.garralin.vtile.commons.reflect.Bean;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;
import com.garralin.vtile.transform.dataholder.abstractclass.ExtentDataHolderArrayImpl;
import com.garralin.vtile.transform.writer.ConcurrentVarintWriter;
import com.garralin.vtile.transform.writer.Writer;

import java.util.ArrayList;
import java.util.List;

public class ScreenExtentArray extends ExtentDataHolderArrayImpl implements ExtentDataHolderArray {

    public ScreenExtentArray(GridExtent mainGridExtent, int downLevel, Class<? extends Writer> writerClazz) {
        super(mainGridExtent, downLevel, writerClazz);
    }

    @Override
    protected  void buildExtentArray(GridExtent mainGridExtent, int downLevel){
        beginLevel=mainGridExtent.getLevel();
        endLevel=beginLevel+downLevel;
        // The maps are created only when absent, so maps already present are kept.
        if(saveMap==null) {
            saveMap = createEmptySaveMap(mainGridExtent, downLevel);
        }
        if(simplifyMap==null){
            simplifyMap = createEmptySimplifyMap(mainGridExtent,downLevel,0.1);
        }
        extentDataHolderArr=getDown(mainGridExtent,downLevel);
    }
    private  ExtentDataHolder createExtentDataHolder(GridExtent extent, ExtentDataHolder parent){
        // A fresh writer per holder, so no two tiles share one writer.
        Writer writer= (Writer) Bean.newInstance(writerClazz);
        ExtentDataHolder holder=null;
        if(writer instanceof ConcurrentVarintWriter){
            holder=new ConcurrentScreenExtent(extent,writer,parent);
        }else{
            holder=new SampleScreenExtent(extent,writer,parent);
        }
        return holder;
    }
    private  void getNextExtentDataHolder(ExtentDataHolder parent,int endLevel,List<ExtentDataHolder> arrAll){
        GridExtent extent=parent.getExtent();
        int level=extent.getLevel()+1;
        // Stops once the child level would pass endLevel, so with downLevel 0 only the root
        // exists.
        if (level> endLevel){
            return;
        }
        List<ExtentDataHolder> arrChildren=new ArrayList<>(4);
        int x=extent.getX();
        int y=extent.getY();
        // Children are the four next-level tiles at columns 2x and 2x+1 and rows 2y and 2y+1, each
        // taking the parent's buffer size. Example: tile (3,5) yields (6,10), (7,10), (6,11),
        // (7,11).
        GridExtent extent0=extent.getGrid().getGridExtent(level,x*2,y*2);
        extent0.setBufferSize(extent.getBufferSize());
        ExtentDataHolder holder0=createExtentDataHolder(extent0,parent);
        arrAll.add(holder0);
        arrChildren.add(holder0);
        // Recursing before the next sibling makes arrAll a pre-order list: each child is followed
        // by its whole subtree.
        getNextExtentDataHolder(holder0, endLevel, arrAll);
        GridExtent extent1=extent.getGrid().getGridExtent(level,x*2+1,y*2);
        extent1.setBufferSize(extent.getBufferSize());
        ExtentDataHolder holder1=createExtentDataHolder(extent1,parent) ;
        arrAll.add(holder1);
        arrChildren.add(holder1);
        getNextExtentDataHolder(holder1, endLevel, arrAll);
        GridExtent extent2=extent.getGrid().getGridExtent(level,x*2,y*2+1);
        extent2.setBufferSize(extent.getBufferSize());
        ExtentDataHolder holder2=createExtentDataHolder(extent2, parent);
        arrAll.add(holder2);
        arrChildren.add(holder2);
        getNextExtentDataHolder(holder2, endLevel, arrAll);
        GridExtent extent3=extent.getGrid().getGridExtent(level,x*2+1,y*2+1);
        extent3.setBufferSize(extent.getBufferSize());
        ExtentDataHolder holder3=createExtentDataHolder(extent3,parent);
        arrAll.add(holder3);
        arrChildren.add(holder3);
        getNextExtentDataHolder(holder3, endLevel, arrAll);
        // Children are attached only after all four subtrees are built.
        parent.setChildren(arrChildren.toArray(new ExtentDataHolder[arrChildren.size()]));
    }
    /**
     * The array holds 1 + 4 + ... + 4^downLevel holders with the root first; downLevel 2 gives 21.
     */
    private  ExtentDataHolder[] getDown(GridExtent mainGridExtent,int downLevel ){
        List<ExtentDataHolder> arrAll= new ArrayList<>();
        // The null parent marks the root, which becomes mainHolder.
        ExtentDataHolder extentDataHolderMain=createExtentDataHolder(mainGridExtent,null);
        arrAll.add(extentDataHolderMain);
        mainHolder=extentDataHolderMain;
        beginLevel=mainGridExtent.getLevel();
        endLevel=beginLevel+downLevel;
        getNextExtentDataHolder(extentDataHolderMain, endLevel, arrAll);
        return arrAll.toArray(new ExtentDataHolder[arrAll.size()]);
    }
}
