/*
 * Builds image-cache tile frames level by level. The first level's cells come from a
 * TileRangeScroll over the bbox, and later levels from a TileLayoutScroll that reads back what
 * tileSaver stored. Each cell becomes a task on the executor: it checks tileSaver for an existing
 * record, cuts the cell with layoutCell when there is none, and saves the layouts through send. A
 * CountDownLatch sized to the scroll's estimated count holds each level until its tasks finish,
 * while logPool reports progress. The error and cancel flags, shared with the tasks, stop further
 * submissions and decide which exception ends the level; init must precede produce.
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

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileImgCacheProducer extends AbstractTileProducer {

    private MongoTileSaver tileSaver;
    private ITileLayoutPrecutter<GridExtent, List> layoutCell;
    protected IDocumentEncoder encoder;

    private static Logger logger = LoggerFactory.getLogger(TileImgCacheProducer.class);

    public TileImgCacheProducer(ITileLayoutPrecutter tileLayoutCell,
                                MongoTileSaver tileSaver,
                                ExecutorService executor,
                                int beginLevel,
                                int endLevel,
                                IGridSystem grid,
                                String bbox,
                                String name,
                                IDocumentEncoder encoder
    ) {
        this.tileSaver = tileSaver;
        this.layoutCell = tileLayoutCell;

        this.executor = executor;
        this.grid = grid;
        this.name = name;

        this.beginLevel = beginLevel;
        this.endLevel = endLevel;

        // A null or empty bbox falls back to the grid's full bbox.
        this.bbox = StringUtils.isNotEmpty(bbox) ? bbox : grid.getBBox();
        this.encoder = encoder;
    }

    @Override
    public void init() {
        // Repeated calls are no-ops, so the saver and precutter are initialized once.
        if(init)
            return;

        this.tileSaver.init();
        this.layoutCell.init();

        init = true;
    }

    @Override
    public void produce() throws ProduceException, TaskCancelException {
        try {
            layoutCell.setFilterLevel(this.beginLevel);
            int _start = this.beginLevel - 1;
            // For beginLevel=3 and endLevel=8, _start=2 and _end=7: a range scroll at level 2,
            // then layout scrolls for levels 3 to 7. For beginLevel=endLevel=5 the values are 4
            // and 5.
            int _end = beginLevel == endLevel ? endLevel : endLevel - 1;
            _produce(this.bbox, _start, _end, true);
        } catch (TileCutProduceException | TaskCancelException e) {
            e.printStackTrace();
            this.e = e;
            this.error = true;
            throw e;
        }
    }

    /**
     * With isnew false the range scroll is skipped, and only levels beginLevel+1 to endLevel are
     * built from stored frames.
     */
    public void _produce(String bbox, int beginLevel, int endLevel, boolean isnew) throws TileCutProduceException, TaskCancelException {
        ITileScroll scroll;
        if (isnew) {
            scroll = new TileRangeScroll(beginLevel, bbox, grid);
            scroll.init();
            produce(scroll);
        }

        for (int i = beginLevel + 1; i <= endLevel; i++) {
            logger.info("produce next level grids...");
            Integer filterLevel = null;
            // The filter level reaches the layout scroll only when layers use different filters;
            // otherwise it stays null.
            if (!layoutCell.isSameFilter()) {
                filterLevel = layoutCell.getFilterLevel();
            }

            scroll = new TileLayoutScroll(i, grid, tileSaver, filterLevel, true);
            scroll.init();
            produce(scroll);
        }
    }

    private void produce(ITileScroll scroll) throws TileCutProduceException, TaskCancelException {
        long c1 = System.currentTimeMillis();

        // The count is an estimate; the latch and the percentage logs are based on it.
        int nTotal = scroll.getCount().intValue();
        String msg = " 构建第" + scroll.getLevel() + "层网格,  大约个数 : " + nTotal;
        String log = name + msg;
        log(log);

        // For nTotal=250 this gives 25, so progress is logged at 25, 50 and so on. Any nTotal
        // below 20 yields 1, and the check at the logging step then suppresses percentage logs.
        int nPercent10 = nTotal > 10 ? nTotal / 10 : 1;
        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info(Log4jUtil.MARKER_DIAG, "{} 级预计有 {} 个瓦片", scroll.getLevel(), nTotal);
        }
        // Every scrolled cell counts down exactly once: inside its task, or right away when it is
        // skipped.
        CountDownLatch count = new CountDownLatch(nTotal);
        AtomicLong nFinished = new AtomicLong(0);
        AtomicLong nRealTileCount = new AtomicLong(0);

        // First report after 2 seconds, then 60 seconds after each previous report ends.
        ScheduledFuture future = logPool.scheduleWithFixedDelay(() -> {
            if (!error && !cancel) {
                String logMsg = name + " ||创建图片缓存:" + nFinished.get() + "/" + nTotal;
                log(logMsg);
            }
        }, 2, 60, TimeUnit.SECONDS);

        try {
        int index = 0;
        while (scroll.hasNext()) {
            TileLayout layout = scroll.next();
            GridExtent extent = layout.getExtent();
            String extraFilter = layout.getExtraFilter();

            TileCutOptions options = new TileCutOptions();
            options.setExtraSqlFilter(extraFilter);
            options.setStart(0);
            options.setLimit(1);
            // The flags are checked again inside the task, because an error or cancel may arrive
            // while the task waits in the executor queue.
            if (!error && !cancel)
                executor.execute(() -> {
                    if (!error && !cancel) {
                        try {
                            boolean isSameFilter = layoutCell.isSameFilter();
                            boolean bNeedCut = false;

                            // With a shared filter the record lookup ignores filter level;
                            // otherwise it is done by the precutter's filter level.
                            if (isSameFilter)
                                bNeedCut = !tileSaver.hasRecord(extent, null, false);
                            else
                                bNeedCut = !tileSaver.hasRecord(extent, layoutCell.getFilterLevel(), true);

                            if (bNeedCut) {
                                List<TileLayout> layouts = layoutCell.cut(extent, options);
                                send(layouts);

                                // A non-null list counts as a real tile even when it is empty,
                                // although send saves nothing for an empty list.
                                boolean isGridHasData = null != layouts;
                                if (isGridHasData)
                                    nRealTileCount.incrementAndGet();
                            }

                            // 日志记录
                            nFinished.incrementAndGet();
                            if (nPercent10 > 1) {
                                if (0 == nFinished.get() % nPercent10) {
                                    logger.info(Log4jUtil.MARKER_DIAG, "==>第{}级图片缓存瓦片大约进度：{}%",
                                            extent.getLevel(), nFinished.get() * 100 / nTotal);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error(e.getMessage(), e);

                            // The first failure sets error so queued tasks skip their cells; the
                            // countDown after the try still runs, so the await cannot hang.
                            error = true;
                            this.e = e;
                        }
                    }

                    count.countDown();
                });
            else
                count.countDown();
            index++;
        }

        // When the scroll yields fewer cells than estimated, the rest of the latch is released
        // here; for example 100 estimated and 97 yielded releases 3.
        int deviation = nTotal - index;
        for (int i = 0; i < deviation; i++) {
            count.countDown();
        }

        try {
            // An interrupt while waiting is wrapped as TileCutProduceException.
            count.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new TileCutProduceException(e);
        }

        } finally {
            // The progress log stops whether the level ends normally or by exception.
            if (future != null) future.cancel(true);
        }

        long nRealCount = nRealTileCount.get();
        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info(Log4jUtil.MARKER_DIAG, "{} 级实际有 {} 个瓦片待处理", scroll.getLevel(), nRealCount);
        }

        // Normal completion logs the timing; a cancel throws TaskCancelException; otherwise the
        // stored task failure is rethrown as TileCutProduceException.
        if (!error && !cancel) {
            long c2 = System.currentTimeMillis();
            msg = " 完成第" + scroll.getLevel() + "层网格框架构建，待切网格个数：" + nRealCount + "，耗时: " + (c2 - c1) + "ms";
            log = name + msg;
            log(log);
        } else if (cancel) {
            // cancel() stores a TaskCancelException in e, which is rethrown here unless a failing
            // task replaced it.
            throw e instanceof TaskCancelException ? (TaskCancelException) e
                    : new TaskCancelException(name + "任务在瓦片框架构建阶段被取消");
        } else {
            logger.error(e.getMessage(), e);
            throw new TileCutProduceException(e.getMessage());
        }
    }

    @Override
    public void cancel() {
        // Sets only flags; tasks already running finish their current cell, and later ones see
        // cancel and skip.
        this.cancel = true;
        String msg = "任务在瓦片框架构建阶段被取消";
        String log = name + msg;
        this.e = new TaskCancelException(log);
    }

    @Override
    public <T> void send(List<T> data) {
        // Null or empty batches are ignored, so cells with no layouts save nothing.
        if (null == data || data.isEmpty())
            return;
        // Only the first element's key is logged, and only in diagnose mode.
        if (Log4jUtil.isDiagnoseEnable() && data.get(0) instanceof GridExtent)
            logger.info(Log4jUtil.MARKER_DIAG, "生产瓦片框架: " + ((GridExtent) data.get(0)).getKey());
        else if (Log4jUtil.isDiagnoseEnable() && data.get(0) instanceof TileLayout)
            logger.info(Log4jUtil.MARKER_DIAG, "生产瓦片框架: " + ((TileLayout) data.get(0)).getExtent().getKey());
        tileSaver.save(data, encoder);
    }

    @Override
    public void setLogger(ITaskLogger cutLogger) {
        this.cutLogger = cutLogger;
    }

    /**
     * Replaces the grid, but a bbox already taken from the old grid in the constructor is kept.
     */
    public void setGrid(IGridSystem grid) {
        this.grid = grid;
    }
}
