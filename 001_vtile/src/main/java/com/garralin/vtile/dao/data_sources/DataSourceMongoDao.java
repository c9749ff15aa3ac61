/*
 * Stores data-source beans in one fixed MongoDB collection by handing that collection name and the
 * builder to AbstractMongoDao; the class adds no behavior of its own.
 */
package com.garralin.vtile.dao.data_sources;

import com.garralin.vtile.dao.AbstractMongoDao;
import com.garralin.vtile.model.data_source.DataSourceBuilder;
import com.garralin.vtile.model.data_source.IDataSourceInService;
import com.mongodb.client.MongoDatabase;

public class DataSourceMongoDao extends AbstractMongoDao<IDataSourceInService, DataSourceBuilder> {

    protected final static String MONGO_COLLECTION_NAME = "TAB_MAPENGINE_DATASOURCE_INFO";

    public DataSourceMongoDao(MongoDatabase mongoDatabase, DataSourceBuilder builder) {
        super(mongoDatabase, MONGO_COLLECTION_NAME,builder);
    }

}
