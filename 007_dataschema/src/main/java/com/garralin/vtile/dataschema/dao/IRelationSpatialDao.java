/*
 * Extends the table-level DAO contract with spatial queries: geometry column, SRID, extent and
 * bounding box lookups, paged row data, paged listing of spatial tables, and update-node and
 * sequence lookups. RelationSpatialDao implements the shared parts and leaves the store-specific
 * ones to its subclasses.
 */
package com.garralin.vtile.dataschema.dao;

import com.garralin.vtile.dataschema.bean.DataDetailQueryBean;
import com.garralin.vtile.dataschema.bean.GeometryInfo;
import com.garralin.vtile.dataschema.bean.PageResult;
import com.garralin.vtile.dataschema.bean.SpatialDataSet;
import com.garralin.vtile.dataschema.bean.UpdateNodeBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IRelationSpatialDao extends IRelationDatabaseDao {
	GeometryInfo getGeometryInfo(String tableName, String geoField) throws SQLException;

	Integer getSrid(String tableName) throws SQLException;

	String getExtent(String tableName, String geometryField) throws SQLException;

	Double[] getBBox(String tableName, String geometryField) throws SQLException;

	/**
	 * Row data is read through a connection passed with each call, not only through the DAO's own
	 * connection.
	 */
	Map<String, Object> getTableDatas(String tableName, String geometryField, DataDetailQueryBean tableDto,
			Connection conn) throws Exception;

	Map<String, Object> getTableDatas(String tableName, String geometryField, DataDetailQueryBean tableDto,
			Connection conn, String sort, String order) throws Exception;

	/**
	 * Paged listing of spatial tables filtered by keyword; the HBase implementation treats
	 * pageIndex as zero-based.
	 */
	PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyword) throws SQLException;

	public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyword)
			throws SQLException;

	boolean checkSpatial(String tableName, String geometry) throws SQLException;

	Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException;

	String getSequenceNameForTable(String tableName) throws SQLException;
}
