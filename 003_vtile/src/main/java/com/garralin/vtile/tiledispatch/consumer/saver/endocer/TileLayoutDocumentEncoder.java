/*
 * Stores a TileLayout as a layout marker document holding its extent's x, y and level with
 * isLayout set to 1. The extra filter goes under flayers, and the filter level goes under
 * ffilterLevel only when one is set. The begin-time overload throws NotSupport.
 */
package com.garralin.vtile.tiledispatch.consumer.saver.endocer;

import com.garralin.vtile.exception.NotSupport;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.transform.cell.layout.TileLayout;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class TileLayoutDocumentEncoder implements IDocumentEncoder<TileLayout> {
    @Override
    public List<Document> encode(TileLayout layout) {
        Document doc = new Document();
        GridExtent extent = null;
        // A layout without an extent throws NullPointerException when the coordinates are read
        // below.
        extent = layout.getExtent();
        doc.put("flayers", layout.getExtraFilter());
        if (layout.getFilterLevel()!=null) {
            doc.put("ffilterLevel", layout.getFilterLevel());
        }
        doc.put(MongoTileSaver.rName, extent.getX());
        doc.put(MongoTileSaver.cName, extent.getY());
        doc.put(MongoTileSaver.lName, extent.getLevel());
        doc.put(MongoTileSaver.isLayout, 1);
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(TileLayout data,Long beginTime) {

        throw new NotSupport();
    }
}
