/*
 * Turns a [String key, byte[] content] pair into one BSON document whose level, rName and cName
 * come from the key's underscore-separated parts. It also stores the key itself in fkey and puts
 * the raw bytes in the vector field unchanged, with no size splitting. The begin-time overload
 * throws NotSupport.
 */
package com.garralin.vtile.tiledispatch.consumer.saver.endocer;

import com.garralin.vtile.exception.NotSupport;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class FeatureTileDocumentEncoder implements IDocumentEncoder<Object[]> {
    @Override
    public List<Document> encode(Object[] datas) {
        String extentKey = (String) datas[0];
        String[] splits = extentKey.split("_");
        byte[] content = (byte[]) datas[1];
        Document doc = new Document();
        doc.put(MongoTileSaver.lName, Integer.valueOf(splits[0]));
        doc.put(MongoTileSaver.rName, Integer.valueOf(splits[1]));
        doc.put(MongoTileSaver.cName, Integer.valueOf(splits[2]));
        doc.put(MongoTileSaver.fkey, extentKey);
        doc.put(MongoTileSaver.fvectorName, content);
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(Object[] datas,Long beginTime) {
        throw new NotSupport();
    }
}
