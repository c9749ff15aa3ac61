/*
 * Batches rows from many producer threads into one ConcurrentVarintWriter per tile key, for a
 * single configured geometry type, and saves finished tiles. push appends rows to a per-thread
 * deque. A scheduled collector drains every deque each 60 seconds and writes each row as one
 * feature. flush moves tiles that are large, idle or long kept into a batch saved on a separate
 * executor, and flushAll stops the collector and saves what remains on the caller's thread. init
 * must run first, since it starts the threads and sets the property field list used for every
 * feature.
 */
package com.garralin.vtile.tiledispatch.consumer.buffer;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.saver.ITileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.transform.enums.LAYER_TYPE;
import com.garralin.vtile.transform.writer.ConcurrentVarintWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarintWriterBuffer implements IDataBuffer<Object[]>{

    Logger logger = LoggerFactory.getLogger(getClass());
    Map<String, ConcurrentVarintWriter> tileMap;
    Map<Long, Deque<Object[]>> itemThreadBuffer;
    ITileSaver saver;
    IDocumentEncoder encoder;
    IGridSystem grid;
    LAYER_TYPE layerType;
    /**
     * Decides in merge how the geometry in every row is read, so all rows pushed to one buffer
     * must match this type.
     */
    Constants.GEO_TYPE geoType;
    ITable table;
    /**
     * Set in init to the table's fields minus the spatial field, in table order.
     */
    String[] propertyFields;
    protected Throwable e;
    boolean isInit = false;
    public boolean error = false;
    protected ExecutorService saveThread;
    protected ScheduledExecutorService collectThread;
    /**
     * A tile above 3072 coordinates leaves at the next flush.
     */
    public final static int MAX_COORDINATES_SIZE_THRESHOLD = 3072;
    public final static int MAX_UN_MODIFIED_NUM = 3;
    public final static int MAX_UN_FLUSH_NUM = 10;
    public VarintWriterBuffer(ITileSaver tileSaver, IDocumentEncoder encoder, IGridSystem grid,
                              ITable table, LAYER_TYPE layerType, Constants.GEO_TYPE geoType){
        tileMap = new ConcurrentHashMap<>();
        itemThreadBuffer =new ConcurrentHashMap<>(Runtime.getRuntime().availableProcessors() * 2);
        this.saver = tileSaver;
        this.encoder = encoder;
        this.grid = grid;
        this.table = table;
        this.layerType = layerType;
        this.geoType = geoType;
    }
    @Override
    public void init() {
        // The flag is set before saver.init, so a second call returns even if the first one threw.
        if(isInit){
            return;
        }
        isInit = true;
        saver.init();
        this.saveThread = TileDispatchTaskManager.getInstance().getNewExecutor();
        collectThread = Executors.newScheduledThreadPool(1);
        // A collect failure is logged, stored only if none is stored yet, and rethrown, which
        // stops all later scheduled runs.
        collectThread.scheduleWithFixedDelay(()-> {
            try {
                collect();
            } catch (RuntimeException ex) {
                logger.error("collect failed", ex);
                if (!error) {
                    this.e = ex;
                    this.error = true;
                }
                throw ex;
            }
        },2,60, TimeUnit.SECONDS);

        // 属性字段为除空间字段外的全部字段
        String[] fields = table.getFields();
        String spatialField = table.spatialInfo().getSpatialField();
        // ArrayUtils.indexOf returns -1 when the spatial field is missing, and remove then throws
        // IndexOutOfBoundsException; the first collect runs 2 seconds after scheduling, after this
        // line.
        int spatialIndex = ArrayUtils.indexOf(fields, spatialField);
        propertyFields = ArrayUtils.remove(fields, spatialIndex);
    }
    @Override
    public void push(List<Object[]> datas) {
        // push does not check error, so failures show up only in collect and in saving.
        long threadId = Thread.currentThread().getId();
        Deque deque = itemThreadBuffer.get(threadId);
        if(deque==null){
            deque = new ConcurrentLinkedDeque();
            Deque newDeque = itemThreadBuffer.putIfAbsent(threadId, deque);
            if(newDeque!=null){
                deque = newDeque;
            }
        }
        deque.addAll(datas);
    }

    /**
     * Shares the instance lock with flush and flushAll, so writers are not filled while flush
     * removes tiles.
     */
    private synchronized void collect(){
        List<Object[]> list = new ArrayList<>();
        Iterator<Long> iterator = itemThreadBuffer.keySet().iterator();
        while (iterator.hasNext()){
            Deque<Object[]> deque = itemThreadBuffer.get(iterator.next());
            Object[] item = null;
            while ((item=deque.poll())!=null){
                list.add(item);
            }
        }
        merge(list);
    }
    private void merge(List<Object[]> datas){
        // Once any failure is recorded, every later merge throws before touching writers,
        // including the final collect in flushAll.
        if(error == true){
            throw new RuntimeException(e);
        }

        // LINESTRING, POLYGON and MULTILINESTRING fall through to the MULTIPOLYGON branch; every
        // other type throws.
        switch (geoType){
            case POINT:
                dealWithPoint(datas);
                break;
            case MULTIPOINT:
                dealWithMultiPoint(datas);
                break;
            case LINESTRING:

            case POLYGON:

            case MULTILINESTRING:

            case MULTIPOLYGON:
                dealWithOthers(datas);
                break;
            default:
                throw new RuntimeException("不支持的几何类型："+geoType.name());
        }

    }
    /**
     * Row layout: [0] tile key, [1] property values, [2] x and [3] y as Double; each row becomes
     * one feature with one coordinate.
     */
    private void dealWithPoint(List<Object[]> datas){
        for(Object[] data: datas){
            String extentKey = (String) data[0];
            ConcurrentVarintWriter writer = getWriter(extentKey);
            Object[] item = (Object[]) data[1];

            Double x = (Double) data[2];
            Double y = (Double) data[3];

            writer.beginFeature();
            // The property part is built right after beginFeature and attached after the
            // coordinates, before endFeature closes the feature.
            StringBuilder sb = writer.createPropertysPart(geoType,propertyFields,item);

            writer.addCoordinates(x, y, 1);
            writer.setPropertysPart(sb);
            writer.endFeature();
        }
    }
    /**
     * [2] is a flat DoubleBuilder of x,y pairs; size 6 gives points from indices (0,1), (2,3) and
     * (4,5).
     */
    private void dealWithMultiPoint(List<Object[]> datas){
        for(Object[] data: datas){
            String extentKey = (String) data[0];
            ConcurrentVarintWriter writer = getWriter(extentKey);
            Object[] item = (Object[]) data[1];
            DoubleBuilder geom = (DoubleBuilder) data[2];

            writer.beginFeature();
            StringBuilder sb = writer.createPropertysPart(geoType,propertyFields,item);

            int size = geom.size();
            for(int i=0;i<size;i+=2){
                double x = geom.get(i);
                double y = geom.get(i+1);
                writer.addCoordinates(x, y, 1);
            }
            writer.setPropertysPart(sb);
            writer.endFeature();
        }
    }
    /**
     * [2] is a list of DoubleBuilders, each added as one coordinate sequence in list order, so one
     * feature can hold several parts.
     */
    private void dealWithOthers(List<Object[]> datas){
        for(Object[] data: datas){
            String extentKey = (String) data[0];
            ConcurrentVarintWriter writer = getWriter(extentKey);
            Object[] item = (Object[]) data[1];
            List<DoubleBuilder> geom = (List<DoubleBuilder>)data[2];

            writer.beginFeature();
            StringBuilder sb = writer.createPropertysPart(geoType,propertyFields,item);
            for(DoubleBuilder doubleBuilder:geom){
                writer.addCoordinates(doubleBuilder, 1);
            }
            writer.setPropertysPart(sb);
            writer.endFeature();
        }
    }
    @Override
    public synchronized void flush() {
        try {
            Collection<Map.Entry<String, ConcurrentVarintWriter>> collect = tileMap.entrySet();
            Map<String, ConcurrentVarintWriter> writerMap = new HashMap<String, ConcurrentVarintWriter>(collect.size());
            // 满足任一条件的瓦片移出缓冲并提交保存
            for (Map.Entry<String, ConcurrentVarintWriter> entry : collect) {
                String key = entry.getKey();
                ConcurrentVarintWriter writer = entry.getValue();
                int coordinatesSize = writer.getCoordinatesSize();
                // Tiles leave by the first rule that matches: above 3072 coordinates; an idle
                // counter of 3 or more with the size again unchanged (MAX_UN_MODIFIED_NUM - 1 is
                // 2); or kept on more than 10 flushes.
                if (coordinatesSize > MAX_COORDINATES_SIZE_THRESHOLD) {
                    writerMap.put(key, writer);
                    tileMap.remove(key);
                    continue;
                }
                if (writer.getUnModifiedNum() > MAX_UN_MODIFIED_NUM - 1 && coordinatesSize == writer.getLastSize()) {
                    writerMap.put(key, writer);
                    tileMap.remove(key);
                    continue;
                }
                if (writer.getUnFlushNum() > MAX_UN_FLUSH_NUM) {
                    writerMap.put(key, writer);
                    tileMap.remove(key);
                    continue;
                }
                // For kept tiles, an unchanged size adds one to the idle counter, and a changed
                // size records the new size and resets the counter.
                if (coordinatesSize == writer.getLastSize()) {
                    writer.setUnModifiedNum(writer.getUnModifiedNum() + 1);
                } else {
                    writer.setLastSize(coordinatesSize);
                    writer.setUnModifiedNum(0);
                }
                writer.setUnFlushNum(writer.getUnFlushNum() + 1);
            }

            // The batch is saved on the save executor without waiting; an exception thrown there
            // does not reach this catch, though saveWriterMap records it before rethrowing.
            saveThread.execute(() -> {
                // saveWriterMap 会清空 writerMap，需提前记录数量
                int tileCount = writerMap.size();
                logger.info("开始批量写入瓦片，瓦片数量：{}", tileCount);
                saveWriterMap(writerMap);
                logger.info("批量写入瓦片完成， 瓦片数量：{}", tileCount);
            });
        } catch (Exception e) {
            this.e = e;
            this.error = true;
        }
    }
    @Override
    public void flushAll() {
        // Stops the periodic collector and waits for a running collect before the final drain; an
        // interrupt is printed and the interrupt status is restored.
        collectThread.shutdown();
        try {
            collectThread.awaitTermination(1,TimeUnit.HOURS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            collect();
            // Because tileMap itself is passed, the clear in saveWriterMap empties the buffer.
            saveWriterMap(tileMap);
        }
    }

    private void saveWriterMap(Map<String, ConcurrentVarintWriter> writerMap) {
        List<Object[]> saveList = new ArrayList<>(writerMap.size());
        Iterator<String> keyIterator = writerMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            ConcurrentVarintWriter writer = writerMap.get(key);
            byte[] data = writer.getData();
            // Writers whose getData returns null are left out of the save but are still cleared.
            if(data!=null){
                // 16777216 bytes is 16 MiB; for a larger tile only its key is printed, and the
                // tile is still saved.
                if(data.length > 16777216){
                    System.out.println(key);
                }
                saveList.add(new Object[]{key, data});
            }
            writer.clear();
        }
        // In flush this empties the private batch; in flushAll it empties tileMap.
        writerMap.clear();
        try {
            saver.save(saveList, encoder);
        } catch (Exception e) {
            // Save failures are printed, recorded and rethrown, and the writers of this batch are
            // already cleared.
            e.printStackTrace();
            this.e = e;
            this.error = true;
            // Rethrown, so a caller of flushAll sees save failures; in a flush task the exception
            // stays on the executor thread.
            throw new RuntimeException(e);
        }
    }

    private ConcurrentVarintWriter getWriter(String extentKey) {
        // Called only from merge under the collect lock; putIfAbsent keeps a single writer per
        // key.
        ConcurrentVarintWriter writer = tileMap.get(extentKey);
        if (writer == null) {
            writer = new ConcurrentVarintWriter();
            ConcurrentVarintWriter newWriter = tileMap.putIfAbsent(extentKey, writer);
            if (newWriter != null) {
                writer = newWriter;
            }

        }
        return writer;
    }

    @Override
    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Stops the save executor from taking new tasks, then waits up to the timeout for queued
        // saves; whether they finished is not reported.
        saveThread.shutdown();
        saveThread.awaitTermination(timeout,unit);
    }


}
