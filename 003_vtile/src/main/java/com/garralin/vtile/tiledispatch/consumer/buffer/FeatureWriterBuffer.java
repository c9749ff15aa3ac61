/*
 * Buffers feature rows pushed by many threads into one ConcurrentFeatureDoubleWriter per tile key,
 * and hands finished tiles to the saver. push appends rows to a deque owned by the calling thread.
 * A single scheduled thread runs collect every 60 seconds, draining all deques and merging the
 * rows into writers. flush moves tiles that are large, idle, long kept or whose geometry envelopes
 * outgrow the tile into a batch saved on a separate executor, and flushAll stops the collector and
 * saves everything left. init must run before flush or flushAll, and stored failures are rethrown
 * by the next push or flushAll.
 */
package com.garralin.vtile.tiledispatch.consumer.buffer;

import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.ITileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.transform.utils.GeometryUtils;
import com.garralin.vtile.transform.writer.ConcurrentFeatureDoubleWriter;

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

import org.locationtech.jts.geom.Geometry;

public class FeatureWriterBuffer implements IDataBuffer<Object[]>{
    /**
     * Tile key to writer; a key is three integers joined by underscores, which getWriter passes to
     * the grid to get the tile extent.
     */
    Map<String, ConcurrentFeatureDoubleWriter> tileMap;
    /**
     * Calling thread id to that thread's pending rows; only push adds rows and only collect drains
     * them.
     */
    Map<Long, Deque<Object[]>> itemThreadBuffer;
    ITileSaver saver;
    IDocumentEncoder encoder;
    IGridSystem grid;
    /**
     * The latest recorded failure; a later failure overwrites it, and error stays true once set.
     */
    protected Throwable e;
    boolean isInit = false;
    public boolean error = false;
    protected ExecutorService saveThread;
    protected ScheduledExecutorService collectThread;
    /**
     * 3072 * 10 = 30720 coordinates; a tile above this leaves at the next flush.
     */
    public final static int MAX_COORDINATES_SIZE_THRESHOLD = 3072*10;
    public final static int MAX_UN_MODIFIED_NUM = 3;
    public final static int MAX_UN_FLUSH_NUM = 10;
    public FeatureWriterBuffer(ITileSaver tileSaver, IDocumentEncoder encoder, IGridSystem grid){
        tileMap = new ConcurrentHashMap<>();
        itemThreadBuffer =new ConcurrentHashMap<>(Runtime.getRuntime().availableProcessors() * 2);
        this.saver = tileSaver;
        this.encoder = encoder;
        this.grid = grid;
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
        // The first run is after 2 seconds, then each run starts 60 seconds after the previous one
        // ends; catching here keeps later runs scheduled, because a scheduled task that throws is
        // not run again.
        collectThread.scheduleWithFixedDelay(()-> {
            try {
                collect();
            } catch (Exception ex) {
                // The next push or flushAll rethrows this.
                this.e = ex;
                this.error = true;
            }
        },2,60, TimeUnit.SECONDS);
    }

    /**
     * Shares the instance lock with flush and flushAll, so writers are never merged into while
     * flush is choosing and removing tiles; rows pushed during the drain are taken now or on the
     * next pass.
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
    /**
     * Row layout: [0] tile key, [1] property values, [2] JTS geometry, [3] area, optional [4]
     * standard area, passed on as one or two extra property values; the upper-cased geometry type
     * must name a GEO_TYPE constant (e.g. "Polygon" to POLYGON) or valueOf throws.
     */
    private void merge(List<Object[]> datas){
        for(Object[] data: datas){
            String extentKey = (String) data[0];
            ConcurrentFeatureDoubleWriter writer = getWriter(extentKey);
            Object[] item = (Object[]) data[1];
            Geometry geom = (Geometry) data[2];
            Object area = data[3];
            Object standardArea = null;
            if(data.length > 4){
                standardArea = data[4];
            }
            StringBuilder sb= null;
            if(standardArea!=null){
                sb= writer.createPropertysPart(Constants.GEO_TYPE.valueOf(geom.getGeometryType().toUpperCase()),null,item,new Object[]{area,standardArea});
            }
            else {
                sb= writer.createPropertysPart(Constants.GEO_TYPE.valueOf(geom.getGeometryType().toUpperCase()),null,item,new Object[]{area});
            }
            writer.addGeometry(geom);
            writer.setPropertysPart(sb);
            // The writer's area starts as the tile's bbox area and each feature's envelope area is
            // subtracted; e.g. tile 100 with envelopes 60 and 50 gives -10, which flush treats as
            // full.
            double bboxArea = geom.getEnvelopeInternal().getArea();
            writer.substractArea(bboxArea);
        }

    }
    @Override
    public void push(List<Object[]> datas) {
        if(error == true){
            throw new RuntimeException(e);
        }
        // putIfAbsent keeps a single deque per thread id even if two calls race to create it.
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
    @Override
    public synchronized void flush() {
      try {
          // Removing entries from tileMap while iterating its entry set is allowed because it is a
          // ConcurrentHashMap.
          Collection<Map.Entry<String, ConcurrentFeatureDoubleWriter>> collect = tileMap.entrySet();
          Map<String, ConcurrentFeatureDoubleWriter> writerMap = new HashMap<String, ConcurrentFeatureDoubleWriter>(collect.size());
          // 满足任一条件的瓦片移出缓冲并提交保存
          for (Map.Entry<String, ConcurrentFeatureDoubleWriter> entry : collect) {
              String key = entry.getKey();
              ConcurrentFeatureDoubleWriter writer = entry.getValue();
              int coordinatesSize = writer.getCoordinatesSize();
              if(writer.getArea() < 0){
                  writerMap.put(key, writer);
                  tileMap.remove(key);
                  continue;
              }
              if (coordinatesSize > MAX_COORDINATES_SIZE_THRESHOLD) {
                  writerMap.put(key, writer);
                  tileMap.remove(key);
                  continue;
              }
              // MAX_UN_MODIFIED_NUM - 1 is 2, so a tile leaves once its idle counter is at least 3
              // and this flush again finds its size unchanged.
              if (writer.getUnModifiedNum() > MAX_UN_MODIFIED_NUM - 1 && coordinatesSize == writer.getLastSize()) {
                  writerMap.put(key, writer);
                  tileMap.remove(key);
                  continue;
              }
              // The counter grows by one on each flush that keeps the tile, so the tile leaves
              // once the counter exceeds 10.
              if (writer.getUnFlushNum() > MAX_UN_FLUSH_NUM) {
                  writerMap.put(key, writer);
                  tileMap.remove(key);
                  continue;
              }
              // For kept tiles, an unchanged size adds one to the idle counter, and a changed size
              // records the new size and resets the counter.
              if (coordinatesSize == writer.getLastSize()) {
                  writer.setUnModifiedNum(writer.getUnModifiedNum() + 1);
              } else {
                  writer.setLastSize(coordinatesSize);
                  writer.setUnModifiedNum(0);
              }
              writer.setUnFlushNum(writer.getUnFlushNum()+1);
          }


          // The chosen writers are saved as one batch on the save executor, even when the batch is
          // empty; flush does not wait for it.
          saveThread.execute(()->saveWriterMap(writerMap));
      }catch (Exception e){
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
            // The final save runs on the calling thread, not on the save executor.
            saveWriterMap(tileMap);
        }
        // A failure recorded by a collect or a save reaches the caller here.
        if(error == true){
            throw new RuntimeException(e);
        }
    }

    private void saveWriterMap(Map<String, ConcurrentFeatureDoubleWriter> writerMap) {
        List<Object[]> saveList = new ArrayList<>(writerMap.size());
        Iterator<String> keyIterator = writerMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            ConcurrentFeatureDoubleWriter writer = writerMap.get(key);
            // Each writer's bytes are taken before it is cleared, so a map of 3 writers gives 3
            // [key, bytes] pairs in one save call.
            byte[] data = writer.getData();
            saveList.add(new Object[]{key, data});
            writer.clear();
        }
        try {
            long start = System.currentTimeMillis();
            System.out.println("update time:"+(System.currentTimeMillis()-start));
            start = System.currentTimeMillis();
            saver.save(saveList, encoder);
            System.out.println("insert time:"+(System.currentTimeMillis()-start));
        } catch (Exception e) {
            // Save failures are printed and recorded for the next push or flushAll, and the
            // writers of this batch are already cleared.
            e.printStackTrace();
            this.e = e;
            this.error = true;
        }
    }

    /**
     * Called only from merge under the collect lock; a key such as "5_12_7" gives getGridExtent(5,
     * 12, 7), and the new writer's area is the bbox area of that extent's polygon.
     */
    private ConcurrentFeatureDoubleWriter getWriter(String extentKey) {
        ConcurrentFeatureDoubleWriter writer = tileMap.get(extentKey);
        if (writer == null) {
            writer = new ConcurrentFeatureDoubleWriter();
            String[] splits = extentKey.split("_");
            GridExtent extent = grid.getGridExtent(Integer.valueOf(splits[0]), Integer.valueOf(splits[1]), Integer.valueOf(splits[2]));
            Geometry geometryByExtent = getGeometryByExtent(extent);
            double area = geometryByExtent.getEnvelopeInternal().getArea();
            writer.setArea(area);
            ConcurrentFeatureDoubleWriter newWriter = tileMap.putIfAbsent(extentKey, writer);
            if (newWriter != null) {
                writer = newWriter;
            }

        }
        return writer;
    }

    private Geometry getGeometryByExtent(GridExtent extent) {
        double[] points = GeometryUtils.getDoubleArrayFromExtent4Point(extent.getBBoxCoordinates());
        return GeometryUtils.getPolygonFromPoints(points);

    }

    @Override
    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Stops the save executor from taking new tasks, then waits up to the timeout for queued
        // saves; whether they finished is not reported.
        saveThread.shutdown();
        saveThread.awaitTermination(timeout,unit);
    }
}
