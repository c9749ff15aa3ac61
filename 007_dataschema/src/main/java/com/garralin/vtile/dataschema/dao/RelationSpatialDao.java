/*
 * Base spatial DAO that chooses a store-specific subclass for a connection and implements the
 * parts all stores share: assembling paged row data, a connectivity check, a vid column check on
 * views and a bounding box derived from extent WKT. Subclasses supply the field, geometry and
 * extent metadata and the paged list queries that getTableDatas and getBBox call into. The
 * connection sits in a mutable field, and isValidate closes it, so the instance needs a new
 * connection from setConn before further use.
 */
package com.garralin.vtile.dataschema.dao;

import com.garralin.vtile.dataschema.bean.DataDetailQueryBean;
import com.garralin.vtile.dataschema.bean.GeometryInfo;
import com.garralin.vtile.dataschema.bean.Index;
import com.garralin.vtile.dataschema.bean.TableColumn;
import com.garralin.vtile.dataschema.connection.HbaseConnectionImpl;
import com.garralin.vtile.dataschema.connection.SparkConnectionImpl;
import com.garralin.vtile.dataschema.dao.impl.GaussSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.HbaseSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.HighgoSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.KingbaseSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.MysqlSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.OgrSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.OracleSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.PostgresSpatialDao;
import com.garralin.vtile.dataschema.dao.impl.SparkSpatialDao;
import com.garralin.vtile.dataschema.datasource.DataSource;
import com.kingbase8.jdbc.KbConnection;
import com.mysql.cj.jdbc.ConnectionImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.driver.OracleConnection;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.postgresql.jdbc.PgConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RelationSpatialDao implements IRelationSpatialDao {
	/**
	 * Created from the runtime class, so log lines carry the concrete subclass name.
	 */
	Logger logger = LoggerFactory.getLogger(this.getClass());

	protected Connection conn;
	protected DataSource.DataSourceType type;

	public RelationSpatialDao(Connection conn) {
		this.conn = conn;
	}

	/**
	 * The custom connection classes are matched first by their own type: HBase and Spark with
	 * instanceof, OGR by its class name string. The rest are matched by the class of
	 * getMetaData().getConnection(). Returns null when no branch matches, so callers must check
	 * the result.
	 */
	public static RelationSpatialDao getInstance(Connection conn) throws SQLException {
		if (conn instanceof HbaseConnectionImpl)
			return new HbaseSpatialDao(conn);
		else if (conn instanceof SparkConnectionImpl)
			return new SparkSpatialDao(conn);
		else if (conn.getClass().getName().equals("com.garralin.vtile.dataschema.connection.OgrConnectionImpl"))
			return new OgrSpatialDao(conn);
		else if (conn.getMetaData().getConnection() instanceof PgConnection)
			return new PostgresSpatialDao(conn);
		else if (conn.getMetaData().getConnection() instanceof ConnectionImpl)
			return new MysqlSpatialDao(conn);
		else if (conn.getMetaData().getConnection() instanceof OracleConnection)
			return new OracleSpatialDao(conn);
		else if (conn.getMetaData().getConnection() instanceof KbConnection)
			return new KingbaseSpatialDao(conn);
		else if (conn.getMetaData().getConnection() instanceof com.highgo.jdbc.jdbc.PgConnection)
			return new HighgoSpatialDao(conn);
		else if (conn.getMetaData().getConnection() instanceof com.huawei.gaussdb.jdbc.jdbc.PgConnection)
			return new GaussSpatialDao(conn);
		else
			return null;
	}

	/**
	 * Does nothing here; a subclass that supports dropping must override it.
	 */
	@Override
	public void dropTable(String pgTableName) {
	}

	@Override
	public void dropView(String pgViewName) {
	}

	@Override
	public Map<String, Object> getTableDatas(String tableName, String geometryField, DataDetailQueryBean tableDto,
			Connection conn) throws Exception {
		// Delegates with a null sort field and sort type, which leaves ordering to the subclass
		// list implementation.
		return getTableDatas(tableName, geometryField, tableDto, conn, null, null);
	}

	@Override
	public Map<String, Object> getTableDatas(String tableName, String geometryField, DataDetailQueryBean filter,
			Connection conn, String sortField, String sortType) throws Exception {
		Integer pageIndex = filter.getPageIndex();
		Integer rows = filter.getRows();
		String keyWord = filter.getKeyWord();
		String wkt = filter.getWkt();
		Map<String, Object> result = new HashMap<>();
		List<TableColumn> Fields = getFields(tableName);
		GeometryInfo geoInfo = getGeometryInfo(tableName, geometryField);
		// Uses the geometry field name reported by getGeometryInfo, not the geometryField
		// argument, both for the list query and for the returned geometryField entry.
		String geomField = geoInfo.getGeometryFieldName();
		geoInfo.getType().name();
		// The subclass list result gets a geometryField entry and is nested under the key data, so
		// callers read result.data.geometryField.
		Map<String, Object> datas = list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField, Fields, sortField,
				sortType);
		datas.put("geometryField", geomField);
		result.put("data", datas);
		return result;
	}

	/*
	 * 判断数据库是否连接成功
	 */
	@Override
	public void isValidate() {
		try {
			// Oracle SQL needs a FROM clause, so dual is appended only for OracleSpatialDao.
			String sql = "select 1";
			if (this instanceof OracleSpatialDao) {
				sql += " from dual";
			}
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			ResultSet rs = stmt.getResultSet();
			rs.close();
			stmt.close();
		} catch (Exception e) {

			// Any failure, including a null connection, surfaces as an unchecked RuntimeException
			// with the cause attached.
			throw new RuntimeException("空间数据源错误", e);
		} finally {
			// The connection is closed whether the check passes or fails. Close errors are
			// swallowed so they never replace the original exception.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void checkViewVid(String viewName) throws SQLException {
		Statement st = conn.createStatement();
		// Any SQLException from this query, not only a missing vid column, is reported as the
		// missing-vid error, and the statement is closed in either case.
		String sql = "select vid from " + viewName;
		try {
			st.execute(sql);
		} catch (SQLException e) {
			throw new RuntimeException("视图必须包含vid字段");
		} finally {
			st.close();
		}
	}

	@Override
	public abstract List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException ;
	
	/**
	 * Subclasses implement the paged row query; pageIndex, rows, keyword and the WKT filter come
	 * straight from the DataDetailQueryBean.
	 */
	protected abstract Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows,
			String keyWord, String wkt, String geomField, List<TableColumn> fields) throws SQLException;

	protected abstract Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows,
			String keyWord, String wkt, String geomField, List<TableColumn> fields, String sortField, String sortType) throws SQLException;
	
	

	public abstract DataSource.DataSourceType getType();

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	

	public abstract List<Index> getIndexes(String tableName) throws SQLException;

	@Override
	public Double[] getBBox(String tableName, String field) throws SQLException {
		// Takes the envelope of the subclass extent WKT as [minX, minY, maxX, maxY]. For
		// POLYGON((0 0,10 0,10 5,0 5,0 0)) the result is [0.0, 0.0, 10.0, 5.0]. Returns null for a
		// blank extent, and also returns null, after logging, for WKT that fails to parse.
		String wkt = getExtent(tableName, field);
		if (StringUtils.isBlank(wkt)) {
			return null;
		}
		Double[] bbox = null;
		try {
			Geometry geometry = new WKTReader().read(wkt);
			Envelope envelope = geometry.getEnvelopeInternal();
			bbox = new Double[] { envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY() };
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
		}
		return bbox;
	}

}
