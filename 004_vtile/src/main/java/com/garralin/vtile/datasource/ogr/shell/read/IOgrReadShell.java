/*
 * Contract for a shell around a GDAL OGR DataSource: it can load, reload and close that source. It
 * also answers queries for table names, table remarks and column maps. Remark and column lookups
 * throw TableNotFoundException.
 */
package com.garralin.vtile.datasource.ogr.shell.read;

import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.exception.TableNotFoundException;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.gdal.ogr.DataSource;

public interface IOgrReadShell {

    void load() throws IOException;

    void reload() throws IOException;

    void close();



    DataSource getDataSource();

    String[] getTables();

    boolean hasTable(String tableName);

    String geTableRemarks(String tableName) throws TableNotFoundException;

    LinkedHashMap<String,IColumn> getColumnMap(String tableName) throws TableNotFoundException;

}
