/*
 * Registers a file-based OGR data source named "fgdb" for the types "fgdb" and "gdb". Each
 * connection() call builds a new FGDBOgrConnection over the stored path. createOgrShellPool builds
 * an FGDBShellPool whose read shells open that same path.
 */
package com.garralin.vtile.datasource.ogr;

import com.garralin.vtile.datasource.ogr.connection.FGDBOgrConnection;
import com.garralin.vtile.datasource.ogr.connection.IOgrConnection;
import com.garralin.vtile.datasource.ogr.pool.FGDBShellPool;
import com.garralin.vtile.datasource.ogr.pool.OgrShellPool;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.ADataSource;
import com.garralin.vtile.resources.datasource.IDataSource;

import java.io.IOException;

@ADataSource(name = "fgdb",types = "fgdb,gdb")
public class FGDBDataSource extends FileOgrDataSource implements IDataSource {


    public FGDBDataSource(String filePath){
        super(filePath);
        // The type is set after the super call in both constructors, so every instance reports the
        // fgdb type.
        dataSourceType = Constants.DATA_SOURCE_TYPE.fgdb;
    }

    public FGDBDataSource(String id, String filePath){
        super(id,filePath);
        dataSourceType = Constants.DATA_SOURCE_TYPE.fgdb;
    }

    @Override
    public IOgrConnection connection() throws IOException {
        return new FGDBOgrConnection(this,filePath);
    }

    @Override
    public OgrShellPool createOgrShellPool() {
        return new FGDBShellPool(filePath);
    }
}
