/*
 * Stores data-service beans in one fixed MongoDB collection by handing that collection name and
 * the builder to AbstractMongoDao; the class adds no behavior of its own.
 */
package com.garralin.vtile.dao.data_service;

import com.garralin.vtile.dao.AbstractMongoDao;
import com.garralin.vtile.model.data_service.DataServiceBuilder;
import com.garralin.vtile.model.data_service.IDataService;
import com.mongodb.client.MongoDatabase;

public class DataServiceMongoDao extends AbstractMongoDao<IDataService, DataServiceBuilder> {

    protected final static String MONGO_COLLECTION_NAME = "TAB_MAPENGINE_DATASERVICE_INFO";

    public DataServiceMongoDao(MongoDatabase mongoDatabase, DataServiceBuilder builder) {
        super(mongoDatabase, MONGO_COLLECTION_NAME,builder);
    }

}
