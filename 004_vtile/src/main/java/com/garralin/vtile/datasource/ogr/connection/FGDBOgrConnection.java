/*
 * File connection whose only addition is a constructor that accepts just an FGDBDataSource.
 */
package com.garralin.vtile.datasource.ogr.connection;

import com.garralin.vtile.datasource.ogr.FGDBDataSource;

import java.io.IOException;

public class FGDBOgrConnection extends FileOgrConnection{

    public FGDBOgrConnection(FGDBDataSource dataSource, String filePath) throws IOException {
        super(dataSource,filePath);
    }
}
