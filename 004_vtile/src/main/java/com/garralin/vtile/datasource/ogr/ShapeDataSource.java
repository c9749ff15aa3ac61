/*
 * Registers a file-based OGR data source named "shape" for the single type "shape". Each
 * connection() call builds a new ShapeOgrConnection over the stored path. createOgrShellPool
 * builds a ShapeShellPool whose read shells open that same path.
 */
package com.garralin.vtile.datasource.ogr;

import com.garralin.vtile.datasource.ogr.connection.IOgrConnection;
import com.garralin.vtile.datasource.ogr.connection.ShapeOgrConnection;
import com.garralin.vtile.datasource.ogr.pool.OgrShellPool;
import com.garralin.vtile.datasource.ogr.pool.ShapeShellPool;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.ADataSource;
import com.garralin.vtile.resources.datasource.IDataSource;

import java.io.IOException;

@ADataSource(name = "shape",types = "shape")
public class ShapeDataSource extends FileOgrDataSource implements IDataSource {


    public ShapeDataSource(String filePath){
        super(filePath);
        // The type is set after the super call in both constructors, so every instance reports the
        // shape type.
        dataSourceType = Constants.DATA_SOURCE_TYPE.shape;
    }

    public ShapeDataSource(String id, String filePath){
        super(id,filePath);
        dataSourceType = Constants.DATA_SOURCE_TYPE.shape;
    }

    @Override
    public IOgrConnection connection() throws IOException {
        return new ShapeOgrConnection(this,filePath);
    }

    @Override
    public OgrShellPool createOgrShellPool() {
        return new ShapeShellPool(filePath);
    }
}
