/*
 * Writes a marker document for a grid extent that holds only its coordinates and isLayout set to
 * 1, with no tile payload; the begin-time overload throws NotSupport.
 */
package com.garralin.vtile.tiledispatch.consumer.saver.endocer;

import com.garralin.vtile.exception.NotSupport;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class GridExtentDocumentEncoder implements IDocumentEncoder<GridExtent> {
    @Override
    public List<Document> encode(GridExtent extent) {
        Document doc = new Document();
        // X goes to rName and Y to cName, the same mapping TileDataDocumentEncoder uses.
        doc.put(MongoTileSaver.rName, extent.getX());
        doc.put(MongoTileSaver.cName, extent.getY());
        doc.put(MongoTileSaver.lName, extent.getLevel());
        doc.put(MongoTileSaver.isLayout, 1);
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(GridExtent extent, Long beginTime) {
        throw new NotSupport();
    }
}
