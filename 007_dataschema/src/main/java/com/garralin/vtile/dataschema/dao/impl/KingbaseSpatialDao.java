/*
 * Reads spatial and relational metadata from a database over JDBC: geometry columns with their
 * SRID and type, extents, primary keys, column lists with comments, indexes, views and
 * materialized views, and paged lists of rows or spatial tables. Most methods accept a table name
 * as schema.table and fall back to the schema public when there is no dot. Catalog queries are
 * built with prifix, which the constructor settles from the server version before any query runs.
 * checkSpatial chains isView, getPk and checkIdx to validate a table, and
 * getSpatialTableWithColumns enriches getSpatialTable's page using getViews and getSpatialColumns.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclass of RelationSpatialDao whose queries target geometry_columns, information_schema and the
 * prefixed system catalogs. Most methods use the connection handed to the superclass constructor
 * as conn, but list and getGeometryInfoByRow use the connection passed to them.
 */
public class KingbaseSpatialDao extends RelationSpatialDao {
    /**
     * Returned by getType, so this DAO reports the postgres data source type.
     */
    protected DataSource.DataSourceType type = DataSource.DataSourceType.postgres;
    /**
     * Used only by getExtent, which logs its failure here instead of throwing.
     */
    Logger logger = LoggerFactory.getLogger(KingbaseSpatialDao.class);
    //判断人大金仓版本选择不同的查询sql
    String prifix = "sys_";

    public KingbaseSpatialDao(Connection conn) {
        super(conn);
        try {
            //主版本12
            int version = conn.getMetaData().getDatabaseMajorVersion();
            if (version >= 12) {
                prifix = "pg_";
            }
        } catch (SQLException throwables) {
            // A metadata failure is only printed, so construction still succeeds and the default
            // sys_ prefix stays in effect.
            throwables.printStackTrace();
        }
    }

    @Override
    public DataSource.DataSourceType getType() {
        return type;
    }

    /**
     * Finds the geometry column registered in geometry_columns for the table, optionally narrowed
     * to one column name. When the registered type is blank or GEOMETRY, or the SRID is 0, one
     * sample row is read through getGeometryInfoByRow to learn the concrete type and SRID. Returns
     * null when nothing is registered, and throws BusinessException when more than one column
     * matches, so callers of tables with several geometry columns must name one.
     */
    @Override
    public GeometryInfo getGeometryInfo(String tableName, String geometryField) throws SQLException {
        StringBuffer sql = new StringBuffer();
        String schema = "public";
        // Only the first two pieces are used: "a.b" gives schema a and table b, and "a.b.c" also
        // gives schema a and table b.
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // Parameters bind in order table name, schema, then the optional column name as the third
        // placeholder.
        sql.append("select f_geometry_column,srid,type from geometry_columns where  f_table_name = ? and f_table_schema = ?");
        if (StringUtils.isNotEmpty(geometryField)) {
            sql.append(" and f_geometry_column = ?");
        }
        int geoFieldsNum = 0;
        GeometryInfo info = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql.toString());
            ps.setString(1, tableName);
            ps.setString(2, schema);
            if (StringUtils.isNotEmpty(geometryField)) {
                ps.setString(3, geometryField);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                info = new GeometryInfo();
                String shapeField = rs.getString("f_geometry_column");
                String geometryType = rs.getString("type");
                // getInt returns 0 for a NULL srid, which routes the row into the sampling branch
                // below.
                Integer srid = rs.getInt("srid");
                if (StringUtils.isBlank(geometryType)) {
                    geometryType = "GEOMETRY";
                }
                // A generic GEOMETRY type or SRID 0 means the registration does not say which
                // concrete type or SRID the data uses, so one actual value is inspected.
                if ("GEOMETRY".equals(geometryType) || srid == 0) {
                    info = getGeometryInfoByRow(schema, tableName, conn, shapeField);
                    if (info == null) {
                        // Reached when the table has no row with a non-null value in this geometry
                        // column.
                        throw new BusinessException("表" + tableName + "为空或无空间字段");
                    }
                    geometryType = info.getType().toString();
                    srid = info.getSrid();
                }

                info.setGeometryFieldName(shapeField);
                info.setSrid(srid);
                // valueOf needs the type text to match a GeometryType constant exactly, otherwise
                // it throws IllegalArgumentException.
                info.setType(GeometryType.valueOf(geometryType));
                // Counts matching registrations; a second row overwrites info and makes the check
                // below throw.
                geoFieldsNum++;
            }
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        if (geoFieldsNum > 1) {
            throw new BusinessException("请明确指定空间字段");
        }
        return info;
    }

    /**
     * Reads the first row whose geometry is not null and takes the type from GeometryType() and
     * the SRID from the EWKT text. Returns null when no such row exists. Schema and table are
     * double-quoted in the SQL, while shapeField is inserted as given.
     */
    private GeometryInfo getGeometryInfoByRow(String schema, String tableName, Connection conn, String shapeField) throws SQLException {
        GeometryInfo info = null;
        String typeSql = "SELECT GeometryType(" + shapeField + ") as type, st_asewkt(" + shapeField + ") as ewkt " +
                "from \"" + schema + "\".\"" + tableName + "\" where " + shapeField + " is not null limit  1  offset 0";
        String geometryType = null;
        String ewkt = null;
        Integer srid = null;
        try (PreparedStatement nps = conn.prepareStatement(typeSql);
             ResultSet nrs = nps.executeQuery()) {
            while (nrs.next()) {
                // Reset for each row so a value without an SRID prefix yields 0.
                srid = 0;
                info = new GeometryInfo();
                geometryType = nrs.getString("type");
                ewkt = nrs.getString("ewkt");
                // EWKT with an SRID reads like SRID=3857;POINT(1 2): splitting on ";" gives
                // SRID=3857, splitting that on "=" gives 3857. Without the prefix the first piece
                // has no "=", arr has length 1 and srid stays 0.
                String sridStr = ewkt.split(";")[0];
                String[] arr = sridStr.split("=");
                if (arr.length > 1) {
                    srid = Integer.valueOf(arr[1]);
                }
                info.setType(GeometryType.valueOf(geometryType));
                info.setSrid(srid);
            }
        }
        return info;
    }

    @Override
    public Integer getSrid(String tableName) throws SQLException {
        // No SRID is resolved here; any table name yields null.
        return null;
    }

    /**
     * Returns the extent of the field as WKT. It first asks ST_EstimatedExtent, which works from
     * table statistics, and when that yields null it falls back to an exact st_extent aggregate
     * over the whole table. Errors are logged and produce null instead of an exception; only a
     * failure while closing escapes.
     */
    @Override
    public String getExtent(String tableName, String field) throws SQLException {
        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // Placeholders bind schema, table, then column, the argument order ST_EstimatedExtent
        // expects.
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
            // 关闭之前打开的
            rs.close();
            ps.close();
            // A null estimate, for example when no statistics have been gathered, triggers the
            // full scan.
            if (wkt == null) {
                // 引号内的标识符需转义双引号
                String sqlStr = "select ST_ASTEXT(st_extent(\"" + StringUtils.replace(field, "\"", "\"\"") + "\")) as wkt from \""
                        + StringUtils.replace(schema, "\"", "\"\"") + "\".\"" + StringUtils.replace(tableName, "\"", "\"\"") + "\"";
                // Doubling embedded double quotes keeps each name a single quoted identifier, so a
                // field named a"b is written as "a""b".
                ps = conn.prepareStatement(sqlStr);
                rs = ps.executeQuery();
                while (rs.next()) {
                    wkt = rs.getString("wkt");
                }
            }
        } catch (Exception e) {
            // After this, the caller sees the same null result it would get for a table without
            // geometry values.
            logger.error("获取表" + tableName + "的" + field + "字段的空间统计信息失败", e);
        } finally {
            // When the fallback did not run, rs and ps are the objects already closed above;
            // closing a closed JDBC object again has no effect.
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        return wkt;
    }

    /**
     * Checks information_schema.tables, which lists views as well as tables, and returns true when
     * a row with 1 comes back, false when none does.
     */
    @Override
    public Boolean exists(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        String sql = "select 1 as exist from information_schema.tables  where table_schema = ? and table_name = ?";
        try (PreparedStatement ps = this.conn.prepareStatement(sql);) {
            try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{schema, tableName});) {
                boolean exist = false;
                while (rs.next()) {
                    if (rs.getInt("exist") == 1) {
                        exist = true;
                    }
                }
                return exist;
            }
        }
    }


    /**
     * Returns the first column of the table's primary key constraint (contype 'p'). conkey is a
     * 1-based array, so conkey[1] is the first key column: for a composite key (a, b) only a is
     * returned. Returns null when there is no primary key.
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
        columnSql.append("SELECT\t").append(prifix).append("attribute.attname AS colname, ")
                .append(prifix).append("constraint.connamespace::regnamespace::text as schema ").append("FROM\t").append(prifix).append("constraint\t")
                .append("INNER JOIN ").append(prifix).append("class ON ").append(prifix).append("constraint.conrelid = ")
                .append(prifix).append("class.oid\tINNER JOIN ").append(prifix).append("attribute ON ").append(prifix).append("attribute.attrelid = ")
                .append(prifix).append("class.oid \tAND ").append(prifix).append("attribute.attnum = ").append(prifix).append("constraint.conkey [ 1 ] ")
                .append("WHERE ").append(prifix).append("class.relname = ? AND ").append(prifix).append("constraint.contype = 'p'")
                .append(" AND ").append(prifix).append("class.relnamespace = (SELECT oid FROM ").append(prifix).append("namespace WHERE nspname = ?)");
        // ps is closed in finally; the try-with-resources closes rs before that happens.
        PreparedStatement ps = this.conn.prepareStatement(columnSql.toString());
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema})) {
            if (rs.next()) {
                return rs.getString("colname");
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return null;
    }

    /**
     * Batch form of getPk with one query for many bare table names, keyed by schema.relname. Names
     * are matched without a schema, so a name present in several schemas yields one entry per
     * schema. Null or empty input returns an empty map without querying.
     */
    public Map<String, String> getPkByTables(List<String> tableNames) throws SQLException {
        Map<String, String> result = new HashMap<>();
        if (tableNames == null || tableNames.isEmpty()) {
            return result;
        }
        StringBuffer columnSql = new StringBuffer();
        StringBuffer placeholder = new StringBuffer();
        // One placeholder per name, so three names give ?,?,?; only the count of names matters
        // here.
        for (String tableName : tableNames) {
            placeholder.append(placeholder.length() == 0 ? "?" : ",?");
        }
        columnSql.append(" SELECT ").append(prifix).append("attribute.attname AS colname, ").append(prifix).append("class.relname as relname, ")
                .append(prifix).append("namespace.nspname AS schema");
        columnSql.append(" FROM\t").append(prifix).append("constraint ");
        columnSql.append(" INNER JOIN ").append(prifix).append("class ON ").append(prifix)
                .append("constraint.conrelid = ").append(prifix).append("class.oid\t");
        columnSql.append(" INNER JOIN ").append(prifix).append("attribute ON ")
                .append(prifix).append("attribute.attrelid = ").append(prifix).append("class.oid  AND ")
                .append(prifix).append("attribute.attnum = ").append(prifix).append("constraint.conkey [ 1 ] ");
        columnSql.append(" INNER JOIN ").append(prifix).append("namespace ON ")
                .append(prifix).append("class.relnamespace = ").append(prifix).append("namespace.oid ");
        columnSql.append(" WHERE ").append(prifix).append("class.relname in ( ")
                .append(placeholder).append(" ) AND ").append(prifix).append("constraint.contype = 'p'");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(columnSql.toString());
            for (int i = 0; i < tableNames.size(); i++) {
                ps.setString(i + 1, tableNames.get(i));
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                // The key joins schema and table, for example public.roads, and maps to the
                // primary key column name.
                result.put(rs.getString("schema") + "." + rs.getString("relname"), rs.getString("colname"));
            }
            return result;
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

    /**
     * Lists column names with information_schema data_type strings, such as character varying, in
     * the order the catalog returns them, since the query has no ORDER BY.
     */
    @Override
    public List<TableColumn> getFields(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        String sql = "select column_name,data_type from information_schema.columns where  table_name = ? and table_schema = ?";
        PreparedStatement ps = this.conn.prepareStatement(sql);
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema})) {
            List<TableColumn> fields = new ArrayList<TableColumn>();
            TableColumn field = null;
            while (rs.next()) {
                field = new TableColumn();
                field.setName(rs.getString("column_name"));
                field.setType(rs.getString("data_type"));
                fields.add(field);
            }
            return fields;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * 同getFields,并带出字段注释
     *
     * @param tableName
     * @return
     * @throws SQLException
     */
    @Override
    public List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        // format_type renders the type with its modifiers, for example character varying(50),
        // unlike data_type in getFields. attnum > 0 skips system columns, attisdropped filters out
        // dropped columns, and the correlated subquery yields the column comment or null. The
        // catalog schema is prefixed too, giving pg_catalog.pg_description or
        // sys_catalog.sys_description.
        String sql = "SELECT A.attnum,\n" +
                "(\n" +
                "SELECT\n" +
                "description\n" +
                "FROM\n" +
                prifix + "catalog." + prifix + "description\n" +
                "WHERE\n" +
                "objoid = A.attrelid\n" +
                "AND objsubid = A.attnum\n" +
                ") AS descript,\n" +
                "A.attname AS column_name,\n" +
                prifix + "catalog.format_type(A.atttypid, A.atttypmod) AS data_type\n" +
                "FROM\n" +
                prifix + "catalog." + prifix + "attribute A\n" +
                "WHERE\n" +
                "1 = 1\n" +
                "AND A.attrelid = (\n" +
                "        SELECT\n" +
                "                C.oid\n" +
                "        FROM\n" +
                prifix + "class C LEFT\n" +
                "        JOIN " + prifix + "namespace n ON n.oid = C.relnamespace\n" +
                "        WHERE\n" +
                "                n.nspname = ?\n" +
                "        AND C.relname = ? \n" +
                ")\n" +
                "AND A.attnum > 0\n" +
                "AND NOT A.attisdropped\n" +
                "ORDER BY\n" +
                "A.attnum;";
        PreparedStatement ps = this.conn.prepareStatement(sql);
        // Binding order is schema then table, matching nspname then relname in the subquery and
        // reversed from getFields.
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{schema, tableName});) {
            List<TableColumn> fields = new ArrayList<TableColumn>();
            TableColumn field = null;
            while (rs.next()) {
                field = new TableColumn();
                field.setName(rs.getString("column_name"));
                field.setType(rs.getString("data_type"));
                field.setComment(rs.getString("descript"));
                fields.add(field);
            }
            return fields;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Same lookup as getFields, keeping only the column names.
     */
    @Override
    public List<String> getFieldNames(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        StringBuffer columnSql = new StringBuffer();
        columnSql.append("select column_name from information_schema.columns where  table_name = ? and table_schema = ? ");
        PreparedStatement ps = this.conn.prepareStatement(columnSql.toString());
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema});) {
            List<String> fields = new ArrayList<String>();
            while (rs.next()) {
                fields.add(rs.getString("column_name"));
            }
            return fields;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Convenience form that delegates with no sort field or sort type.
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt,
                                       String geomField, List<TableColumn> Fields) throws SQLException {
        return list(tableName, conn, pageIndex, rows, keyWord, wkt, geomField, Fields, null, null);
    }

    /**
     * Runs two queries against tableName: a count with the same filters, then one page of rows.
     * Filters are an optional keyword LIKE over the searchable columns joined together and an
     * optional bounding-box overlap (&&) with the given WKT. Returns a map with count, columns
     * (the geometry column renamed to geom) and data (one map per row keyed by column name).
     */
    @Override
    protected Map<String, Object> list(String tableName, Connection conn, Integer pageIndex, Integer rows, String keyWord, String wkt, String geomField,
                                       List<TableColumn> Fields, String sortField, String sortType) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, Object> datas = new HashMap<>();
        List<String> allFields = new ArrayList<>();
        List<Map<String, Object>> dataslist = new ArrayList<>();
        List<String> searchFields = new ArrayList<>();
        try {
            // Membership is a substring test on this list, so a data_type of character also
            // matches, and it is wrapped with COALESCE(...,'').
            String searchType = "text,integer,character varying,numeric,smallint";
            for (TableColumn field : Fields) {
                String type = field.getType();
                String name = field.getName();
                allFields.add(name);
                if (searchType.contains(type)) {
                    // COALESCE keeps one NULL column from turning the whole concatenation NULL;
                    // integer, numeric and smallint columns default to 0 instead of ''.
                    String notNullField = "COALESCE(" + name + " ,'')";
                    if ("integer".equals(type) || "numeric".equals(type) || "smallint".equals(type)) {
                        notNullField = "COALESCE(" + name + " ,0)";
                    }
                    searchFields.add(notNullField);
                }
            }
            // A copy is modified so allFields keeps the original column order for reading rows
            // later.
            List<String> fieldsList = allFields.stream().map(dd -> dd).collect(Collectors.toList());
            fieldsList.remove(geomField);
            // The geometry moves to the end as text, so [gid, name, shape] becomes
            // gid,name,ST_AsText(shape) as geom.
            fieldsList.add("ST_AsText(" + geomField + ") as geom");
            String allFieldsStr = StringUtils.join(fieldsList, ",");
            // With searchable columns name and code the expression becomes '' || COALESCE(name
            // ,'')||'-'||COALESCE(code ,0), and keyword ab is bound as %ab%.
            String text = StringUtils.join(searchFields, "||'-'||");
            text = "'' || " + text;
            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            sql.append(allFieldsStr);
            sql.append(" from ");
            sql.append(tableName);
            sql.append(" where 1=1 ");
            List<Object> paras = new ArrayList<>();
            if (keyWord != null && !"".equals(keyWord)) {
                sql.append(" and ");
                sql.append(text);
                sql.append(" like ?");
                paras.add("%" + keyWord + "%");
            }
            if (wkt != null && !"".equals(wkt)) {
                sql.append(" and ");
                sql.append(geomField);
                sql.append(" && st_geomfromtext(?)");
                paras.add(wkt);
            }
            // The count query reuses the text built so far by replacing the select list, so it has
            // the same where clause and parameters but no ORDER BY or paging.
            ps = conn.prepareStatement(sql.toString().replace(allFieldsStr, "count(*) as num"));
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            // Stays -1 if the count query returns no row.
            long count = -1;
            while (rs.next()) {
                count = rs.getInt("num");
            }
            // 关闭之前打开的
            rs.close();
            ps.close();
            // sortField is compared case-insensitively with the real column names and the stored
            // name goes into ORDER BY; sortType is trimmed and upper-cased, must then be ASC or
            // DESC, and defaults to ASC.
            if (StringUtils.isNotBlank(sortField)) {
                String sortColumn = null;
                for (String name : allFields) {
                    if (name != null && name.equalsIgnoreCase(sortField.trim())) {
                        sortColumn = name;
                        break;
                    }
                }
                if (sortColumn == null) {
                    throw new BusinessException("排序字段 " + sortField + " 不存在");
                }
                String type = StringUtils.isNotEmpty(sortType) ? sortType.trim().toUpperCase() : "ASC";
                if (!"ASC".equals(type) && !"DESC".equals(type)) {
                    throw new BusinessException("排序方式 " + sortType + " 无效");
                }
                sql.append(" ORDER BY ").append(sortColumn).append(
                        " ").append(type);
            }
            // 页从0开始
            paras.add(rows);
            // With pageIndex 2 and rows 20 the query gets limit 20 offset 40.
            paras.add(pageIndex * rows);
            sql.append(" limit ?");
            sql.append(" offset ?");
            ps = conn.prepareStatement(sql.toString());
            rs = PreparedStatementUtils.executeQuery(ps, paras);
            // The size is taken before geomField is swapped for geom; the swap removes one name
            // and adds one, and each row is read by column label.
            int fieldsNum = allFields.size();
            allFields.remove(geomField);
            allFields.add("geom");
            Map<String, Object> row = null;
            String field = null;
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
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        return datas;
    }


    /**
     * Pages through tables registered in geometry_columns whose SRID is one of the
     * ProjSRIDType.ProjSRID keys and whose upper-cased name contains the upper-cased keyword. Rows
     * are grouped per schema and table, so a table with several geometry columns becomes one
     * entry. Each entry also gets its indexes, through one getIndexes call per table, and its
     * table comment. A second query counts every matching group for the total.
     */
    @Override
    public PageResult<SpatialDataSet> getSpatialTable(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        keyWord = StringUtils.isEmpty(keyWord) ? "" : keyWord;
        List<SpatialDataSet> results = new ArrayList<SpatialDataSet>();
        // The keys are joined into the IN list, so keys 4326 and 3857 produce srid in (4326,3857).
        String srid = StringUtils.join(ProjSRIDType.ProjSRID.keySet(), ",");
        String baseSql = " SELECT f_table_name, f_table_schema, array_to_string(array_agg(srid), ',') as srids, array_to_string(array_agg(f_geometry_column), ',') as geoms ,(SELECT CAST ( obj_description ( C.oid, '" + prifix + "class' ) AS VARCHAR ) AS COMMENT " +
                "FROM " + prifix + "class C LEFT JOIN " + prifix + "namespace n ON n.oid = C.relnamespace WHERE n.nspname = f_table_schema AND relname = f_table_name  ) AS comm FROM geometry_columns  WHERE srid in (" + srid + ")  and UPPER(f_table_name) like ?  group by f_table_name, f_table_schema ";
        // Pages start at 0: pageIndex 1 with 10 rows binds limit 10 offset 10.
        String pageSql = baseSql + " order by f_table_name limit ? offset ? ";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = this.conn.prepareStatement(pageSql);
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{"%" + StringUtils.upperCase(keyWord) + "%",
                    rows, rows * pageIndex});
            String[] srids = null;
            String[] geoms = null;
            while (rs.next()) {
                SpatialDataSet elment = new SpatialDataSet();
                elment.setName(rs.getString("f_table_schema") + "." + rs.getString("f_table_name"));
                elment.setIndexes(getIndexes(elment.getName()));
                // Both aggregates come from the same group, and index i of srids is paired with
                // index i of geoms below.
                srids = rs.getString("srids").split(",");
                geoms = rs.getString("geoms").split(",");
                List<GeometryColumn> list = new ArrayList<>();
                for (int i = 0; i < srids.length; i++) {
                    list.add(new GeometryColumn(geoms[i], Integer.parseInt(srids[i]), null));
                }
                // The dataset-level SRID is set only when the table has exactly one geometry
                // column.
                if (srids.length == 1) {
                    elment.setSrid(Integer.parseInt(srids[0]));
                }
                elment.setGeomeryColumnList(list);
                elment.setComment(rs.getString("comm"));
                results.add(elment);
            }
            rs.close();
            ps.close();
            // The grouped query is wrapped as a subquery, so the count is the number of tables,
            // and only the LIKE parameter is bound.
            String countSql = "select count(*) from ( " + baseSql + " ) o";
            ps = this.conn.prepareStatement(countSql);
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{"%" + StringUtils.upperCase(keyWord) + "%"});
            Long count = 0L;
            while (rs.next()) {
                count = rs.getLong("count");
            }
            return new PageResult<SpatialDataSet>(count, results);
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

    /**
     * Enriches the page from getSpatialTable in place: each entry gets its columns, with type
     * names and primary-key flags from getSpatialColumns, and an isView flag from getViews. The
     * same PageResult object is returned.
     */
    @Override
    public PageResult<SpatialDataSet> getSpatialTableWithColumns(Integer pageIndex, Integer rows, String keyWord) throws SQLException {
        PageResult<SpatialDataSet> tablePages = this.getSpatialTable(pageIndex, rows, keyWord);
        List<SpatialDataSet> tables = tablePages.getData();
        List<String> tableNames = new ArrayList<>();
        for (SpatialDataSet item : tables) {
            tableNames.add(item.getName());
        }
        Set<String> views = this.getViews(tableNames);
        Map<String, List<TableColumn>> tablesColumns = getSpatialColumns(tableNames);
        List<TableColumn> columns = new ArrayList<>();
        // getSpatialColumns returns null for an empty name list, and this return happens before
        // that map is read.
        if (tables == null || tables.isEmpty()) {
            return tablePages;
        }
        for (int i = 0; i < tables.size(); i++) {
            SpatialDataSet elment = tables.get(i);
            // 获取字段、及是否为主键
            columns = tablesColumns.get(elment.getName());
            // A table with no columns found gets an empty list.
            elment.setColumnList(columns == null ? new ArrayList<>() : columns);
            elment.setIsView(views.contains(elment.getName()));
        }
        return tablePages;
    }

    /**
     * Validates a table or view before use. Views are checked by checkViewVid. Tables must have a
     * primary key, an index whose first column is that key, and an index whose first column is the
     * geometry field. Each failure throws; success returns true.
     */
    @Override
    public boolean checkSpatial(String tableName, String geometryField) throws SQLException {
        boolean isView = this.isView(tableName);
        if (isView) {
            checkViewVid(tableName);
        } else {
            // 检查空间字段&是否有主键，无则报错
            String pk = getPk(tableName);
            if (StringUtils.isEmpty(pk)) {
                throw new BusinessException("表 " + tableName + " 缺少主键");
            }
            // 检查主键索引 & 空间索引
            String schema = "public";
            // getPk has already split the name internally; this split supplies schema and table
            // separately to the index checks.
            if (tableName.indexOf(".") != -1) {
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
     * Throws RuntimeException when no index on the table starts with the key column.
     */
    public void checkPkIdx(String schema, String tableName, String pkName) throws SQLException {
        if (!this.checkIdx(schema, tableName, pkName)) {
            throw new RuntimeException("表" + schema + "." + tableName + " 字段 "
                    + pkName + " 缺少主键索引, 请在数据库中创建主键索引以提升查询效率");
        }
    }

    public void checkSpatialIndex(String schema, String tableName, String geometryField) throws SQLException {
        if (!this.checkIdx(schema, tableName, geometryField)) {
            throw new RuntimeException("表" + schema + "." + tableName + " 空间字段 "
                    + geometryField + " 不存在或缺少空间索引");
        }
    }

    /**
     * Resolves the table's oid, then counts indexes on it whose indkey[0], the first indexed
     * column, is the named column. An unknown table throws RuntimeException. An unknown column
     * makes the subquery yield NULL, so nothing matches and false is returned.
     */
    public boolean checkIdx(String schema, String tableName, String field) throws SQLException {
        String classSql = "SELECT c.oid FROM " + prifix + "class c left join " + prifix + "namespace n " +
                "on n.oid = c.relnamespace  WHERE c.relname = ? and n.nspname = ?";
        Long oid = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = this.conn.prepareStatement(classSql);
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{tableName, schema});
            while (rs.next()) {
                oid = rs.getLong("oid");
            }
            rs.close();
            ps.close();
            if (oid == null) {
                throw new RuntimeException("表" + schema + "." + tableName + "不存在");
            }
            String sql = "SELECT count(*) as count FROM " + prifix + "index WHERE " + prifix + "index.indrelid = ? AND " + prifix + "index.indkey [ 0 ] = (" +
                    " SELECT" +
                    " attnum" +
                    " FROM" +
                    " " + prifix + "attribute" +
                    " WHERE" +
                    " attrelid = ? " +
                    " AND attname = ?" +
                    " )";
            ps = this.conn.prepareStatement(sql);
            // The oid is bound twice, once for indrelid and once for the attribute lookup,
            // followed by the column name.
            rs = PreparedStatementUtils.executeQuery(ps, new Object[]{oid, oid, field});
            Integer count = null;
            while (rs.next()) {
                count = rs.getInt("count");
            }
            return count != null && count > 0;
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

    /**
     * Loads every column with attnum > 0 that is not dropped for the given schema.table names,
     * with its type name, and flags the column equal to the key from getPkByTables. Each name must
     * contain a dot, as the names built in getSpatialTable do. Only bare table names enter the IN
     * list, so equally named tables in other schemas come back under their own schema.table keys.
     * Null or empty input returns null.
     */
    private Map<String, List<TableColumn>> getSpatialColumns(List<String> tableNames) throws SQLException {
        Map<String, List<TableColumn>> results = new HashMap<>();
        if (tableNames == null || tableNames.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        List<String> schemas = new ArrayList<>();
        tableNames.forEach(tableFullName -> {
            String[] arr = tableFullName.split("\\.");
            schemas.add(arr[0]);
            names.add(arr[1]);
        });
        Map<String, String> pkTables = getPkByTables(names);
        StringBuilder placeholder = new StringBuilder();
        for (String tableName : names) {
            placeholder.append(placeholder.length() == 0 ? "?" : ",?");
        }
        String sqlColumn = "SELECT " +
                "C.relname AS tablename," +
                " T.typname AS typename, N.nspname AS schema, " +
                "A.attname FROM " + prifix +
                "class AS C, " + prifix + "namespace AS N, " + prifix + "attribute AS A, " + prifix + "type AS T " +
                "WHERE A.attrelid = C.oid AND " +
                "A.attnum > 0  AND C.relnamespace = N.oid  AND A.attisdropped <> 't' " +
                "AND C.relname IN (" + placeholder + ") AND T.oid = A.atttypid ";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = this.conn.prepareStatement(sqlColumn);
            for (int i = 0; i < names.size(); i++) {
                ps.setString(i + 1, names.get(i));
            }
            rs = ps.executeQuery();
            String tableName = null;
            String field = null;
            String fieldType = null;
            String schema = null;
            TableColumn data = null;
            List<TableColumn> columns = null;
            while (rs.next()) {
                tableName = rs.getString("tablename");
                schema = rs.getString("schema");
                fieldType = rs.getString("typename");
                field = rs.getString("attname");
                // Columns are grouped per schema.table key, creating the list the first time a
                // table appears.
                if ((columns = results.get(schema + "." + tableName)) == null) {
                    columns = new ArrayList<TableColumn>();
                    results.put(schema + "." + tableName, columns);
                }
                data = new TableColumn();
                data.setName(field);
                data.setType(fieldType);
                // Calling equals on the column name handles tables without a key, where get
                // returns null and no column is flagged.
                data.setIsPrimary(field.equals(pkTables.get(schema + "." + tableName)));
                columns.add(data);
            }
            return results;
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

    /**
     * 查询给定表名(schema.table)中的视图，以及所有物化视图
     *
     * @param tableNames
     * @return
     */
    public Set<String> getViews(List<String> tableNames) throws SQLException {
        Set<String> result = new HashSet<>();
        if (tableNames == null || tableNames.isEmpty()) {
            return result;
        }
        StringBuffer placeholder = new StringBuffer();
        for (String tableName : tableNames) {
            placeholder.append(placeholder.length() == 0 ? "?" : ",?");
        }
        // The first branch keeps views whose full schema.viewname is one of the bound names. The
        // union all branch adds every materialized view regardless of the input, so the set can
        // hold names that were not asked for.
        String sql = "select schemaname||'.'||viewname as fullviewname from " + prifix + "views where schemaname||'.'||viewname in ( " + placeholder
                + " )  union all select schemaname||'.'||matviewname as fullviewname from " + prifix + "matviews ";
        PreparedStatement ps = this.conn.prepareStatement(sql);
        // toArray binds the names in list order to the placeholders built above.
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, tableNames.toArray());) {
            List<String> fields = new ArrayList<String>();
            while (rs.next()) {
                result.add(rs.getString("fullviewname"));
            }
            return result;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * 表、视图类型判断
     *
     * @param viewName
     * @return
     * @throws SQLException
     */
    @Override
    public boolean isView(String viewName) throws SQLException {
        String schema = "public";
        if (viewName.contains(".")) {
            String[] arr = viewName.split("\\.");
            schema = arr[0];
            viewName = arr[1];
        }
        String sql = "select count(*) from " + prifix + "views where viewname = ? and schemaname = ? ";
        PreparedStatement ps = this.conn.prepareStatement(sql);
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{viewName, schema})) {
            Integer count = null;
            while (rs.next()) {
                count = rs.getInt("count");
            }
            // A count of exactly 1 means a view. Otherwise the name is rejoined, for example
            // public.v, and checked against the materialized views.
            if (Integer.valueOf(1).equals(count)) {
                return true;
            }
            if (isMaterializedView(schema + "." + viewName)) {
                return true;
            }
            return false;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Same test as isView, applied to the materialized view catalog; true only when exactly one
     * row matches.
     */
    public boolean isMaterializedView(String viewName) throws SQLException {
        String schema = "public";
        if (viewName.contains(".")) {
            String[] arr = viewName.split("\\.");
            schema = arr[0];
            viewName = arr[1];
        }
        String sql = "select count(*) from " + prifix + "matviews where matviewname = ? and schemaname = ? ";
        PreparedStatement ps = this.conn.prepareStatement(sql);
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{viewName, schema})) {
            Integer count = null;
            while (rs.next()) {
                count = rs.getInt("count");
            }
            if (Integer.valueOf(1).equals(count)) {
                return true;

            }
            return false;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Reads tboutput_elemap rows with f_first = 1 from the given schema, or public when it is
     * empty, and groups them by target layer under the key schema.f_targetlayer. Each node carries
     * its operation time and the shape as WKT. The schema is quoted with embedded double quotes
     * doubled.
     */
    @Override
    public Map<String, List<UpdateNodeBean>> getUpdateNode(String schema) throws SQLException {
        Map<String, List<UpdateNodeBean>> updateMap = new HashMap<String, List<UpdateNodeBean>>();
        StringBuffer sql = new StringBuffer();
        schema = StringUtils.isEmpty(schema) ? "public" : schema;
        sql.append("select f_targetlayer,f_opertime,ST_ASTEXT(shape) as wkt from \"" + schema.replace("\"", "\"\"") + "\".\"tboutput_elemap\" where f_first = 1");
        PreparedStatement ps = this.conn.prepareStatement(sql.toString());
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UpdateNodeBean node = new UpdateNodeBean();
                String tableName = schema + "." + rs.getString("f_targetlayer");
                node.setTargetLayer(tableName);
                node.setOperationTime(rs.getTimestamp("f_opertime"));
                node.setWkt(rs.getString("wkt"));
                // Get or create the layer's list; put is repeated for each row but always stores
                // the same list.
                List<UpdateNodeBean> targetLayerUpdateList = updateMap.get(tableName);
                if (targetLayerUpdateList == null) {
                    targetLayerUpdateList = new ArrayList<>();
                }
                targetLayerUpdateList.add(node);
                updateMap.put(tableName, targetLayerUpdateList);
            }
            return updateMap;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    @Override
    public String getSequenceNameForTable(String tableName) throws SQLException {
        return null;
    }

    /**
     * Returns the name and CREATE INDEX definition of each index in the indexes view for the
     * schema and table, or an empty list when the table has none.
     */
    @Override
    public List<Index> getIndexes(String tableName) throws SQLException {
        String schema = "public";
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            schema = arr[0];
            tableName = arr[1];
        }
        String sql = "SELECT indexname, indexdef FROM " + prifix + "indexes where schemaname = ? and tablename = ? ";
        PreparedStatement ps = this.conn.prepareStatement(sql);
        try (ResultSet rs = PreparedStatementUtils.executeQuery(ps, new Object[]{schema, tableName})) {
            List<Index> indexList = new ArrayList<Index>();
            Index index = null;
            while (rs.next()) {
                index = new Index();
                index.setName(rs.getString("indexname"));
                index.setDef(rs.getString("indexdef"));
                indexList.add(index);
            }
            return indexList;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

}
