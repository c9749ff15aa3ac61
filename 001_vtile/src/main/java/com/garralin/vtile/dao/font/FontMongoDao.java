/*
 * Stores font files in a MongoDB GridFS bucket named "font" through AbstractMongoGridFSDao; this
 * class only fixes the bucket name and forwards the id field name and builder.
 */
package com.garralin.vtile.dao.font;

import com.garralin.vtile.dao.AbstractMongoGridFSDao;
import com.garralin.vtile.model.font.FontBuilder;
import com.garralin.vtile.model.font.IFontService;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;

public class FontMongoDao extends AbstractMongoGridFSDao<IFontService, FontBuilder> {

    protected GridFSBucket bucket;
    protected final static String BUCKET_NAME = "font";

    public FontMongoDao(MongoDatabase mongoDatabase, String idFieldName, FontBuilder builder) {
        super(mongoDatabase, BUCKET_NAME, idFieldName, builder);
    }

}
