/*
 * Chooses a DataSource implementation from substrings or prefixes of the connection URL and builds
 * it. create rejects an empty url, asks getDbType for the type, then constructs the matching
 * class. The database types get the url, user and password; the ogr type gets only the part after
 * the scheme, and the hbase type gets only the url.
 */
package com.garralin.vtile.dataschema.datasource.manager;

import com.garralin.vtile.dataschema.datasource.DataSource;
import com.garralin.vtile.dataschema.datasource.impl.GaussDataSource;
import com.garralin.vtile.dataschema.datasource.impl.HbaseDataSource;
import com.garralin.vtile.dataschema.datasource.impl.HighgoDataSource;
import com.garralin.vtile.dataschema.datasource.impl.KingbaseDataSource;
import com.garralin.vtile.dataschema.datasource.impl.MysqlDataSource;
import com.garralin.vtile.dataschema.datasource.impl.OgrDataSource;
import com.garralin.vtile.dataschema.datasource.impl.OracleDataSource;
import com.garralin.vtile.dataschema.datasource.impl.PostgresDataSource;
import com.garralin.vtile.dataschema.datasource.impl.SparkDataSource;
import com.garralin.vtile.dataschema.exception.BusinessException;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述: 数据库连接池创建工厂
 */
public class DataSourceFactory {

  /**
   * 方法描述: 根据连接参数创建对应的数据库连接池
   * @params [url, user, password]
   */
  public static DataSource create(String url, String user, String password) throws SQLException, IOException {
    // StringUtils.isEmpty treats both null and "" as missing; BusinessException is unchecked.
    if(StringUtils.isEmpty(url)) {
      throw new BusinessException("数据库连接错误，缺少必要的连接参数");
    }
    DataSource dataSource = null;

    // getDbType throws for an unrecognised url, so only supported types reach the switch.
    DataSource.DataSourceType type = getDbType(url);
    switch (type) {
      case postgres:
      case postgre:
        dataSource = new PostgresDataSource(url,user,password);
        break;
      case kingbase:
        dataSource = new KingbaseDataSource(url,user,password);
        break;
      case highgo:
        dataSource = new HighgoDataSource(url,user,password);
        break;
      case mysql:
        if(url.indexOf("serverTimezone")==-1){
          if(url.indexOf("?")==-1){
            url += "?serverTimezone=UTC";
          }else{
            url += "&serverTimezone=UTC";
          }
        }
        dataSource = new MysqlDataSource(url,user,password);
        break;
      case oracle:
        dataSource = new OracleDataSource(url,user,password);
        break;

      case spark:
        dataSource = new SparkDataSource(url,user,password);
        break;
      case ogr:
        dataSource = new OgrDataSource(url.substring(url.lastIndexOf("://") + 3));
        break;
      case hbase:
        dataSource = new HbaseDataSource(url);
        break;
      case gauss:
        dataSource = new GaussDataSource(url,user,password);
        break;
    }

    // Every type getDbType can return has a case above, so this is non-null whenever no exception
    // was thrown.
    return dataSource;
  }

  /**
   * 方法描述: 根据url识别出数据库连接类型
   * @params [url]
   */
  private static DataSource.DataSourceType getDbType(String url) {
    if (url.contains("postgresql")) {
      return DataSource.DataSourceType.postgres;
    } else if (url.contains("mysql")) {
      return DataSource.DataSourceType.mysql;
    } else if (url.contains("oracle")) {
      return DataSource.DataSourceType.oracle;
    } else if (url.contains("kingbase8")) {
      return DataSource.DataSourceType.kingbase;
    } else if (url.contains("http")) {
      return DataSource.DataSourceType.spark;
    } else if (url.contains("highgo")) {
      return DataSource.DataSourceType.highgo;
    } else if (url.startsWith("shp://")) {
      return DataSource.DataSourceType.ogr;
    } else if (url.startsWith("gpkg://")) {
      return DataSource.DataSourceType.ogr;
    } else if (url.startsWith("fgdb://")) {
      return DataSource.DataSourceType.ogr;
    } else if (url.startsWith("hbase://") || url.startsWith("hdfs://")) {
      return DataSource.DataSourceType.hbase;
    } else if (url.contains("gauss")) {
      return DataSource.DataSourceType.gauss;
    } else {
      throw new BusinessException("连接参数错误（不支持的数据源）: " + url);
    }
  }
}
