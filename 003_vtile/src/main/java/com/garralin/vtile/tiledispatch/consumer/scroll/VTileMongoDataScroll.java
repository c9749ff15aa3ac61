/*
 * Pages through the MongoDB documents stored for one level and turns each page into tile keys of
 * the form x_y_level, which it serves one at a time as TileLayout extents. The inherited tileKey
 * queue, current offset and isOver flag are shared state: hasNext refills the queue through
 * getTilesPlan when it is empty, next takes one key from it and resolves it through the grid, and
 * init caches the document count and page size.
 */
package com.garralin.vtile.tiledispatch.consumer.scroll;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.transform.cell.layout.TileLayout;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import java.util.HashSet;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于mongodb查询的分页查询
 **/
public class VTileMongoDataScroll<T> extends TileLayoutScroll {

    protected Logger logger = LoggerFactory.getLogger(VTileMongoDataScroll.class);

    public VTileMongoDataScroll(int level, IGridSystem grid, MongoTileSaver tileSaver, Integer filterLevel, boolean loged) {
        super(level, grid, tileSaver, filterLevel, loged);
    }

    @Override
    public void init() {
        // Calls after the first keep the cached count and page size.
        if (init == true) {
            return;
        }
        count = getCount(level);
        init = true;
        // A configured size of 10 or less leaves the inherited pageSize unchanged.
        if (GlobalTileSettings.MG_SCROLL_PAGESIZE > 10) {
            pageSize = GlobalTileSettings.MG_SCROLL_PAGESIZE;
        }
    }

    @Override
    public Long getCount() {
        return this.count;
    }

    @Override
    public TileLayout next() {
        // Returns null once the queue is drained, so callers rely on hasNext to refill it first.
        String tile = this.tileKey.poll();
        if (tile == null) {
            return null;
        }
        TileLayout g = getGridExtentByTileKey(tile);
        return g;
    }

    @Override
    public synchronized boolean hasNext() {
        if (isOver) {
            return false;
        }
        if (!this.tileKey.isEmpty()) {
            return true;
        } else {
            // An empty page sets isOver, so later calls return false without querying again.
            getTilesPlan(loged);
            if (this.tileKey.isEmpty()) {
                //查询不到后续数据，整个查询结束
                isOver = true;
                return false;
            }
        }
        return true;
    }

    // 查询瓦片列表
    private void getTilesPlan(boolean loged) {
        if (loged) {
            logger.info("查询一个批次的瓦片数据：{}级：{}  -  {}", level, current, current + pageSize);
        }
        String[] tileKeyprevious = getCreateTileKeys(level, current, pageSize);
        // An empty page leaves current unchanged, which lets hasNext detect the end.
        if (tileKeyprevious.length == 0) {
            return;
        }
        // The offset advances by the page size, as the documents read are merged into fewer
        // distinct keys.
        current += pageSize;
        for (int i = 0; i < tileKeyprevious.length; i++) {
            String tileKeyStr = tileKeyprevious[i];
            // For the key "3_5_7@a", splitting gives "3", "5" and "7@a", so the queued key is
            // "3_5_" plus the scroll level, and the layer suffix is dropped.
            String[] previousTileKeys = tileKeyStr.split("_");
            int previousX = Integer.valueOf(previousTileKeys[0]);
            int previousY = Integer.valueOf(previousTileKeys[1]);
            //将瓦片key放入队列中
            tileKey.offer(previousX + "_" + previousY + "_" + level);
        }
    }

    // 瓦片key格式：x_y_level
    private TileLayout getGridExtentByTileKey(String tileKey) {
        String[] key = tileKey.split("_");
        // The parts are passed to the grid in the order level, x, y.
        GridExtent gridExtent = grid.getExtent(Integer.valueOf(key[2]), Integer.valueOf(key[0]), Integer.valueOf(key[1]));
        return new TileLayout(gridExtent, null);
    }


    public String[] getCreateTileKeys(int level, int begin, int length) {
        Document data = new Document();
        data.put(MongoTileSaver.lName, level);
        Document fields = new Document();
        fields.put(MongoTileSaver.lName, 1);
        fields.put(MongoTileSaver.rName, 1);
        fields.put(MongoTileSaver.cName, 1);
        FindIterable<Document> fi = tileSaver.getMongoDao().findCollection(data, fields);
        // Skip and limit count raw documents, not distinct keys.
        fi = fi.skip(begin).limit(length);
        // The set merges documents that build the same key, so the array can be shorter than
        // length and its order is not fixed.
        Set<String> tmp = new HashSet<>();
        MongoCursor cursor = fi.iterator();
        while (cursor.hasNext()){
            Document doc = (Document) cursor.next();
            tmp.add(createKeyTile(doc));
        }
        return tmp.toArray(new String[tmp.size()]);
    }

    private String createKeyTile(Document doc){
        String key = doc.get(MongoTileSaver.rName) + "_" + doc.get(MongoTileSaver.cName) +
                "_" + doc.get(MongoTileSaver.lName);
        // The layer value comes after the level part, so only the third part of the split key
        // carries it.
        if (doc.get("flayers") != null){
            key += "@";
            key += doc.get("flayers");
        }
        return key;
    }

    @Override
    public Long getCount(int level) {
        Document data = new Document();
        data.put(MongoTileSaver.lName, level);
        // This counts documents at the level, not distinct tiles.
        return tileSaver.getMongoDao().count(data);
    }

}
