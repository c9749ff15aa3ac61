/*
 * Spark table whose mapDao returns a new SparkPersistDaoImpl on each call, casting its data source
 * to SparkDataSource; reload does nothing.
 */
package com.garralin.vtile.datatable.spark;

import com.garralin.vtile.datasource.spark.SparkDataSource;
import com.garralin.vtile.resources.datatable.AbstractTable;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;

public class SparkTable extends AbstractTable implements ITable {

    @Override
    public void reload() throws Exception {

    }

    @Override
    public <PK> IMapDAO<PK> mapDao() {
        return new SparkPersistDaoImpl<>((SparkDataSource) dataSource, this);
    }
}
