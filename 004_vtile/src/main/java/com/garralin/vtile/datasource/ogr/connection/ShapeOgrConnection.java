/*
 * File connection whose only addition is a constructor that accepts just a ShapeDataSource.
 */
package com.garralin.vtile.datasource.ogr.connection;

import com.garralin.vtile.datasource.ogr.ShapeDataSource;

import java.io.IOException;

public class ShapeOgrConnection extends FileOgrConnection{

    public ShapeOgrConnection(ShapeDataSource dataSource, String filePath) throws IOException {
        super(dataSource,filePath);
    }
}
