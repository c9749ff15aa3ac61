/*
 * Reuses the Postgres spatial DAO for Highgo connections, reporting the postgres data source type
 * through its own type field.
 */
package com.garralin.vtile.dataschema.dao.impl;

import com.garralin.vtile.dataschema.datasource.DataSource;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighgoSpatialDao extends PostgresSpatialDao {
	protected DataSource.DataSourceType type = DataSource.DataSourceType.postgres;
	Logger logger =LoggerFactory.getLogger(HighgoSpatialDao.class);
	public HighgoSpatialDao(Connection conn) {
		super(conn);
	}

	@Override
	public DataSource.DataSourceType getType() {
		return type;
	}
}
