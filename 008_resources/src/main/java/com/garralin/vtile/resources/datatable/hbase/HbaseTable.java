package com.garralin.vtile.resources.datatable.hbase;

import com.garralin.vtile.resources.datatable.AbstractTable;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;

/**
 * Table for HBase sources; each mapDao() call returns a new HbaseMapDaoImpl bound to this table's
 * data source, and reload does nothing.
 */
public class HbaseTable extends AbstractTable implements ITable {
    @Override
    public <PK> IMapDAO<PK> mapDao() {
        return new HbaseMapDaoImpl<PK>(this.dataSource, this);
    }

    @Override
    public void reload() throws Exception {

    }
}
