/*
 * Reads table, column, index, view and geometry metadata from a PostgreSQL/PostGIS database
 * through the single JDBC connection held by the superclass, and pages through spatial tables and
 * their rows. Most methods accept a "schema.table" name, split it on the first dot and fall back
 * to schema public when there is no dot, then run catalog queries against geometry_columns,
 * information_schema, pg_catalog and pg_indexes. getSpatialTableWithColumns builds on
 * getSpatialTable, then fetches primary keys, columns and view flags for the whole page in batches
 * before it asks for one bbox per table. When a catalog query fails because regnamespace or
 * pg_matviews is absent, the PSQLException message is matched and a *Gauss variant runs a
 * different catalog query instead. Statements and result sets are closed within each call, and the
 * connection itself is never closed here.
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
import com.garralin.vtile.dataschema.constants.ProjSRIDType;
import com.garralin.vtile.dataschema.dao.RelationSpatialDao;
import com.garralin.vtile.dataschema.datasource.DataSource;
import com.garralin.vtile.dataschema.exception.BusinessException;
import com.garralin.vtile.dataschema.utils.PreparedStatementUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pg 空间数据访问实现
 */
public class PostgresSpatialDao extends RelationSpatialDao {

    /**
     * Reported by getType.
     */
    protected DataSource.DataSourceType type = DataSource.DataSourceType.postgres;
    
    /**
     * Used only by getExtent, which logs its failures instead of rethrowing them.
     */
    Logger logger=LoggerFactory.getLogger(PostgresSpatialDao.class);

    /**
     * The connection goes to the superclass, and every query below runs on the inherited conn
     * field, so that connection has to stay open for as long as this object is used.
     */
    public PostgresSpatialDao(Connection conn) {
        super(conn);
    }

    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    /**
     * Looks up the geometry column that geometry_columns registers for the table. When
     * geometryField is empty, every geometry column of the table matches, and more than one match
     * raises BusinessException instead of picking one.
     */
    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // Name split example: "roads" gives schema public and table roads, and "gis.roads" gives
        // schema gis and table roads. Any part after a second dot is ignored.
        String schema="public";
        if(tableName.contains(".")){
            String[] arr = tableName.split("\\.");
            schema=arr[0];
            tableName=arr[1];
        }
        sql.append("select f_geometry_column,srid,type from geometry_columns where  f_table_name = ? and f_table_schema = ?");
        // The optional column filter and its third bound value (added further down) are guarded by
        // the same test, so the number of placeholders always equals the number of values bound.
        if (StringUtils.isNotEmpty(geometryField)) {
            sql.append(" and f_geometry_column = ?");
        }
        // Counts the rows that match. info is rebuilt on every row, so only the last row would be
        // returned, but a count above one aborts after the loop.
        int geoFieldsNum = 0;
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setString(1, tableName);
        ps.setString(2, schema);
        if (StringUtils.isNotEmpty(geometryField)) {
            ps.setString(3, geometryField);
        }
        GeometryInfo info = null;
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                info = new GeometryInfo();
                String shapeField = rs.getString("f_geometry_column");
                String geometryType = rs.getString("type");
                Integer srid = rs.getInt("srid");
                // The catalog reports type GEOMETRY or SRID 0 when the column was declared without
                // a specific type or reference system, so the real values have to be read from
                // stored data.
                if ("GEOMETRY".equals(geometryType) || srid == 0) {
                    //如果srid==0 或 geometryType == GEOMETRY，去具体的空间要素数据中查找要素的空间类型和空间参考系统
                    info = getGeometryInfoByRow(schema, tableName, conn, shapeField);
                    // The table holds no non-null geometry, so the type falls back to GEOMETRY and
                    // the valueOf call below still finds a constant.
                    if (info == null) {
                        info = new GeometryInfo();
                        geometryType = "GEOMETRY";
                        srid = (info.getSrid() != null) ? srid : 0;
                    } else {
                        // If the sampled row gave no type, the catalog's type string is kept. The
                        // SRID always comes from the sample.
                        geometryType = (info.getType() != null) ? info.getType().toString() : geometryType;
                        srid = info.getSrid();
                    }
                }
                // These setters run for both the catalog branch and the sampled branch, so the
                // returned object always carries the catalog column name. GeometryType.valueOf
                // throws IllegalArgumentException when the string is not the name of an enum
                // constant.
                info.setGeometryFieldName(shapeField);
                info.setSrid(srid);
                info.setType(GeometryType.valueOf(geometryType));
                geoFieldsNum++;
            }
        } finally {
            ps.close();
        }
        // Checked only after the loop has finished, so the result set and statement are already
        // closed when the exception is thrown.
        if (geoFieldsNum > 1) {
            throw new BusinessException("请明确指定空间字段");
        }
        return info;
    }

    /**
     * Samples the first row whose geometry is not null and returns its type and SRID, or null when
     * there is no such row. Schema, table and column are identifiers, not values, so they are
     * spliced into the SQL inside double quotes. The quotes keep mixed-case names matching
     * exactly.
     */
    private GeometryInfo getGeometryInfoByRow(String schema, String tableName, Connection conn, String shapeField) throws SQLException {
        GeometryInfo info = null;
        // GeometryType returns names such as POINT or MULTIPOLYGON, and st_asewkt prefixes the
        // SRID when one is set.
        String typeSql = "SELECT GeometryType(\""+shapeField+"\") as type, st_asewkt(\""+shapeField+"\") as ewkt from \"" + schema +"\".\""+ tableName + "\" where \""+shapeField+"\" is not null limit  1 offset 0";
        String geometryType = null;
        String ewkt = null;
        Integer srid = null;
        try (PreparedStatement nps = conn.prepareStatement(typeSql)) {
            try(ResultSet nrs = nps.executeQuery()) {
                while (nrs.next()) {
                    // Reset to 0 on each row, so geometry text without an SRID prefix yields 0.
                    srid = 0;
                    info = new GeometryInfo();
                    geometryType = nrs.getString("type");
                    ewkt = nrs.getString("ewkt");
                    // Worked example: "SRID=4326;POINT(1 2)" gives "SRID=4326", which splits into
                    // ["SRID","4326"] and yields 4326. Plain "POINT(1 2)" has no "=", so the split
                    // gives one element and srid stays 0.
                    String sridStr = ewkt.split(";")[0];
                    String[] arr = sridStr.split("=");
                    if (arr.length > 1) {
                        srid = Integer.valueOf(arr[1]);
                    }
                    info.setType(GeometryType.valueOf(geometryType));
                    info.setSrid(srid);
                }
            }
        }
        return info;
    }

    /**
     * Always returns null in this implementation. The SRID is available through getGeometryInfo.
     */
    @Override
    public Integer getSrid(String tableName) throws SQLException {
        return null;
    }

    /**
     * Returns the bounding box of the geometry column as WKT. It first tries ST_EstimatedExtent,
     * which reads planner statistics and yields null when they are missing, and then falls back to
     * an exact st_extent aggregate over every row. Any exception is logged and swallowed, so the
     * caller receives null or whatever WKT had already been read.
     */
    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        String schema="public";
        if(tableName.contains(".")){
            String[] arr = tableName.split("\\.");
            schema=arr[0];
            tableName=arr[1];
        }
        // ST_EstimatedExtent takes schema, table and column as text arguments, so all three can be
        // bound as parameters here.
        String sql = "select ST_ASTEXT(ST_EstimatedExtent(?,?,?)) as wkt ";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String wkt = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, schema);
            ps.setString(2, tableName);
            ps.setString(3, field);
            rs = ps.executeQuery();
            while (rs.next()) {
                wkt = rs.getString("wkt");
            }
            // The first statement is closed before ps is reassigned to the fallback query. The
            // finally block then closes the second statement, or closes the first one again, which
            // has no effect on a statement that is already closed.
            rs.close();
            ps.close();
            if (wkt == null) {
                // Only table and field are quoted. The bare schema name is therefore folded to
                // lower case by PostgreSQL.
                String sqlStr = "select ST_ASTEXT(st_extent( \"" + field + "\" )) as wkt from "+schema+".\"" + tableName + "\"";
                ps = conn.prepareStatement(sqlStr);
                rs = ps.executeQuery();
                while (rs.next()) {
                    wkt = rs.getString("wkt");
                }
            }
        } catch (Exception e){
            logger.error("获取表"+tableName+"的"+field+"字段的空间统计信息失败", e);
        }finally {
            if (rs != null){
                rs.close();
            }
            if(ps != null){
                ps.close();
            }
        }

        return wkt;
    }

    /**
     * information_schema.tables lists both tables and views, but only those the current user holds
     * some privilege on. The result is false when nothing matches.
     */
    @Override
    public Boolean exists(String tableName) throws SQLException {

        String schema="public";
        if(tableName.contains(".")){
            String[] arr = tableName.split("\\.");
            schema=arr[0];
            tableName=arr[1];
        }
        boolean exist = false;
        String sql = "select 1 as exist from information_schema.tables  where table_schema = ? and table_name = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{schema, tableName})) {
                while (rs.next()) {
                    if (rs.getInt("exist") == 1) {
                        exist = true;
                    }
                }
            }
        }
        return exist;
    }

    /**
     * Finds the primary key column from pg_constraint rows of type 'p'. conkey[1] is the first key
     * column, so a composite key yields only its leading column. The query filters by table name
     * alone, and the schema is compared in Java, because the same table name can exist in several
     * schemas.
     */
    @Override
    public String getPk(String tableName) throws SQLException {

        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        StringBuffer columnSql = new StringBuffer();
        columnSql.append("SELECT\tpg_attribute.attname AS colname, connamespace::regnamespace::text as schema FROM\t");
        columnSql.append("pg_constraint\tINNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\t");
        columnSql.append("INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid \t");
        columnSql.append("AND pg_attribute.attnum = pg_constraint.conkey [ 1 ] WHERE pg_class.relname = ? ");
        columnSql.append("AND pg_constraint.contype = 'p'");
        try {
            try (PreparedStatement ps = conn.prepareStatement(columnSql.toString())) {
                try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName})) {
                    while (rs.next()) {
                        // The regnamespace text form comes back double-quoted when the schema name
                        // needs quoting, so both the plain and the quoted form are accepted.
                        if (rs.getString("schema").equals(schema) || rs.getString("schema").equals("\"" + schema + "\"")) {
                            return rs.getString("colname");
                        }
                    }
                }
            }
        } catch (PSQLException ex) {
            // Catalogs without the regnamespace type fail with this message. The name is rejoined
            // as schema.table because getPkGauss splits it again.
            if (ex.getMessage().contains(("type \"regnamespace\" does not exist"))) {
                return getPkGauss(schema + "." + tableName);
            } else {
                throw ex;
            }
        }
        // Reached when no primary key is found in the requested schema.
        return null;
    }

    /**
     * Same lookup as getPk, but it resolves the schema name by joining pg_namespace on
     * connamespace instead of casting to regnamespace. It returns null when no match is found.
     */
    public String getPkGauss(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        StringBuffer columnSql = new StringBuffer();
        columnSql.append("select colname, nspname as schema from (" +
                "SELECT pg_attribute.attname AS colname, connamespace  FROM\tpg_constraint\tINNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\tINNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid \t" +
                "AND pg_attribute.attnum = pg_constraint.conkey [ 1 ] WHERE pg_class.relname = ? AND pg_constraint.contype = 'p') t\n" +
                "inner join pg_catalog.pg_namespace on\n" +
                "pg_namespace.oid=t.connamespace");
        try (PreparedStatement ps = conn.prepareStatement(columnSql.toString())) {
            try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName})) {
                while (rs.next()) {
                    if (rs.getString("schema").equals(schema) || rs.getString("schema").equals("\"" + schema + "\"")) {
                        return rs.getString("colname");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Batch primary-key lookup keyed by "schema.relname". Names are matched in every schema, so
     * ["roads"] with keys in both public.roads and gis.roads yields two entries. Only the first
     * column of a composite key is used.
     */
    public Map<String, String> getPkByTables(List<String> tableNames) throws SQLException {

        Map<String, String> result = new HashMap<>();

        // Returning early avoids building "in ( )", which is not valid SQL.
        if(tableNames == null || tableNames.isEmpty()){
            return result;
        }

        StringBuffer columnSql = new StringBuffer();
        StringBuffer placeholder = new StringBuffer();
        for (String tableName : tableNames) {
            // One placeholder per name, so three tables give "?,?,?". The values are bound by
            // position in the loop further down.
            placeholder.append(placeholder.length() == 0 ? "?": ",?");
        }

        columnSql.append(" SELECT pg_attribute.attname AS colname, pg_class.relname as relname, pg_namespace.nspname AS schema");
        columnSql.append(" FROM\tpg_constraint ");
        columnSql.append(" INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\t");
        columnSql.append(" INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid  AND pg_attribute.attnum = pg_constraint.conkey [ 1 ] ");
        columnSql.append(" INNER JOIN pg_namespace ON pg_class.relnamespace = pg_namespace.oid ");
        columnSql.append(" WHERE pg_class.relname in ( ").append(placeholder).append(" ) AND pg_constraint.contype = 'p'");

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(columnSql.toString());

            for (int i = 0; i < tableNames.size(); i++) {
                ps.setString(i + 1, tableNames.get(i));
            }

            rs = ps.executeQuery();
            while (rs.next()) {
                result.put(rs.getString("schema") + "." + rs.getString("relname"), rs.getString("colname"));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return result;
    }


    /**
     * Lists column names and types from information_schema. The types there are generic, such as
     * "character varying", "integer", or USER-DEFINED for PostGIS geometry. There is no ORDER BY,
     * so column order is not guaranteed.
     */
    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {

        String schema="public";
        if(tableName.contains(".")){
            String[] arr = tableName.split("\\.");
            schema=arr[0];
            tableName=arr[1];
        }
        String sql = "select column_name,data_type from information_schema.columns where  table_name = ? and table_schema = ?";
        TableColumn field = null;
        List<TableColumn> fields = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema})) {
                while (rs.next()) {
                    field = new TableColumn();
                    field.setName(rs.getString("column_name"));
                    field.setType(rs.getString("data_type"));
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    //! 添加获取表字段comment，以及它的顺序
    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {

        // Unlike getFields, this reads pg_attribute ordered by attnum, so columns come back in
        // table-definition order. attnum > 0 skips system columns, dropped columns are excluded,
        // format_type gives the full declared type such as "geometry(Point,4326)", and descript is
        // the column comment or null. An unknown table makes the oid subquery empty, and the list
        // comes back empty.
        String schema="public";
        if(tableName.contains(".")){
            String[] arr = tableName.split("\\.");
            schema=arr[0];
            tableName=arr[1];
        }
        String sql = "SELECT " +
                "A.attnum," +
                "( SELECT description FROM pg_catalog.pg_description WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript," +
                "A.attname AS column_name," +
                "pg_catalog.format_type(A.atttypid, A.atttypmod) AS data_type " +
                "FROM " +
                "pg_catalog.pg_attribute A " +
                "WHERE " +
                "1 = 1 " +
                "AND A.attrelid = (SELECT C.oid FROM pg_class C LEFT JOIN pg_namespace n ON n.oid = C.relnamespace WHERE n.nspname = ? AND C.relname = ? ) " +
                "AND A.attnum > 0 " +
                "AND NOT A.attisdropped " +
                "ORDER BY " +
                "A.attnum;";
        TableColumn field = null;
        List<TableColumn> fields = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{schema, tableName})) {
                while (rs.next()) {
                    field = new TableColumn();
                    field.setName(rs.getString("column_name"));
                    field.setType(rs.getString("data_type"));
                    field.setComment(rs.getString("descript"));
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {

        String schema="public";
        if(tableName.indexOf(".") != -1){
            String[] arr = tableName.split("\\.");
            schema=arr[0];
            tableName=arr[1];
        }
        StringBuffer columnSql = new StringBuffer();
        columnSql.append("select column_name from information_schema.columns where  table_name = ? and table_schema = ? ");
        List<String> fields = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(columnSql.toString())) {
            try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema})) {
                while (rs.next()) {
                    fields.add(rs.getString("column_name"));
                }
            }
        }
        return fields;
    }

    /**
     * Same listing without sorting: both sort arguments are passed as null.
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt,
                                       String geomField, List<TableColumn> Fields) throws SQLException {
        return list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField, Fields, null,null);
    }

    /**
     * Returns a map with "count" (total matching rows), "columns" (field names with the geometry
     * column renamed to geom and moved to the end) and "data" (one map per row for the requested
     * page). The same WHERE clause and the same bound values serve both the count query and the
     * page query.
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt,
                                       String geomField, List<TableColumn> Fields, String sortField, String sortType) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        String field = null;
        String name = null;
        String type = null;
        Map<String, Object> datas = new HashMap<>();
        List<String> allFields = new ArrayList<>();//所有字段
        Map<String, Object> row = null;
        int fieldsNum;
        List<Map<String, Object>> dataslist = new ArrayList<>();

        //text,integer,character varying,smallint都是表字段类型
        List<String> searchFields = new ArrayList<>();//要筛选的字段
        try {
            // Membership is a substring test on this comma-joined string, so a type matches if it
            // appears anywhere in it.
            String searchType = "text,integer,character varying,numeric,smallint";
            for (TableColumn field1 : Fields) {
                type = field1.getType();
                name = field1.getName();
                allFields.add(name);
                if (searchType.contains(type)) {//如果字段类型符合
                    // COALESCE keeps one null column from turning the whole concatenation null,
                    // because || with null yields null. Numeric types default to 0, because an
                    // empty string cannot be coerced to a number.
                    String notNullField = "COALESCE(" + name + " ,'')";
                    if ("integer".equals(type) || "numeric".equals(type) || "smallint".equals(type)) {
                        notNullField = "COALESCE(" + name + " ,0)";
                    }
                    searchFields.add(notNullField);
                }
            }
            List<String> fieldsList = allFields.stream().map(dd -> dd).collect(Collectors.toList());
            // The geometry column is removed from the select list and re-added as WKT aliased
            // geom, so it is always selected last.
            fieldsList.remove(geomField);
            fieldsList.add("ST_AsText(" + geomField + ") as geom");
            String allFieldsStr = StringUtils.join(fieldsList, ",");//所有字段的字符串
            // Example: a text column name and an integer column code give "'' || COALESCE(name
            // ,'')||'-'||COALESCE(code ,0)". The leading empty string makes the expression text
            // before LIKE is applied.
            String text = StringUtils.join(searchFields, "||'-'||");//拼接模糊查询的输入值
            text = "'' || " + text;
            StringBuffer sql = new StringBuffer();
            sql.append("select ");//先获取满足条件的条数
            sql.append(allFieldsStr);
            sql.append(" from ");
            sql.append(tableName);
            sql.append(" where 1=1 ");
            List<Object> paras = new ArrayList<>();
            // LIKE is case-sensitive, and the keyword is wrapped in % on both sides for a
            // substring match.
            if (keyWord != null && !"".equals(keyWord)) {
                sql.append(" and ");
                sql.append(text);
                sql.append(" like ?");
                paras.add("%" + keyWord + "%");
            }
            // && tests only bounding-box overlap between the geometry and the WKT, not exact
            // intersection.
            if (wkt != null && !"".equals(wkt)) {
                sql.append(" and ");
                sql.append(geomField);
                sql.append(" && st_geomfromtext(?)");
                paras.add(wkt);
            }
            // The count query is derived by textually replacing the select list with count(*).
            // Only the select list differs, so paras binds unchanged. count stays -1 if no row
            // comes back.
            ps = conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
            rs = PreparedStatementUtils.executeQuery(ps, paras);//获得满足条件的数据总条目
            long count = -1;
            while (rs.next()) {
                count = rs.getInt("num");
            }
            rs.close();
            ps.close();
            //如果sql语句有排序参数  进行排序
            if (StringUtils.isNotBlank(sortField)) {
                if (!allFields.contains(sortField) && !"geom".equals(sortField)) {
                    throw new BusinessException("排序字段 " + sortField + " 不存在");
                }
                String type1 = StringUtils.isNotEmpty(sortType) ? sortType.trim().toUpperCase() : "ASC";
                if (!"ASC".equals(type1) && !"DESC".equals(type1)) {
                    throw new BusinessException("排序方式 " + sortType + " 不支持");
                }
                sql.append(" order by ").append(sortField).append(" ").append(type1);
            }
            // pageIndex is zero-based: pageIndex 2 with rows 10 gives offset 20, which returns
            // rows 21 to 30. The parameters are added after the filter values to match the
            // placeholder order: keyword, wkt, limit, offset.
            paras.add(rows);
            paras.add(pageIndex * rows);
            sql.append(" limit ?");
            sql.append(" offset ?");
            ps = conn.prepareStatement(sql.toString());
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            // The size is captured before the geometry name is swapped for geom. The list keeps
            // the same length, so the loop reads every selected column by its label.
            fieldsNum = allFields.size();
            allFields.remove(geomField);
            allFields.add("geom");
            row = null;
            field = null;
            dataslist = new ArrayList<>();
            while (rs.next()) {
                row = new HashMap<>();
                for (int i = 0; i < fieldsNum; i++) {
                    field = allFields.get(i);
                    row.put(field, rs.getObject(field));
                }
                dataslist.add(row);
            }
            datas.put("count", count);
            datas.put("columns", allFields);
            datas.put("data", dataslist);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return datas;
    }

    /**
     * Pages through spatial tables registered in geometry_columns that are two-dimensional and use
     * an SRID from ProjSRIDType. Rows are grouped per table, so a table with two geometry columns
     * becomes one entry with comma-joined types, SRIDs and column names. The table comment is read
     * from pg_class.
     */
    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {

        if (StringUtils.isEmpty(keyWord)) {
            keyWord = "";
        }

        List<SpatialDataSet> results = new ArrayList<>();
        // The SRID list comes from the keys of ProjSRIDType.ProjSRID and is inlined into the SQL
        // rather than bound.
        String srid = StringUtils.join(ProjSRIDType.ProjSRID.keySet(), ",");
        //获取所有的表
        String baseSql = " SELECT f_table_name, f_table_schema, array_to_string( ARRAY_AGG ( type ), ',' ) AS types, array_to_string(array_agg(srid), ',') as srids, array_to_string(array_agg(f_geometry_column), ',') as geoms " +
                ",(SELECT CAST ( obj_description ( C.oid, 'pg_class' ) AS VARCHAR ) AS COMMENT FROM pg_class C LEFT JOIN pg_namespace n ON n.oid = C.relnamespace WHERE n.nspname = f_table_schema AND relname = f_table_name  ) AS comm FROM geometry_columns ";
        baseSql += " WHERE srid in (" + srid + ")";
        // Both sides are upper-cased (the keyword when it is bound), which makes the name filter
        // case-insensitive. An empty keyword becomes "%%" and matches every table.
        baseSql += "  and UPPER(f_table_name) like ?";
        baseSql += "  and coord_dimension = 2"; // 只查询2维的表
        
        baseSql += "  group by f_table_name, f_table_schema ";
        String pageSql = baseSql + " order by f_table_name limit ? offset ? ";
        String[] srids = null;
        String[] geoms = null;
        String[] geomTypes = null;
        SpatialDataSet elment = null;
        Long count = 0L;
        List<GeometryColumn> list = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(pageSql);
            // Bound in placeholder order: name pattern, limit, then offset computed from the
            // zero-based page, for example page 1 of 20 gives offset 20.
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{"%"+ StringUtils.upperCase(keyWord)+ "%", rows, rows * pageIndex});
            while (rs.next()) {
                elment = new SpatialDataSet();
                elment.setName(rs.getString("f_table_schema") + "." + rs.getString("f_table_name"));
                // The three aggregated strings are split and paired by position, so entry i of
                // each array is treated as the same geometry column.
                srids = rs.getString("srids").split(",");
                geoms = rs.getString("geoms").split(",");
                geomTypes = rs.getString("types").split(",");
                //获取索引
                elment.setIndexes(getIndexes(elment.getName()));
                //空间字段
                list = new ArrayList<>();
                for (int i = 0; i < srids.length; i++) {
                    list.add(new GeometryColumn(geoms[i], Integer.parseInt(srids[i]), geomTypes[i]));
                }
                // Only tables with a single geometry column also get SRID and geometry type set on
                // the dataset itself.
                if (srids.length == 1) {
                    elment.setSrid(Integer.parseInt(srids[0]));
                    elment.setGeometryType(geomTypes[0]);
                }
                elment.setGeomeryColumnList(list);
                elment.setComment(rs.getString("comm"));
                results.add(elment);
            }
            rs.close();
            ps.close();
            //满足条件的总数
            String countSql = "select count(*) from ( " + baseSql + " ) o";
            ps = conn.prepareStatement(countSql);
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{"%"+StringUtils.upperCase(keyWord)+"%"});
            while (rs.next()) {
                count = rs.getLong("count");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return new PageResult<>(count, results);
    }

    /**
     * Runs getSpatialTable, then enriches that page with batched column, primary-key and view
     * lookups plus one bbox query per table. It returns the same PageResult object, modified in
     * place.
     */
    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {

        PageResult<SpatialDataSet> tablePages = getSpatialTable(pageIndex, rows, keyWord);

        List<SpatialDataSet> tables = tablePages.getData();

        List<String> tableNames = new ArrayList<>();
        for (SpatialDataSet item : tables) {
            tableNames.add(item.getName());
        }
        // getSpatialColumns returns null for an empty page, but then the loop below never runs, so
        // the null is never dereferenced.
        Set<String> views = getViews(tableNames);
        Map<String, List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
        SpatialDataSet elment = null;
        List<TableColumn> columns = new ArrayList<>();
        if (!tables.isEmpty()) {
            for (int i = 0; i < tables.size(); i++) {
                elment = tables.get(i);
                //获取所有表的字段
                columns = tablesColumns.get(elment.getName());
                // A table with no column rows gets an empty list instead of null.
                elment.setColumnList(columns == null ? new ArrayList<>() : columns);
                elment.setIsView(views.contains(elment.getName()));
                //获取表的bbox
                elment.setBbox(getBBox(elment.getName(), elment.getGeomeryColumnList().get(0).getName()));
            }
        }
        return tablePages;
    }

    /**
     * Views are only passed to checkViewVid. Tables must have a primary key, an index led by that
     * key column, and an index led by the geometry column. Each failed check throws, so the method
     * returns true only when all checks pass.
     */
    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        boolean isView = isView(tableName);
        if (isView){
            checkViewVid(tableName);
        }else {
            String pk = getPk(tableName);
            if (StringUtils.isEmpty(pk)) {
                throw new BusinessException("表 " + tableName + " 缺少主键");
            }
            String schema="public";
            if (tableName.indexOf(".") != -1){
                String[] arr = tableName.split("\\.");
                schema = arr[0];
                tableName = arr[1];
            }
            checkPkIdx(schema, tableName, pk);
            checkSpatialIndex(schema, tableName, geometryField);
        }
        return true;
    }

    /**
     * Throws when no index on the table has pkName as its first key column.
     */
    public void checkPkIdx(String schema, String tableName, String pkName) throws SQLException {

        if (!checkIdx(schema, tableName, pkName)){
            throw new RuntimeException("表" + schema + "." + tableName + " 字段 " + pkName + " 缺少主键索引, 请在数据库中创建主键索引以提升查询效率");
        }
    }

    /**
     * Also throws when the geometry column does not exist, because checkIdx finds no attnum for it
     * and counts zero.
     */
    public void checkSpatialIndex(String schema, String tableName, String geometryField) throws SQLException {
        if (!checkIdx(schema, tableName, geometryField)){
            throw new RuntimeException("表" + schema + "." + tableName + " 空间字段 " + geometryField + " 不存在或缺少空间索引");
        }
    }

    /**
     * Resolves the table oid, then counts indexes whose first key column (indkey[0]) is the given
     * field. Any index type qualifies, and an index where the field is not the leading column does
     * not count.
     */
    public Boolean checkIdx(String schema, String tableName, String field) throws SQLException{
        String classSql = "SELECT c.oid FROM pg_class c left join pg_namespace n on n.oid = c.relnamespace  WHERE c.relname = ? and n.nspname = ?";
        Integer count = null;
        PreparedStatement ps  = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(classSql);
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema});
            Long oid = null;
            while (rs.next()){
                oid = rs.getLong("oid");
            }
            ps.close();
            // No pg_class row means the table is missing, which is reported as an error instead of
            // false.
            if (oid == null){
                throw new RuntimeException("表" + schema + "." + tableName + "不存在");
            }

            // If the field does not exist, the attnum subquery yields null, the comparison matches
            // nothing and the count is 0.
            String sql = "SELECT count(*) as count FROM pg_index WHERE pg_index.indrelid = ? AND pg_index.indkey [ 0 ] = ( SELECT attnum FROM pg_attribute WHERE attrelid = ?  AND attname = ? )";
            ps = conn.prepareStatement(sql);
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{oid, oid, field});
            while (rs.next()){
                count = rs.getInt("count");
            }
        } finally {
            if(rs != null){
                rs.close();
            }
            if(ps != null){
                ps.close();
            }
        }

        return count != null && count > 0;
    }



    /**
     * Builds "schema.table" to column-list entries and flags primary-key columns from
     * getPkByTables. Every name must contain a dot, as names from getSpatialTable do, or the split
     * index fails. Null or empty input returns null rather than an empty map.
     */
    private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
        Map<String, List<TableColumn>> results = new HashMap<>();
        if (tableNames != null && !tableNames.isEmpty()) {
            List<String> names = new ArrayList<>();
            List<String> schemas = new ArrayList<>();

            tableNames.forEach(tableName -> {
                String[] arr = tableName.split("\\.");
                schemas.add(arr[0]);
                names.add(arr[1]);
            });

            Map<String, String> pkTables = getPkByTables(names);
            StringBuilder placeholder = new StringBuilder();
            for (String tableName : names) {
                placeholder.append(placeholder.length() == 0 ? "?" : ",?");
            }
            // Filters by table name only. Same-named tables in other schemas also come back, but
            // each is stored under its own schema key. typname gives internal type names such as
            // int4, varchar or geometry. There is no ORDER BY, so column order is not guaranteed.
            String sqlColumn = "SELECT C.relname AS tablename, T.typname AS typename, N.nspname AS schema, A.attname FROM pg_class AS C, pg_namespace AS N, pg_attribute AS A, pg_type AS T WHERE" +
                    " A.attrelid = C.oid AND A.attnum > 0 " +
                    " AND C.relnamespace = N.oid " +
                    " AND A.attisdropped <> 't' " +
                    "AND C.relname IN ("+ placeholder + ") AND T.oid = A.atttypid ";
            String tableName = null;
            String field = null;

            String fieldType = null;
            String schema = null;

            TableColumn data = null;
            List<TableColumn> columns;
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                ps = conn.prepareStatement(sqlColumn);

                for (int i = 0; i < names.size(); i++) {
                    ps.setString(i + 1, names.get(i));
                }

                rs = ps.executeQuery();
                while (rs.next()) {
                    tableName = rs.getString("tablename");
                    schema = rs.getString("schema");
                    fieldType = rs.getString("typename");
                    field = rs.getString("attname");

                    if ((columns = results.get(schema + "." + tableName)) == null) {
                        columns = new ArrayList<>();
                        results.put(schema + "." + tableName, columns);
                    }

                    data = new TableColumn();
                    data.setName(field);
                    data.setType(fieldType);
                    // The primary-key map shares the same "schema.table" key, so a table without a
                    // primary key marks no column primary.
                    data.setIsPrimary(field.equals(pkTables.get(schema + "." + tableName)));
                    columns.add(data);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
            return results;
        }

        return null;
    }

    /**
     * Returns those of the given names that are plain views, plus every materialized view in the
     * database, since the second union branch has no name filter. The only use shown tests
     * membership, so the extra names only matter there if they collide.
     */
    public Set<String> getViews(List<String> tableNames) throws SQLException {
        Set<String> result = new HashSet<>();
        if(tableNames == null || tableNames.isEmpty()){
            return result;
        }
        StringBuffer placeholder = new StringBuffer();
        for (String tableName : tableNames) {
            placeholder.append(placeholder.length() == 0 ? "?": ",?");
        }
        String sql = "select schemaname||'.'||viewname as fullviewname from pg_views where schemaname||'.'||viewname in ( "+placeholder+" ) " +
                " union all select schemaname||'.'||matviewname as fullviewname from pg_matviews";
        try {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // The names are bound positionally into the IN placeholders, in list order.
                try(ResultSet rs = PreparedStatementUtils.executeQuery(ps, tableNames)) {
                    while (rs.next()) {
                        result.add(rs.getString("fullviewname"));
                    }
                }
            }
            return result;
        } catch (PSQLException ex){
            // Catalogs without pg_matviews are detected by this message and routed to the variant
            // that queries gs_matviews.
            if (ex.getMessage().contains("relation \"pg_matviews\" does not exist")) {
                return getViewsGauss(tableNames);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Same result shape as getViews, with materialized views read from gs_matviews.
     */
    public Set<String> getViewsGauss(List<String> tableNames) throws SQLException {
        Set<String> result = new HashSet<>();
        if(tableNames == null || tableNames.isEmpty()){
            return result;
        }
        StringBuffer placeholder = new StringBuffer();
        for (String tableName : tableNames) {
            placeholder.append(placeholder.length() == 0 ? "?": ",?");
        }
        String sql = "select schemaname||'.'||viewname as fullviewname from pg_views where schemaname||'.'||viewname in ( "+placeholder+" ) " +
                " union all select schemaname||'.'||matviewname as fullviewname from gs_matviews";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            try(ResultSet rs = PreparedStatementUtils.executeQuery(ps, tableNames)) {
                while (rs.next()) {
                    result.add(rs.getString("fullviewname"));
                }
            }
        }
        return result;
    }

    /**
     * True when exactly one plain view matches the schema and name. Otherwise the decision is
     * delegated to the materialized-view check, which receives the rejoined schema.name.
     */
    @Override
    public boolean isView(String viewName) throws SQLException {

        String schema="public";
        if(viewName.contains(".")){
            String[] arr = viewName.split("\\.");
            schema=arr[0];
            viewName=arr[1];
        }
        String sql = "select count(*) from pg_views where viewname = ? and schemaname = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            try(ResultSet rs =  PreparedStatementUtils.executeQuery(ps, new String[]{viewName, schema})) {
                Integer count = null;
                while (rs.next()) {
                    count = rs.getInt("count");
                }
                if (Integer.valueOf(1).equals(count)) {
                    return true;
                }
                return isMaterializedView(schema + "." + viewName);
            }
        }
    }

    /**
     * True only when exactly one pg_matviews row matches. Catalogs lacking pg_matviews fall back
     * to isMaterializedViewGauss.
     */
    public boolean isMaterializedView(String viewName) throws SQLException {

        String schema="public";
        if(viewName.contains(".")){
            String[] arr = viewName.split("\\.");
            schema=arr[0];
            viewName=arr[1];
        }
        String sql = "select count(*) from pg_matviews where matviewname = ? and schemaname = ?";
        try {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new String[]{viewName, schema})) {
                    Integer count = null;
                    while (rs.next()) {
                        count = rs.getInt("count");
                    }
                    return Integer.valueOf(1).equals(count);
                }
            }
        } catch (PSQLException ex){
            if (ex.getMessage().contains("relation \"pg_matviews\" does not exist")) {
                return isMaterializedViewGauss(schema + "." + viewName);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Same check as isMaterializedView, against gs_matviews.
     */
    public boolean isMaterializedViewGauss(String viewName) throws SQLException {

        String schema="public";
        if(viewName.contains(".")){
            String[] arr = viewName.split("\\.");
            schema=arr[0];
            viewName=arr[1];
        }
        String sql = "select count(*) from gs_matviews where matviewname = ? and schemaname = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            try(ResultSet rs = PreparedStatementUtils.executeQuery(ps, new String[]{viewName, schema})) {
                Integer count = null;
                while (rs.next()) {
                    count = rs.getInt("count");
                }
                return Integer.valueOf(1).equals(count);
            }
        }
    }

    /**
     * Reads tboutput_elemap rows with f_first = 1 from the given schema, or from public when the
     * schema is empty. Rows are grouped by target layer, qualified with the schema so keys match
     * the "schema.table" form used elsewhere. For example, schema gis with f_targetlayer roads
     * gives key "gis.roads".
     */
    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {

        Map<String, List<UpdateNodeBean>> updateMap = new HashMap<>();

        StringBuffer sql = new StringBuffer();
        String targetLayerUpdate = "f_targetlayer";
        String operationTime = "f_opertime";
        String wkt = "wkt";
        schema = StringUtils.isEmpty(schema) ? "public" : schema;
        sql.append("select ").append(targetLayerUpdate).append(",");
        sql.append(operationTime).append(",");
        sql.append("ST_ASTEXT(shape) as ").append(wkt);
        // Schema and table are double-quoted identifiers, so the names must match their stored
        // case exactly.
        sql.append(" from \"").append(schema).append("\".\"");
        sql.append("tboutput_elemap\" where f_first = 1");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UpdateNodeBean node = new UpdateNodeBean();
                    //获取更新图层，带上命名空间
                    String tableName = schema + "." + rs.getString(targetLayerUpdate);
                    node.setTargetLayer(tableName);
                    node.setOperationTime(rs.getTimestamp(operationTime));
                    node.setWkt(rs.getString(wkt));
                    // Get-or-create: the list is put back on every row, which also registers a
                    // newly created list.
                    List<UpdateNodeBean> targetLayerUpdateList = updateMap.get(tableName);
                    if (targetLayerUpdateList == null) {
                        targetLayerUpdateList = new ArrayList<>();
                    }
                    targetLayerUpdateList.add(node);
                    updateMap.put(tableName, targetLayerUpdateList);
                }
            }
        }
        return updateMap;
    }

    /**
     * Always returns null in this implementation.
     */
    @Override
    public String getSequenceNameForTable(String tableName) throws SQLException {
        return null;
    }

    /**
     * Lists each index name and its CREATE INDEX text from pg_indexes for the given schema and
     * table. An unknown table yields an empty list.
     */
    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {

        String schema="public";
        if(tableName.indexOf(".") != -1){
            String[] arr = tableName.split("\\.");
            schema=arr[0];
            tableName=arr[1];
        }
        List<Index> indexList = new ArrayList<>();
        String sql = "SELECT indexname, indexdef FROM pg_indexes where schemaname = ? and tablename = ? ";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            try(ResultSet rs = PreparedStatementUtils.executeQuery(ps, new String[]{schema, tableName})) {
                while (rs.next()) {
                    Index index = new Index();
                    index.setName(rs.getString("indexname"));
                    index.setDef(rs.getString("indexdef"));
                    indexList.add(index);
                }
            }
        }
        return indexList;
    }
}
