/*
 * Binds the generic database DAO to rows returned as maps, passing the data source, this table and
 * the MAP JDBC transformer to AbstractDBDAO.
 */
package com.garralin.vtile.resources.datatable.db;

import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.resources.sql.jdbc.IJDBCTransformer;

import java.util.Map;

public class DBMapDAOImpl<PK> extends AbstractDBDAO<PK, Map<String, Object>>
    implements IMapDAO<PK> {

  public DBMapDAOImpl(DbDataSource dbDataSource, DBTable dbTable) {
    super(dbDataSource, dbTable, IJDBCTransformer.MAP);
  }
}
