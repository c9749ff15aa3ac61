/*
 * Serves the spatial DAO contract from HBase table metadata, read through HBaseTableMeta on the
 * connection cast to HbaseConnectionImpl. The geometry column is the first field whose alias is
 * shape, and the primary key is always FID. getSpatialTable pages the filtered table-name list in
 * memory and builds a data set for each table from its fields, SRID and extent. Row listing and
 * update nodes throw UnsupportedOperationException, so the base getTableDatas fails for HBase.
 * isValidate does nothing and leaves the connection open.
 */
package com.garralin.vtile.dataschema.dao.impl;

import com.garralin.vtile.dataschema.bean.GeometryColumn;
import com.garralin.vtile.dataschema.bean.GeometryInfo;
import com.garralin.vtile.dataschema.bean.GeometryType;
import com.garralin.vtile.dataschema.bean.Index;
import com.garralin.vtile.dataschema.bean.PageResult;
import com.garralin.vtile.dataschema.bean.SpatialDataSet;
import com.garralin.vtile.dataschema.bean.TableColumn;
import com.garralin.vtile.dataschema.bean.UpdateNodeBean;
import com.garralin.vtile.dataschema.connection.HbaseConnectionImpl;
import com.garralin.vtile.dataschema.dao.RelationSpatialDao;
import com.garralin.vtile.dataschema.datasource.DataSource;
import com.garralin.vtile.resources.hbasemeta.ColumnMeta;
import com.garralin.vtile.resources.hbasemeta.HBaseTableMeta;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbaseSpatialDao extends RelationSpatialDao {
	Logger logger;
	/**
	 * Shadows the base class type field; getType reads this one, which the constructor sets to
	 * hbase.
	 */
	private DataSource.DataSourceType type;
	private HbaseConnectionImpl hbaseConnection;
    private static GeometryFactory geomFactory = new GeometryFactory();


	/**
	 * getInstance creates this only for HbaseConnectionImpl; any other connection type fails the
	 * cast with ClassCastException.
	 */
	public HbaseSpatialDao(Connection conn) {
		super(conn);
		this.hbaseConnection = (HbaseConnectionImpl) conn;
		logger = LoggerFactory.getLogger(HbaseSpatialDao.class);
		type = DataSource.DataSourceType.hbase;
	}

	@Override
	public DataSource.DataSourceType getType() {
		return type;
	}

	@Override
	public Boolean exists(String tableName) throws SQLException {
		// Every failure is rethrown as an unchecked RuntimeException that carries only the cause's
		// message, not the cause itself.
		try {
			return HBaseTableMeta.exists(this.hbaseConnection, tableName);
		} catch (Exception e) {
			logger.error("连接超时或不存在");
			throw new RuntimeException("连接超时或不存在" + e.getMessage());
		}
	}

	@Override
	public String getPk(String tableName) {
		return "FID";
	}

	@Override
	public List<TableColumn> getFields(String tableName) throws SQLException {
		// Copies name, type, alias and key flag from each column meta. Metadata errors become a
		// RuntimeException rather than the declared SQLException.
		try {
			List<ColumnMeta> metas = HBaseTableMeta.getFields(this.hbaseConnection,tableName);
			return metas.stream().map(m ->{
				TableColumn tcol = new TableColumn();
				tcol.setName(m.getName());
				tcol.setType(m.getType());
				tcol.setAlias(m.getAlias());
				tcol.setIsPrimary(m.getKey());
				return tcol;
			}).collect(Collectors.toList());
			
		}catch (Exception e) {
			throw new RuntimeException("获取字段列表失败：" + e.getMessage());
		}
	}

	@Override
	public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
		return getFields(tableName);
	}

	@Override
	public List<String> getFieldNames(String tableName){
		try {
			List<ColumnMeta> metas = HBaseTableMeta.getFields(this.hbaseConnection,tableName);
			return metas.stream().map(ColumnMeta::getName).collect(Collectors.toList());
		}catch (Exception ex) {
			throw new RuntimeException("获取字段列表失败：" + ex.getMessage());
		}
	}


	@Override
	public boolean isView(String tableName) {
		return false;
	}

	@Override
	public GeometryInfo getGeometryInfo(String tableName, String geometryField) {
		try {
			List<ColumnMeta> metas = HBaseTableMeta.getFields(this.hbaseConnection,tableName);
			// The geometryField argument is ignored. With no shape-aliased column, get() throws
			// NoSuchElementException, which is rethrown as a RuntimeException.
			ColumnMeta geoCol = metas.stream().filter(c->"shape".equals(c.getAlias())).findFirst().get();
			GeometryInfo info = new GeometryInfo();
			info.setGeometryFieldName(geoCol.getName());
			// The stored type is upper-cased before the enum lookup, so a lowercase name such as
			// point is looked up as POINT. A name with no matching constant throws and is wrapped
			// in the same way.
			info.setType(GeometryType.valueOf(geoCol.getType().toUpperCase()));
			info.setSrid(geoCol.getSrid());
			return info;
		}catch (Exception ex) {
			throw new RuntimeException("获取字段列表失败：" + ex.getMessage());
		}
	}

	@Override
	public Integer getSrid(String tableName) {
		return HBaseTableMeta.getSRID(this.hbaseConnection, tableName);
	}

	@Override
	public String getExtent(String tableName, String field) {
		return HBaseTableMeta.getExtentWKT(this.hbaseConnection, tableName);
	}

	@Override
	public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) {
		// An empty or null keyword keeps every table; otherwise names are matched as
		// case-insensitive substrings.
		List<String> tableNames = HBaseTableMeta.getTableList(this.hbaseConnection).stream()
				.filter(n -> StringUtils.isEmpty(keyWord) || StringUtils.containsIgnoreCase(n, keyWord)).collect(Collectors.toList());
		int total = tableNames.size();
		// pageIndex is zero-based. With 25 matching tables and rows 10, page 2 gives start 20 and
		// end 25, which is five entries. Page 3 gives start 30, past end 25, so the loop is
		// skipped and the page is empty. A null pageIndex or rows fails on unboxing.
		int start = pageIndex * rows;
		int end = Math.min((pageIndex+1)*rows,total);
		WKTReader wktReader = new WKTReader(geomFactory);
		Geometry geoExent = null;
		List<SpatialDataSet> results = new ArrayList<>();
		for(int i=start;i<end;i++) {
			String tableName = tableNames.get(i);
			try {
				// A failure on any one table aborts the whole page with a RuntimeException naming
				// that table.
				int srid = HBaseTableMeta.getSRID(this.hbaseConnection,tableName);
				List<TableColumn> fields = getFields(tableName);
				String extentWkt = HBaseTableMeta.getExtentWKT(this.hbaseConnection,tableName);
				// Finds the geometry column by the shape alias, as getGeometryInfo does. Its type
				// supplies both the data set geometry type and the single GeometryColumn.
				TableColumn geoCol = fields.stream().filter(c->"shape".equals(c.getAlias())).findFirst().get();
				geoExent = wktReader.read(extentWkt);
                Envelope env = geoExent.getEnvelopeInternal();
                Double[] bbox = new Double[]{env.getMinX(),env.getMinY(),env.getMaxX(),env.getMaxY()};
				SpatialDataSet element = new SpatialDataSet();
				element.setName(tableName);
				element.setGeometryType(geoCol.getType());
				GeometryColumn geomeryColumn = new GeometryColumn(geoCol.getName(), srid,geoCol.getType());
				element.setGeomeryColumnList(Collections.singletonList(geomeryColumn));
				element.setSrid(srid);
				element.setColumnList(fields);
				element.setIsView(false);
				results.add(element);
			}catch (Exception ex) {
				throw new RuntimeException("获取空间图层" +  tableName + "的元数据失败：" + ex.getMessage());
			}
		}
		// total counts all keyword matches, not just the entries on this page.
		return new PageResult<>(Long.valueOf(total), results);
	}

	@Override
	public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord)
			throws SQLException {
		// getSpatialTable already fills each data set's column list, so both listings give the
		// same result.
		return getSpatialTable(pageIndex, rows, keyWord);
	}

	@Override
	public boolean checkSpatial(String tableName, String geometry) {
		return true;
	}

	@Override
	public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) {
		throw new UnsupportedOperationException("not support");
	}

	@Override
	public String getSequenceNameForTable(String tableName) {
		return null;
	}

	@Override
	protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows,
			String keyWord, String wkt, String geomField, List<TableColumn> fields) throws SQLException {
		throw new UnsupportedOperationException("not support");
	}


	@Override
	protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows,
			String keyWord, String wkt, String geomField, List<TableColumn> fields, String sortField, String sortType) throws SQLException {
		throw new UnsupportedOperationException("not support");
	}

	@Override
	public List<Index> getIndexes(String tableName) {
		// Returns null, not an empty list, so callers must check for null.
		return  null;
	}

	/**
	 * Replaces the base check with nothing, so no query runs and the HBase connection stays open.
	 */
	@Override
	public void isValidate() {
	}
}
