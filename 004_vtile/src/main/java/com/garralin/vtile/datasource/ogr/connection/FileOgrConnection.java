/*
 * Connection over a file path: the data source goes to the parent constructor, which may throw
 * IOException, and the path is kept here.
 */
package com.garralin.vtile.datasource.ogr.connection;

import com.garralin.vtile.datasource.ogr.IOgrShellDataSource;

import java.io.IOException;

public class FileOgrConnection extends AbstractOgrConnection{

    private String filePath;

    public FileOgrConnection(IOgrShellDataSource dataSource, String filePath) throws IOException {
        super(dataSource);
        this.filePath = filePath;
    }


}
