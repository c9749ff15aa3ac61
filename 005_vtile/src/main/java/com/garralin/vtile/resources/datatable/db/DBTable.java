/*
 * A table backed by a relational database: it exposes the inherited data source as a DbDataSource,
 * hands out map DAOs bound to itself, and can rebuild its structure. reload evicts the cached
 * operators stored under both the bare and the schema-qualified table name in
 * TableOperatorManager. It then fetches an operator for the schema-qualified name and
 * re-initialises with the current field encoder and selected columns.
 */
package com.garralin.vtile.resources.datatable.db;

import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datatable.AbstractTable;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.resources.datatable.db.operate.IDBTableOperator;
import com.garralin.vtile.resources.datatable.operate.ITableOperator;
import com.garralin.vtile.resources.datatable.operate.TableOperatorManager;

public class DBTable extends AbstractTable implements ITable {

  public DbDataSource getDbDataSource() {
    // The cast throws ClassCastException if the inherited dataSource field was set to anything
    // other than a DbDataSource.
    return (DbDataSource) dataSource;
  }

  public void setDbDataSource(DbDataSource dbDataSource) {
    this.dataSource = dbDataSource;
  }

  @Override
  public <PK> IMapDAO<PK> mapDao() {
    // Each call builds a new DAO; nothing is cached on the table.
    IMapDAO<PK> dao = new DBMapDAOImpl<PK>(getDbDataSource(), this);
    return dao;
  }

  @Override
  public void reload() throws Exception {
    // The schema is read from the current operator before eviction, so the new lookup uses the
    // same schema as the old one.
    IDBTableOperator idbTableBuilder = (IDBTableOperator) this.operator;
    // Both the bare and the schema-qualified key are removed before the fetch below.
    TableOperatorManager.getInstance().remove(this.dataSource, this.tablename);
    TableOperatorManager.getInstance().remove(this.dataSource,
        idbTableBuilder.getSchema() + "." + this.tablename);
    ITableOperator tableBuilder = TableOperatorManager.getInstance().getTableOperator(
        this.dataSource, idbTableBuilder.getSchema() + "." + this.tablename, null);
    this.init((IDBTableOperator) tableBuilder, fieldEncoder, selectColumns);
  }

}
