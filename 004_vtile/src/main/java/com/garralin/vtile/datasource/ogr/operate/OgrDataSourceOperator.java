/*
 * Table operations for OGR sources, generic over the source type. Listing and checking tables open
 * a connection from the source, cast it to IOgrConnection and ask its read shell. Any failure
 * while opening is rethrown as IllegalStateException with the cause. Schema listing, table
 * creation and dropping throw UnsupportedOperationException.
 */
package com.garralin.vtile.datasource.ogr.operate;

import com.garralin.vtile.datasource.ogr.connection.IOgrConnection;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datasource.IDataSourceOperator;
import com.garralin.vtile.resources.datatable.operate.TableSchemaBean;

import java.util.List;

public class OgrDataSourceOperator<DataSource extends IDataSource> implements IDataSourceOperator<DataSource>{

    @Override
    public List<String> schemas(DataSource pool) {
        throw new UnsupportedOperationException("not support");
    }

    @Override
    public Boolean hasSchema(DataSource pool, String schema) {
        // Any schema name, including null, is reported as present.
        return true;
    }

    @Override
    public String[] tables(DataSource pool) {
        IOgrConnection connection = null;
        try {
            // The cast expects connection() to return an IOgrConnection. A ClassCastException
            // raised here is also caught and wrapped.
            connection = (IOgrConnection) pool.connection();
        } catch (Exception e) {
            throw new IllegalStateException("failed to open OGR connection", e);
        }
        return  connection.getReadShell().getTables();
    }

    @Override
    public Boolean hasTable(DataSource pool, String tableName) {
        IOgrConnection connection = null;
        try {
            connection = (IOgrConnection) pool.connection();
        } catch (Exception e) {
            throw new IllegalStateException("failed to open OGR connection", e);
        }
        return  connection.getReadShell().hasTable(tableName);
    }

    @Override
    public void createTableBySchemaBean(DataSource pool, TableSchemaBean tableSchemaBean) {
        throw new UnsupportedOperationException("not support");
    }

    @Override
    public void drop(DataSource pool, String tableName) {
        throw new UnsupportedOperationException("not support");
    }
}
