/*
 * Turns a [GridExtent, byte[]] pair into BSON tile documents. Payloads longer than 16776192 bytes
 * are cut into consecutive chunks, one document per chunk, each with the same x, y, level and
 * optional begin time. A null payload yields null rather than an empty list.
 */
package com.garralin.vtile.tiledispatch.consumer.saver.endocer;

import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class TileDataDocumentEncoder implements IDocumentEncoder<Object[]> {
    public static final int MAX_DATA_SIZE = 16776192;

    @Override
    public List<Document> encode(Object[] datas) {
        // Without a begin time, the beginTime field is left out of every document.
        return encode(datas, null);
    }

    @Override
    public List<Document> encode(Object[] datas, Long beginTime) {
        GridExtent extent = (GridExtent) datas[0];
        if (datas[1] == null) {
            return null;
        }
        byte[] bytes = (byte[]) datas[1];
        List<byte[]> bytesList = new ArrayList<>();
        // For 40,000,000 bytes, num is 2, so two full chunks cover 33,552,384 bytes and the
        // surplus of 6,447,616 bytes becomes a third chunk; a payload of exactly 16776192 bytes is
        // not split.
        if (bytes.length > 16776192) {
            int num = bytes.length / 16776192;
            for (int i = 0; i < num; i++) {
                byte[] split = new byte[16776192];
                System.arraycopy(bytes, 16776192 * i, split, 0, 16776192);
                bytesList.add(split);
            }
            int surplus = bytes.length % 16776192;
            if (surplus != 0) {
                byte[] split = new byte[surplus];
                System.arraycopy(bytes, 16776192 * num, split, 0, surplus);
                bytesList.add(split);
            }
        } else {
            bytesList.add(bytes);
        }
        List<Document> docs = new ArrayList<>(bytesList.size());
        bytesList.forEach(byteArr -> {
            Document doc = new Document();
            doc.put(MongoTileSaver.rName, extent.getX());
            doc.put(MongoTileSaver.cName, extent.getY());
            doc.put(MongoTileSaver.lName, extent.getLevel());
            doc.put(MongoTileSaver.fvectorName, byteArr);
            if (beginTime != null) {
                doc.put(MongoTileSaver.beginTime, beginTime);
            }
            docs.add(doc);
        });
        return docs;
    }
}
