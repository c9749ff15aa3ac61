/*
 * Builds one BSON document per tile from a [String key, BucketHolder] pair. The key is split on
 * underscores into the level, rName and cName values and is also stored whole in fkey. The
 * BucketHolder is serialized with protostuff into the fstatis field, reusing a schema and buffer
 * held per thread so concurrent encoders never share a buffer. The begin-time overload throws
 * NotSupport.
 */
package com.garralin.vtile.tiledispatch.consumer.saver.endocer;

import com.garralin.vtile.exception.NotSupport;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.transform.dataholder.bucket.BucketHolder;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class AreaStatisTileDocumentEncoder implements IDocumentEncoder<Object[]> {
    public static final ThreadLocal<Schema<BucketHolder>> schemaThreadLocal = new ThreadLocal<>();
    public static final ThreadLocal<LinkedBuffer> linkedBufferLocal = new ThreadLocal<>();

    @Override
    public List<Document> encode(Object[] datas) {
        String extentKey = (String) datas[0];
        // For key "12_3301_1520" the document gets lName 12, rName 3301 and cName 1520; fewer than
        // three parts or a non-numeric part throws.
        String[] splits = extentKey.split("_");
        BucketHolder bucketHolder = (BucketHolder) datas[1];
        Document doc = new Document();
        doc.put(MongoTileSaver.lName, Integer.valueOf(splits[0]));
        doc.put(MongoTileSaver.rName, Integer.valueOf(splits[1]));
        doc.put(MongoTileSaver.cName, Integer.valueOf(splits[2]));
        doc.put(MongoTileSaver.fkey, extentKey);
        LinkedBuffer linkedBuffer = getBuffer();
        Schema<BucketHolder> schema = getSchema();
        doc.put(MongoTileSaver.fstatis, ProtostuffIOUtil.toByteArray(bucketHolder, schema, linkedBuffer));
        // The thread's buffer must be cleared before the same thread serializes again.
        linkedBuffer.clear();
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(Object[] datas, Long beginTime) {
        throw new NotSupport();
    }

    public static LinkedBuffer getBuffer() {
        LinkedBuffer buffer = linkedBufferLocal.get();
        if (buffer == null) {
            // 512 bytes is only the first segment; larger objects extend the buffer chain.
            buffer = LinkedBuffer.allocate(512);
            linkedBufferLocal.set(buffer);
        }
        return buffer;
    }

    public static Schema<BucketHolder> getSchema() {
        Schema<BucketHolder> schema = schemaThreadLocal.get();
        if (schema == null) {
            schema = RuntimeSchema.getSchema(BucketHolder.class);
            schemaThreadLocal.set(schema);
        }
        return schema;
    }

}
