/*
 * Reads a relational table's structure through JDBC DatabaseMetaData and runs index and
 * primary-key DDL against it. init reads the case flag from config and tests the data source. It
 * then opens a connection, lets the subclass resolve name and schema, picks the SQL dialect and
 * generic DAO, and reads the catalog. Finally it fills type, columns, indexes and key in a fixed
 * order, adds spatial details, and closes the connection. The DDL methods run asynchronously on
 * the common pool, quote identifiers when the dialect asks, execute through genericDao and then
 * update the in-memory index map. Subclasses supply name handling, column reading, column
 * creation, remarks and spatial indexes.
 */
package com.garralin.vtile.resources.datatable.db.operate;

import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datatable.AbstractTable;
import com.garralin.vtile.resources.datatable.db.DBTable;
import com.garralin.vtile.resources.datatable.operate.AbstractTableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.datatable.operate.IIndex;
import com.garralin.vtile.resources.datatable.operate.Index;
import com.garralin.vtile.resources.dialect.IDialect;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.resources.sql.jdbc.IJDBCGenericDao;
import com.garralin.vtile.resources.sql.jdbc.IJDBCTransformer;
import com.garralin.vtile.resources.sql.jdbc.JDBCGenericDaoImpl;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.type.Type;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDBTableOperator extends AbstractTableOperator
    implements IDBTableOperator {

  /**
   * Column labels of the JDBC getColumns result set, read by buildColumns and getBuildColumns;
   * REMARKS is also read from the getTables row.
   */
  public static final String COLUMN_NAME = "COLUMN_NAME";
  public static final String DATA_TYPE = "DATA_TYPE";
  public static final String TYPE_NAME = "TYPE_NAME";
  public static final String COLUMN_SIZE = "COLUMN_SIZE";
  public static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
  public static final String NULLABLE = "NULLABLE";
  public static final String COLUMN_DEF = "COLUMN_DEF";
  public static final String KEY_SEQ = "KEY_SEQ";
  public static final String REMARKS = "REMARKS";
  /**
   * Compared case-insensitively; for a view, getPrimaryInfo treats a column with this name as the
   * key, because the metadata primary-key lookup is skipped for views.
   */
  public static final String VIEW_PK_COLUMN_NAME = "vid";
  protected Logger logger = LoggerFactory.getLogger(AbstractDBTableOperator.class);
  //driver 是否区分大小写

  protected Boolean isCaseSensitive;
  //数据库信息
  protected Connection dbconn;
  /**
   * TABLE_CAT of the first catalog the driver lists, or null when none. It is the catalog filter
   * for getTables, getIndexInfo and getPrimaryKeys, and the first part of mark.
   */
  protected String cataLog;

  //本数据表是否有sequence
  protected Boolean hasSequence;

  /**
   * Created in init; executes the DDL built by the index and key methods and the sample query in
   * getGeoBufferInfoByData.
   */
  protected IJDBCGenericDao genericDao;

  /**
   * REMARKS of the table's getTables row, set by getTableInfo.
   */
  protected String tableRemarks;

  /**
   * Chosen in init from the data source type; markForTableNameAndColumnName decides whether
   * identifiers are wrapped in double quotes.
   */
  protected ISQLDialect dialect;

  protected Connection getConnection() {
    return this.dbconn;
  }


  /**
   * The order matters: name and schema are resolved before any metadata filter uses them, and the
   * catalog is read before buildTableInfo passes it as a filter. The connection is closed in
   * finally even when metadata reading throws. Example: config {isCaseSensitive: false} gives
   * false, while a null config or one without the key gives true.
   */
  @Override
  public void init(String tableName, IDataSource dataSource, Map<String, ?> config)
      throws Exception {

    this.tableName = tableName;
    if (config != null) {
      this.isCaseSensitive =
          config.get("isCaseSensitive") == null ? true
              : (Boolean) config.get("isCaseSensitive");
    } else {
      this.isCaseSensitive = true;
    }

    this.dataSource = dataSource;
    DbDataSource dbDataSource = (DbDataSource) this.dataSource;
    // Fails before a connection is taken if the data source cannot be reached.
    tryConnection(dbDataSource);
    this.dbconn = dbDataSource.connection().getConnection();
    try {
      processTableNameAndSchema(tableName, schema, isCaseSensitive);
      this.dialect = (ISQLDialect) IDialect.getByType(dbDataSource.getDataSourceType());
      this.genericDao = new JDBCGenericDaoImpl(dbDataSource);
      this.dbconn = getConnection();
      this.cataLog = getCataLog();
      DatabaseMetaData dbmd = dbconn.getMetaData();
      this.buildTableInfo(dbmd, this.tableName, schema);
      // Placed after buildTableInfo, which has just filled the column map.
      if (this.hasSpatialColumn()) {
        this.buildSpatialColumnInfo();
      }

    } finally {
      dbconn.close();
    }
  }

  /**
   * Any failure of testConnection is rethrown as a plain Exception. Its message joins the data
   * source text and the cause message, and the original exception is not attached as the cause.
   */
  protected void tryConnection(DbDataSource dbDataSource) throws Exception {
    try {
      dbDataSource.testConnection();
    } catch (Exception e) {
      throw new Exception(
          dbDataSource.toString() + " 测试连接超时,请检查数据库信息是否正确:" + e.getMessage());
    }
  }

  /**
   * Needs dbconn open, so it is only usable from init; it reads at most one catalog row and closes
   * the result set before returning.
   */
  protected String getCataLog() throws SQLException {
    ResultSet resultSet = dbconn.getMetaData().getCatalogs();
    if (resultSet.wasNull()) {
      throw new RuntimeException(this.tableName + "获取信息出现问题,获得不到CataLog信息");
    }
    String catalog = resultSet.next() ? resultSet.getString("TABLE_CAT") : null;
    resultSet.close();

    return catalog;
  }


  /**
   * Receives the raw name, the current schema and the case flag; init calls it before any metadata
   * lookup that filters on tableName and schema.
   */
  protected abstract void processTableNameAndSchema(String tableName, String schema,
      Boolean isCaseSensitive);

  /**
   * Reads the column comment from the current row of the getColumns result set.
   */
  protected abstract String getRemarks(ResultSet resultSet) throws SQLException;

  /**
   * Must return a result set carrying the standard getColumns labels above; buildColumns and
   * getBuildColumns close it.
   */
  protected abstract ResultSet getColumns(DatabaseMetaData dbmd, String tableName, String schema)
      throws SQLException;

  /**
   * The returned column's getColumnName becomes the map key, not the raw name passed in.
   */
  protected abstract IColumn createColumn(String columnName, Integer columnSize, Integer digits,
      String typeName, Boolean nullable, String defaultValue, String remarks);

  protected abstract CompletableFuture<Object> createSpatialIndex(String colname);

  /**
   * Example: catalog db1, schema public and table roads give db1_public.roads@ followed by the
   * data source mark; a null catalog prints as null.
   */
  @Override
  public String mark() {
    return this.cataLog + '_' + this.schema + '.' + tableName + "@" + this.dataSource.mark();
  }

  @Override
  public String toString() {
    return this.cataLog + '_' + this.schema + '.' + this.tableName + "@" + this.dataSource
        .toString();
  }

  /**
   * A view is rejected synchronously before any async work. The quoted name goes into the SQL, but
   * the unquoted name is removed from the index map. If doExecuteSql throws, the future completes
   * exceptionally and the map is left unchanged.
   */
  @Override
  public CompletableFuture<Object> dropIndex(String indexName) {
    if (this.isView) {
      throw new RuntimeException(this.mark() + "为视图,不支持此操作");
    }
    CompletableFuture<Object> promise = CompletableFuture.supplyAsync(() -> {
      logger.info(this.mark() + ";删除索引" + indexName);
      String indexName1 = indexName;
      if (dialect.markForTableNameAndColumnName()) {
        indexName1 = "\"" + indexName1  + "\"";
      }
      String sql = dropIndexSql(indexName1);
      genericDao.doExecuteSql(sql, null, null);
      this.dropIndexInIndexMap(indexName);
      return null;
    });

    return promise;
  }

  @Override
  public CompletableFuture<Object> dropPK() {
    if (this.isView) {
      throw new RuntimeException(this.mark() + "为视图,不支持此操作");
    }
    if (this.getPk() == null) {
      CompletableFuture<Object> promise = CompletableFuture.supplyAsync(() -> {
        logger.info(this.mark() + ";没有主键索引");
        return null;
      });
      return promise;
    }
    CompletableFuture<Object> promise = CompletableFuture.supplyAsync(() -> {
      logger.info(this.mark() + ";删除索引" + this.getPk().getName());
      String tableName = this.tableName;
      String pkName = this.getPk().getName();
      if (dialect.markForTableNameAndColumnName()) {
        tableName = "\"" + tableName + "\"";
        pkName = "\"" + pkName + "\"";
      }
      String sql = dropPKSql(tableName, pkName);
      genericDao.doExecuteSql(sql, null, null);
      this.dropIndexInIndexMap(this.getPk().getName());
      return null;
    });
    return promise;
  }

  /**
   * Overridable default DDL for dropIndex.
   */
  protected String dropIndexSql(String indexName) {
    return "drop index " + indexName;
  }

  /**
   * Overridable default DDL for dropPK; the table and key names arrive already quoted when the
   * dialect asks for it.
   */
  protected String dropPKSql(String tableName, String pkName) {
    return "ALTER TABLE " + tableName + " DROP CONSTRAINT " + pkName;
  }

  /**
   * The view check and the existing-key check throw immediately, not through the future. The
   * in-memory Index calls createPKName again rather than reusing pkName, which may have been
   * quoted, and is stored under the unquoted column name.
   */
  @Override
  public CompletableFuture<Object> createPK(String colname) {
    if (this.isView) {
      throw new RuntimeException(this.mark() + "为视图,不支持此操作");
    }
    if (this.getPk() != null) {
      throw new RuntimeException(this.mark() + "已有主键字段:" + this.getPk().getColname());
    }
    CompletableFuture<Object> promise = CompletableFuture.supplyAsync(() -> {
      logger.info(this.mark() + "_" + colname + "创建主键");
      String pkName = this.createPKName();
      String colname1 = colname;
      String tableName = this.tableName;
      if (dialect.markForTableNameAndColumnName()) {
        tableName = "\"" + tableName + "\"";
        pkName = "\"" + pkName + "\"";
        colname1 = "\"" + colname1 + "\"";
      }
      // Example with quoting: table roads, key name pk_roads and column id give ALTER TABLE
      // "roads" ADD CONSTRAINT "pk_roads" PRIMARY KEY("id").
      String sql =
          "ALTER TABLE " + tableName + " ADD CONSTRAINT " + pkName
              + " PRIMARY KEY(" + colname1 + ")";
      genericDao.doExecuteSql(sql, null, null);

      Index index = new Index();
      index.setName(this.createPKName());
      index.setUnique(true);
      index.addColname(colname);
      index.setIsPK(true);
      this.addToIndexMap(colname, index);
      return null;
    });

    return promise;

  }

  @Override
  public CompletableFuture<Object> _createIndex(Boolean unique, String... colnames) {
    CompletableFuture<Object> promise = CompletableFuture.supplyAsync(() -> {
      logger.info(this.mark() + "_" + String.join(",", colnames) + "创建索引");
      String indexName = this.createIndexName(colnames);

      String tableName = this.tableName;
      if (dialect.markForTableNameAndColumnName()) {
        tableName = "\"" + tableName + "\"";
        indexName = "\"" + indexName + "\"";
        for (int i = 0; i < colnames.length; i++) {
          colnames[i] = "\"" + colnames[i] + "\"";
        }
      }
      // Example without quoting: unique true, index idx_a, table t and columns a and b give CREATE
      // UNIQUE INDEX idx_a ON t (a,b); and with unique false the text reads CREATE  INDEX with two
      // spaces.
      String sql = "CREATE "
          + (unique ? "UNIQUE" : "")
          + " INDEX "
          + indexName
          + " ON "
          + tableName
          + " ("
          + String.join(",", colnames)
          + ");";
      logger.info("execute sql" + sql);
      genericDao.doExecuteSql(sql, null, null);

      Index index = new Index();
      index.setName(indexName);
      index.setUnique(unique);
      // The same Index object is registered under every one of its columns, so a two-column index
      // appears under both keys.
      for (String colname : colnames) {
        index.addColname(colname);
        this.addToIndexMap(colname, index);
      }

      return null;
    });
    return promise;
  }

  /**
   * Replaces the whole index map; buildPrimaryInfo adds the key afterwards.
   */
  protected void buildIndexInfo(DatabaseMetaData dbmd) throws SQLException {
    this.indexMap = this.getIndexInfo(dbmd);
  }

  /**
   * Passing unique=false asks JDBC for all indexes, with one row per index column. Rows are merged
   * by INDEX_NAME: the first row creates the Index, later rows add their column, and each row
   * overwrites order and uniqueness. Views yield an empty map. An index is marked spatial when one
   * of its columns is a spatial column in columnMap, so the columns must be built first.
   */
  protected LinkedHashMap<String, IIndex> getIndexInfo(DatabaseMetaData dbmd) throws SQLException {
    LinkedHashMap<String, IIndex> map = new LinkedHashMap<>();
    if (!this.isView) {
      ResultSet indexes = dbmd.getIndexInfo(cataLog, schema, tableName,
          false, false);
      while (indexes.next()) {
        String indname = indexes.getString("INDEX_NAME");
        String asc = indexes.getString("ASC_OR_DESC");
        boolean nonunique = indexes.getBoolean("NON_UNIQUE");
        String colname = indexes.getString("COLUMN_NAME");
        // instanceof is false for a missing entry, so an unseen index name starts a new Index.
        Index index = map.get(indname) instanceof Index ? (Index) map.get(indname) : new Index();
        index.setAsc(asc);
        index.setName(indname);
        index.setUnique(!nonunique);
        index.addColname(colname);
        IColumn column = this.columnMap.get(colname);
        if (column != null && column.isSpatial()) {
          //空间字段
          index.setSpatial(true);
        }
        map.put(indname, index);
      }
      indexes.close();
    }

    return map;
  }

  @Override
  public IIndex getPrimaryInfo(DatabaseMetaData dbmd) throws SQLException {
    IIndex pk = null;
    if (this.isView) {
      //视图;
      Iterator<Entry<String, IColumn>> its = this.columnMap.entrySet().iterator();

      while (its.hasNext()) {
        Entry<String, IColumn> set = its.next();
        IColumn column = set.getValue();
        String columnName = column.getColumnName();
        if (VIEW_PK_COLUMN_NAME.equalsIgnoreCase(columnName)) {
          pk = new Index();
          pk.setName(this.createPKName());
          pk.setUnique(true);
          pk.setIsPK(true);
          pk.setColname(columnName);
        }
      }
    } else {
      //普通表
      ResultSet pkeys = dbmd.getPrimaryKeys(cataLog, schema,
          this.tableName.replace("\"", ""));
      String pkName = null;
      if (pkeys.next()) {
        String pkeystr = pkeys.getString("COLUMN_NAME");
        IColumn colunm = this.columnMap.get(pkeystr);
        pkName = pkeys.getString("PK_NAME");
        if (colunm != null) {
          pk = new Index();
          pk.setName(pkName);
          pk.setUnique(true);
          pk.setIsPK(true);
          pk.setColname(colunm.getColumnName());
        }
      }
      if (pkeys.next()) {
        pkeys.close();
        throw new RuntimeException(
            "表/视图" + this.mark() + "为联合主键,系统不支持联合主键");
      }

      pkeys.close();
    }
    return pk;
  }


  /**
   * The key is added to the index map under its constraint name, and its column in columnMap is
   * marked as the key. getPrimaryInfo only returns keys whose column is in columnMap, so the get
   * below finds it.
   */
  protected void buildPrimaryInfo(DatabaseMetaData dbmd) throws SQLException {
    IIndex pk = this.getPrimaryInfo(dbmd);
    if (pk != null) {
      this.addToIndexMap(pk.getName(), pk);
      if (pk.isComposite()) {
        throw new RuntimeException("不支持混合主键");
      } else {
        this.columnMap.get(pk.getColname()).setPK();
      }
    }
  }


  /**
   * getTableInfo must come first because it sets isView, which decides how indexes and the key are
   * read. Columns come next because index and key building look them up in columnMap.
   */
  protected void buildTableInfo(DatabaseMetaData dbmd, String tableName, String schema)
      throws Exception {
    this.getTableInfo(dbmd, tableName);
    this.buildColumns(dbmd, tableName, schema);
    this.buildIndexInfo(dbmd);
    this.buildPrimaryInfo(dbmd);
  }

  /**
   * Filters with the resolved fields, not the tableName argument, over tables, views and
   * materialized views. Any type other than TABLE sets isView, and no matching row throws the
   * not-found error.
   */
  protected void getTableInfo(DatabaseMetaData dbmd, String tableName) throws SQLException {

    ResultSet resultSet = dbmd
        .getTables(this.cataLog, this.schema, this.tableName,
            new String[]{"TABLE", "VIEW", "MATERIALIZED VIEW"});
    if (resultSet.wasNull()) {
      throw new RuntimeException("表/视图" + this.mark() + "不存在");
    }
    if (resultSet.next()) {
      String type = resultSet.getString("TABLE_TYPE");
      this.tableRemarks = resultSet.getString(REMARKS);
      resultSet.close();
      if (!"TABLE".equalsIgnoreCase(type)) {
        this.isView = true;
      }
    } else {
      resultSet.close();
      throw new RuntimeException("表/视图" + this.mark() + "不存在");
    }
  }


  /**
   * Example: NUMERIC(10,2) gives size 10 and 2 digits, while VARCHAR(50) keeps 0 digits because
   * DECIMAL_DIGITS is read only for DECIMAL and NUMERIC. Only columnNullable counts as nullable,
   * so an unknown nullability is stored as not null.
   */
  protected void buildColumns(DatabaseMetaData dbmd, String tableName, String schema)
      throws SQLException {

    ResultSet columns = this.getColumns(dbmd, tableName, schema);

    Set<String> colnameSet = new HashSet<>();
    while (columns.next()) {
      String columName = columns.getString(COLUMN_NAME);
      colnameSet.add(columName);
      Short columType = columns.getShort(DATA_TYPE);
      Integer columSize = columns.getInt(COLUMN_SIZE);
      Integer digits = 0;
      String columTypeName = columns.getString(TYPE_NAME);
      Boolean nullable = false;
      String defaultValue = null;

      if (columType.shortValue() == java.sql.Types.DECIMAL
          || columType.shortValue() == java.sql.Types.NUMERIC) {
        digits = columns.getInt(DECIMAL_DIGITS);
      }

      if (columns.getInt(NULLABLE) == DatabaseMetaData.columnNullable) {
        nullable = true;
      } else {
        nullable = false;
      }

      defaultValue = columns.getString(COLUMN_DEF);
      String colRemarks = getRemarks(columns);

      IColumn column = createColumn(columName, columSize,
          digits, columTypeName, nullable, defaultValue, colRemarks);

      this.columnMap.put(column.getColumnName(), column);
    }

    columns.close();

  }

  // 读取首行的空间字段值,返回其几何缓冲信息;无数据或值为空时返回null
  protected GeoBuffer getGeoBufferInfoByData(String colunmName) throws SQLException {
    // Quoting works on local copies, so the schema, tableName and column fields stay unquoted.
    String schema = this.schema;
    String tableName = this.tableName;
    String colunmName1 = colunmName;
    if (dialect.markForTableNameAndColumnName()) {
      colunmName1 = "\"" + colunmName1 + "\"";
      schema = "\"" + schema + "\"";
      tableName = "\"" + tableName + "\"";
    }
    String sql =
        "select " + colunmName1 + " from " + dialect
            .processTableNameAndSchema(schema, tableName);
    Map<String, Type> typeMap = new HashMap<String, Type>();
    // colunmName must be a key of columnMap; otherwise getType is called on null and throws
    // NullPointerException.
    Type type = this.columnMap.get(colunmName).getType();
    typeMap.put(colunmName, type);
    List<Map<String, Object>> i = this.genericDao
        .queryBySql(sql, null, null, null, 0, 1, null,
            IJDBCTransformer.MAP);
    if (i.isEmpty()) {
      return null;
    }
    Map<String, ?> data = (Map<String, ?>) i.get(0);
    Object o = data.get(colunmName);
    if (o == null) {
      return null;
    }
    // A value that is not a Geom fails this cast with ClassCastException.
    Geom geo = (Geom) data.get(colunmName);
    return geo.toGeoBuffer();
  }

  @Override
  protected AbstractTable _getTable() {
    return new DBTable();
  }

  @Override
  public void close() throws Exception {
  }

  @Override
  public LinkedHashMap<String, IColumn> getTableColumns() throws Exception {
    try (Connection conn = ((DbDataSource) this.dataSource).connection().getConnection()) {
      DatabaseMetaData dbmd = conn.getMetaData();
      return getBuildColumns(dbmd, tableName, schema);
    }
  }

  /**
   * Parses rows the same way as buildColumns but returns them in driver order, and
   * try-with-resources closes the result set.
   */
  protected LinkedHashMap<String, IColumn> getBuildColumns(DatabaseMetaData dbmd, String tableName, String schema)
      throws SQLException {

    try (ResultSet columns = getColumns(dbmd, tableName, schema)) {
      final LinkedHashMap<String, IColumn> buildColumnMap = new LinkedHashMap<>();
      while (columns.next()) {
        String columName = columns.getString(COLUMN_NAME);
        Integer columSize = columns.getInt(COLUMN_SIZE);
        String columTypeName = columns.getString(TYPE_NAME);
        Integer digits = 0;

        short columType = columns.getShort(DATA_TYPE);
        if (columType == java.sql.Types.DECIMAL
                || columType == java.sql.Types.NUMERIC) {
          digits = columns.getInt(DECIMAL_DIGITS);
        }

        boolean nullable;
        nullable = (columns.getInt(NULLABLE) == DatabaseMetaData.columnNullable);
        String defaultValue = columns.getString(COLUMN_DEF);
        String colRemarks = getRemarks(columns);

        IColumn column = createColumn(columName, columSize,
                digits, columTypeName, nullable, defaultValue, colRemarks);

        buildColumnMap.put(column.getColumnName(), column);
      }
      return buildColumnMap;
    }
  }
}
