/*
 * Builds tile frame records for a range of grid levels and saves them through the Mongo tile
 * saver, one level at a time. produce picks the level range, _produce walks the levels in
 * increasing order, and filterAndSaveGrids scrolls the cells of one level. Each cell goes to the
 * shared executor, where a cell without a stored record is cut by the precutter and the resulting
 * layouts are saved by send. Progress is logged on the inherited log pool, so setLogPool must be
 * called before produce. Worker tasks and cancel report through the inherited error, cancel and e
 * fields, which filterAndSaveGrids checks after every cell of a level has finished.
 */
package com.garralin.vtile.tiledispatch.producer;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.manager.task.log.ITaskLogger;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.TileRangeScroll;
import com.garralin.vtile.tiledispatch.exception.ProduceException;
import com.garralin.vtile.tiledispatch.exception.TileCutProduceException;
import com.garralin.vtile.tiledispatch.producer.abstractclass.AbstractTileProducer;
import com.garralin.vtile.transform.cell.layout.ITileLayoutPrecutter;
import com.garralin.vtile.transform.cell.layout.TileLayout;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从数据源的tile切割结果中生产框架
 */
public class TileLayoutProducer extends AbstractTileProducer{
   
    /**
     * Serves three roles: it is checked for existing records per cell, it is the store that later
     * levels are scrolled from, and it is the target of send.
     */
    private MongoTileSaver tileSaver;        
    /**
     * Cuts one extent into layouts and holds the filter level that produce sets and _produce hands
     * to the layout scroll.
     */
    private ITileLayoutPrecutter<GridExtent,List> layoutCell;          
    protected IDocumentEncoder encoder;  
    /**
     * When true, produce builds frames for beginLevel through endLevel directly instead of for the
     * grid's levels before beginLevel.
     */
    private boolean isUtfgrid=false;
    private static Logger logger =  LoggerFactory.getLogger(TileLayoutProducer. class);    
         
    public TileLayoutProducer(ITileLayoutPrecutter tileLayoutCell, 
    		MongoTileSaver tileSaver,
    		ExecutorService executor,
    		int beginLevel,
    		int  endLevel,
    		IGridSystem grid,
    		String bbox,
    		String name,
    		IDocumentEncoder encoder) 
    {        
        this.tileSaver = tileSaver;      
        this.layoutCell = tileLayoutCell;    
        this.executor = executor;
        this.grid=grid;
        this.name=name;  
        this.beginLevel=beginLevel; 
        this.endLevel = endLevel;
        // A null or empty bbox falls back to the whole grid's bbox.
        this.bbox=StringUtils.isNotEmpty(bbox)?bbox:grid.getBBox();
        this.encoder=encoder;       
    }
    
    
    @Override
    public void init() {
        // The init flag turns repeated calls into no-ops, so the saver and precutter are
        // initialised only once.
        if(init) return;
        tileSaver.init();
        this.layoutCell.init();
        init = true;
    }

    @Override
    public void produce() throws ProduceException, TaskCancelException {
    	try {
    		Integer from ;
    		Integer to;
    		if(isUtfgrid){//utfgrid直接按照区间生产                               
                from = beginLevel; 
                to = endLevel;
            }else{//根据层级瓦片数据切割瓦片框架     
            	//按割分层级n分割
                layoutCell.setFilterLevel(beginLevel);
                // Example: a grid beginning at 0 with beginLevel 5 gives from 0 and to 4, so
                // frames are built for levels 0 to 4 while the precutter filters on level 5.
                from = grid.getBeginLevel();
                to = beginLevel-1;
            }
    		//生产瓦片框架并保存到mongodb
			_produce(this.bbox, from, to, true);
    	}catch (TileCutProduceException | TaskCancelException e) {
			e.printStackTrace();
			// The exception and error flag are stored before rethrowing, so the failure can also
			// be read from this component afterwards.
			this.e = e;
			this.error = true;
			throw e;
		} 	   	  
    }
    
    public void _produce(String bbox,int beginLevel,int endLevel, boolean isnew) throws TileCutProduceException, TaskCancelException {
        // Only the first level comes from a plain range scroll over the bbox. Later levels are
        // scrolled from what tileSaver holds, and filterAndSaveGrids joins all of a level's work
        // before returning, so each level is saved before the next scroll is created.
        if(isnew) {
        	//生产给定 beginLevel 级别范围内的瓦片框架
            TileRangeScroll  tileRangeScroll = new TileRangeScroll(beginLevel, bbox, grid);
            tileRangeScroll.init();
            filterAndSaveGrids(tileRangeScroll);
        }
        //按照 deepLevel的分层逐层切割框架
        for(int i = beginLevel+1; i <=  endLevel; i++) {  
            logger.info("produce level --"+i + " grids...");
            Integer filterLevel=null;
            // With a shared filter the scroll gets null and applies no level filter.
            if(!layoutCell.isSameFilter())
            	filterLevel=layoutCell.getFilterLevel();  
            //遍历所有tile                
            TileLayoutScroll scroll = new TileLayoutScroll(i, grid, tileSaver, filterLevel,true);
            scroll.init();
            filterAndSaveGrids(scroll);
        }    
    }
    
  
    /**
     * 过滤并保存 框架
     * @param scroll
     * @throws TileCutProduceException 
     * @throws TaskCancelException 
     */
    private void filterAndSaveGrids(ITileScroll scroll ) throws TileCutProduceException, TaskCancelException {
        
        long c1 = System.currentTimeMillis();
        // The count is approximate and is used only for progress figures and log messages.
        int nTotal = scroll.getCount().intValue();
        String msg = " L-" + scroll.getLevel() + " 网格数大约 : " + nTotal;
        log(msg);
        // The progress step is a tenth of the total. For example, 1000 cells give 100, so a
        // message appears at every 10%. Any total up to 19 gives 1, which the checks below treat
        // as too small, so no progress is logged.
        int nPercent10 = nTotal>10?nTotal/10:1;

        if(Log4jUtil.isDiagnoseEnable()) {
            logger.info(Log4jUtil.MARKER_DIAG, "{} 级预计有 {} 个瓦片", scroll.getLevel(), nTotal);
        }

        final AtomicLong nFinished = new AtomicLong(0);
        final AtomicLong nRealTileCount = new AtomicLong(0);
        final AtomicLong lastPct = new AtomicLong(0);
        // Starts after 2 seconds and repeats every 60 seconds until the finally block cancels it.
        // It logs only when a new decile has been reached since its last message, so several
        // deciles passed within one period produce a single message.
        final ScheduledFuture logFuture =logPool.scheduleWithFixedDelay(()-> {   //当前进度日志
            if(error || cancel) return;
            if(nPercent10>1&&nFinished.get()/nPercent10>lastPct.get()) {
                lastPct.updateAndGet(oldVal->nFinished.get() / nPercent10);
                final String logMsg = name+" ||创建框架:" + nFinished.get() +"/"+ nTotal;
                   
                log(logMsg);  
            }
        }, 2, 60, TimeUnit.SECONDS);

        try {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        while(scroll.hasNext()) {
            TileLayout layout = scroll.next(); //数据源矢量数据切割形成的瓦片TTS
            final GridExtent extent = layout.getExtent();
            final String extraFilter = layout.getExtraFilter();
            // Each cell gets its own options, asking the precutter for at most one layout starting
            // at 0 and carrying the layout's extra SQL filter.
            final TileCutOptions options=new TileCutOptions();
            options.setExtraSqlFilter(extraFilter);
            options.setStart(0);
            options.setLimit(1);
            // After an error or cancel, the rest of the scroll is still drained, but no more cells
            // are submitted.
            if(error || cancel) continue;
            
            CompletableFuture<Void> cutFuture = CompletableFuture.runAsync(()->{
                try {
                    boolean bNeedCut;
                    boolean isSameFilter = this.layoutCell.isSameFilter();
                    // hasRecord decides whether the cell needs cutting. With differing filters,
                    // the precutter's filter level is passed to the lookup.
                    if (isSameFilter) {
                        // 后台生产瓦片框架时,直接不过滤level 判断
                        bNeedCut = !tileSaver.hasRecord(extent, null, false);
                    } else {
                        bNeedCut = !tileSaver.hasRecord(extent, this.layoutCell.getFilterLevel(), true);
                    }

                    if(bNeedCut){
                        //判断当前网格是否有数据
                        List<TileLayout> layouts=layoutCell.cut(extent, options);
                        this.send(layouts);// 保存框架                  
                        boolean isGridHasData = null!=layouts;
                        if(isGridHasData){
                            nRealTileCount.incrementAndGet();
                        }
                    }
                    // Counted whether or not the cell was cut, so nFinished ends at the number of
                    // submitted cells.
                    nFinished.incrementAndGet();

                    if(nPercent10>1&&0== nFinished.get()%nPercent10) {
                        logger.info(Log4jUtil.MARKER_DIAG,"==>第{}级预制框架大约进度：{}%", extent.getLevel(), nFinished.get() * 100 / nTotal);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(e.getMessage(),e);         
                    this.error = true;
                    this.e=e;
                }
            }, this.executor);
            futures.add(cutFuture);
        }
        // Waits for every cell of this level before the log task is cancelled and the outcome is
        // checked.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } finally {
            logFuture.cancel(true);
        }

        final long nRealCount = nRealTileCount.get();

        if(Log4jUtil.isDiagnoseEnable()) {
            logger.info(Log4jUtil.MARKER_DIAG, "{} 级实际有 {} 个瓦片待处理", scroll.getLevel(), nRealCount);
        }

        // Cancel wins over error. If e no longer holds the TaskCancelException stored by cancel(),
        // a new one is thrown.
        if(error||cancel){
            if(cancel) {
               throw this.e instanceof TaskCancelException ? (TaskCancelException) this.e
                       : new TaskCancelException(this.name + "任务在瓦片框架构建阶段被取消");
            } else {
                logger.error(this.e.getMessage(), this.e);
                throw new TileCutProduceException(this.e.getMessage());
            }
            
        }else{          
            // A level where no cut returned a layout list logs no completion message.
            if(nRealCount>0) {
                final long c2 = System.currentTimeMillis();
                msg=" 完成第"+scroll.getLevel()+"层网格框架构建，实际网格数："+nRealCount+"，耗时: "+ ((c2-c1) )+"ms";
                log(msg);
            }
        }
    }

    
    
    @Override
    public void cancel(){
    	this.cancel=true; //只起到指示作用
    	String msg="任务在瓦片框架构建阶段被取消";    	
    	String log = this.name+msg;
    	//通过抛出异常使任务停止
    	this.e = new TaskCancelException(log);
    }
    
    @Override
	public <T> void send(List<T> data) {
		if (data == null || data.isEmpty()){
			return;
		}
		
		tileSaver.save(data, this.encoder);//保存瓦片框架
	}

    @Override
    public void setLogger(ITaskLogger cutLogger) {
        this.cutLogger = cutLogger;
    }
    
    
    public void setGrid(IGridSystem grid) {
    	this.grid =grid;
    }

	public boolean isUtfgrid() {
		return isUtfgrid;
	}

	public void setUtfgrid(boolean utfgrid) {
		isUtfgrid = utfgrid;
	}
}
