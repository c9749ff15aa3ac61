/*
 * Contract for turning one value into the BSON documents to store, optionally stamped with a begin
 * time.
 */
package com.garralin.vtile.tiledispatch.consumer.saver.endocer;

import java.util.List;

import org.bson.Document;

public interface IDocumentEncoder<T> {
    List<Document> encode(T data);
    List<Document> encode(T data,Long beginTime);
}
