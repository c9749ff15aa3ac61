/*
 * Base for tile producers, holding the grid, level range, bbox and the two executors that
 * subclasses use: executor for per-cell work and logPool for periodic progress logs. Its cancel
 * marks the run as cancelled and stores a TileCutProduceException as the failure to report.
 * TileLayoutProducer overrides cancel to store a TaskCancelException instead.
 */
package com.garralin.vtile.tiledispatch.producer.abstractclass;

import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.base.AbstractBaseComponent;
import com.garralin.vtile.tiledispatch.exception.TileCutProduceException;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractTileProducer extends AbstractBaseComponent implements ITileProducer{
	
	
	protected IGridSystem grid;  				
    protected  ScheduledExecutorService logPool;
    protected  ExecutorService executor;
    protected int beginLevel;
    protected int endLevel;
    protected String bbox;
    
    
    @Override
    public void cancel() {
        this.cancel = true;
        e=new TileCutProduceException("生产被取消");
    }
    
    @Override
    public void setLogPool(ScheduledExecutorService logPool){
        this.logPool=logPool;
    }
}
