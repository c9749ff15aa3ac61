/*
 * Pre-renders image cache tiles for a vector service into MongoDB. init creates a grid store named
 * after the service id, an executor if none was supplied and a separate cut executor, then builds
 * all stages. buildStages first adds one produce stage that writes the tile layout for beginLevel
 * to endLevel into the grid store. It then adds one consume stage per style, tile size, ratio and
 * level, each scrolling the grid store for its level and writing images into a per-style cache
 * store. success shuts the cut executor down and records the Mongo source on the service's cache
 * info before persisting the service.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.model.vector_service.CacheInfoBean;
import com.garralin.vtile.model.vector_service.CacheInfoShell;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.mapserver.MapServerAccess;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.VectorCutMongoConsumer;
import com.garralin.vtile.tiledispatch.consumer.handler.ITileHandlerStream;
import com.garralin.vtile.tiledispatch.consumer.handler.ImageCacheHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.ImageCacheTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.TileLayoutDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.scroll.ITileScroll;
import com.garralin.vtile.tiledispatch.consumer.scroll.ImageCacheMongoDataScroll;
import com.garralin.vtile.tiledispatch.executor.DoubleQueueExecutor;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.producer.TileLayoutProducer;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.tiledispatch.task.stage.TileProduceStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.ImgCacheCell;
import com.garralin.vtile.transform.cell.layout.ITileLayoutPrecutter;
import com.garralin.vtile.transform.cell.layout.MapTilePrecutter;

import java.util.List;
import java.util.concurrent.ExecutorService;

/*
*
* 图片预热任务
*
* */
public class ImagePreheatTask extends AbstractTileDispatchTask {

    //瓦片矢量存储库
    MongodbDataSource mongodbDataSource;
    //矢量服务
    IVectorService vectorService;
    //图片缓存
    ICacheable cacheable;
    //结果存储
    ImageCacheTileSaver saver;
    //网格存储
    MongoTileSaver gridSaver;
    //生成开始级别
    Integer beginLevel;
    //生成结束级别
    Integer endLevel;
    //样式id
    List<String> styleIds;
    //瓦片大小
    List<Integer> tileSizeList;
    //分辨率
    List<Integer> ratioList;
    //生成类型
    Integer type;
    //覆盖标记
    Boolean cover;
    //切图线程池
    ExecutorService cutExecutor;

    /**
     * Cache info and bbox are read from vectorService here, so it must be non-null at
     * construction. cacheType selects the render kind in buildStages.
     */
    public ImagePreheatTask(String name, MongodbDataSource mongodbDataSource,
                            IVectorService vectorService,
                            List<String> styleIds,
                            List<Integer> tileSizeList,
                            List<Integer> ratioList,
                            Integer beginLevel,
                            Integer endLevel,
                            Integer cacheType,
                            Boolean cover) {
        super(name);
        this.mongodbDataSource = mongodbDataSource;
        this.vectorService = vectorService;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
        this.cacheable = this.vectorService.getCacheInfo();
        this.styleIds = styleIds;
        this.tileSizeList = tileSizeList;
        this.ratioList = ratioList;
        this.type = cacheType;
        this.cover = cover;
        this.bbox = vectorService.getBbox();
    }

    /*
     *
     * 初始化
     *
     * */
    @Override
    public void init() {
        // The flag is set before any work, so later calls return at once.
        if (isInit) return;
        this.isInit = true;

        //创建结果库对象
        gridSaver = this.createGridSaver(vectorService.getId() + "_img_cache_grid");

        //创建线程池
        int taskNum = Runtime.getRuntime().availableProcessors();
        // The task executor is created only when none was injected, sized by processor count.
        if(executor == null) {
            executor = ownExecutor = new DoubleQueueExecutor(taskNum);
        }
        // The cut executor is always created here with twice the processor count, e.g. 16 on 8
        // processors, and it is handed to the layout precutter.
        cutExecutor = new DoubleQueueExecutor(taskNum * 2);
        // grid must be set before buildStages, because the producer and every scroll use it.
        this.grid = vectorService.getGridTree();
        //创建并配置阶段
        this.buildStages();

    }

    @Override
    public void success() throws Exception {
        // The cut executor is shut down before the cache info update, so it is closed even if that
        // update then throws.
        cutExecutor.shutdown();
        // The same Mongo source id is stored as both image and data cache source. An exception
        // from the update propagates, so super.success runs only after a successful update.
        CacheInfoBean cacheInfoBean = cacheable.getCacheInfoBean();
        cacheInfoBean.setImgCacheSourceId(mongodbDataSource.getId());
        cacheInfoBean.setDataCacheSourceId(mongodbDataSource.getId());
        vectorService.addCacheInfo(new CacheInfoShell(vectorService.getClient(), cacheInfoBean));
        vectorService.getClient().getVectorServiceManager().update(vectorService);
        super.success();
    }

    /*
     *
     * 构建各阶段
     *
     * */
    protected void buildStages() {

        //先构建网格
        boolean needProducer = true;
        // The grid produce stage is added before any cache stage.
        if(needProducer) {
            String produceStageName = "生产" + beginLevel + "至" + endLevel + "级别瓦片框架";
            MapTilePrecutter layoutCell = new MapTilePrecutter(vectorService, cutExecutor);
            // The main level is set one past endLevel, e.g. 16 when endLevel is 15.
            layoutCell.setMainLevel(endLevel + 1);
            layoutCell.setDown(0);
            ITileProducer producer = this.createProducer(beginLevel, endLevel, layoutCell);
            ITaskStage gridStage = new TileProduceStage(produceStageName, producer, null, null);
            gridStage.setLogger(cutLogger);
            stages.add(gridStage);
        }

        //构建图片缓存
        MapServerAccess.ImgCacheType imgCacheType;
        // type is unboxed, so it must be non-null: 0 selects all, 1 selects layer, and any other
        // value selects label.
        if(type == 0) {
            imgCacheType = MapServerAccess.ImgCacheType.all;
        } else if(type == 1) {
            imgCacheType = MapServerAccess.ImgCacheType.layer;
        } else {
            imgCacheType = MapServerAccess.ImgCacheType.label;
        }
        // On an exception the message is logged and the exception is rethrown.
        try {
            for (String styleId : styleIds) {
                //先建立存储
                saver = createTileSaver(vectorService.getId() + "_" + styleId + "_img_cache");
                for (Integer tileSize : tileSizeList) {
                    for (Integer ratio : ratioList) {
                        //建立阶段
                        String ratioName = ratio == 1 ? "标准" : "高清";
                        ImgCacheCell cell = new ImgCacheCell(vectorService.getId(), styleId, tileSize, ratio, vectorService.getClient().getMapServerAccess(), vectorService.getClient().getNodeManager(), imgCacheType);
                        // Stage count example: 2 styles, 2 tile sizes and 2 ratios over levels 10
                        // to 12 give 2×2×2×3 = 24 consume stages, plus the one grid stage.
                        for (int level = beginLevel; level <= endLevel; level++) {
                            ITileScroll scroll = new ImageCacheMongoDataScroll<>(level, grid, gridSaver, null, true);
                            // The inherited tileConsumer field is overwritten on each pass; each
                            // stage keeps its own consumer.
                            tileConsumer = this.createConsumer(cell, scroll, level);
                            String consumeStageName = "生产样式为" + styleId + ",大小为" + tileSize + "的第" + level + "级别" + ratioName + "图片缓存瓦片";
                            ITaskStage cacheStage = new TileConsumeStage(consumeStageName, tileConsumer);
                            cacheStage.setLogger(cutLogger);
                            stages.add(cacheStage);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }


    /**
     * The producer runs on the task executor, while the precutter it receives uses the cut
     * executor. Layouts are written to gridSaver with utfgrid enabled.
     */
    protected ITileProducer createProducer(int start, int end, ITileLayoutPrecutter cell) {
        TileLayoutProducer tileProducer = new TileLayoutProducer(cell, gridSaver, executor, start, end, grid, bbox, vectorService.getId(), new TileLayoutDocumentEncoder());
        tileProducer.setLogPool(logPool);
        tileProducer.setLogger(cutLogger);
        tileProducer.setUtfgrid(true);
        tileProducer.init();
        return tileProducer;
    }



    private ITileConsumer createConsumer(ImgCacheCell cell, ITileScroll scroll, Integer level) {

        // The handler captures the saver current at this call along with the cover flag, and runs
        // on the task executor.
        ITileHandlerStream handlerStream = new ImageCacheHandler(executor, 1, cell, saver, new TileDataDocumentEncoder(), cover);
        handlerStream.setResume(resume);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }


    /**
     * Sharding is enabled before init. A failure is logged and rethrown as a RuntimeException
     * carrying only the message.
     */
    private ImageCacheTileSaver createTileSaver(String storageName) {
        try {
            ImageCacheTileSaver tileSaver = new ImageCacheTileSaver(mongodbDataSource.getUri(), storageName);
            tileSaver.setEnableSharding(true);
            tileSaver.init(cutLogger);
            return tileSaver;
        } catch (Exception ex) {
            log("创建缓存存储失败 :" + ex.getMessage());
            throw new RuntimeException(ex.getMessage());
        }
    }


    /**
     * Mirrors createTileSaver but yields the plain MongoTileSaver that the layout producer and the
     * scrolls share.
     */
    private MongoTileSaver createGridSaver(String storageName) {
        try {
            MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
            tileSaver.setEnableSharding(true);
            tileSaver.init(cutLogger);
            return tileSaver;
        } catch (Exception ex) {
            log("创建格网存储失败 :" + ex.getMessage());
            throw new RuntimeException(ex.getMessage());
        }
    }
}
