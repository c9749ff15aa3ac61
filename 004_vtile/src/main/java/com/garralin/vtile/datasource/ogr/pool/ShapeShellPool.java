/*
 * Shell pool for a shapefile path. Each new shell is a ShapeOgrReadShell built on the stored path,
 * and that constructor can throw a RuntimeException.
 */
package com.garralin.vtile.datasource.ogr.pool;

import com.garralin.vtile.datasource.ogr.shell.read.ShapeOgrReadShell;

import java.io.IOException;

public class ShapeShellPool extends FileShellPool<ShapeOgrReadShell>{
    public ShapeShellPool(String filePath) {
        super(filePath);
    }

    @Override
    protected ShapeOgrReadShell newShellInstance() throws IOException {
        return new ShapeOgrReadShell(filePath);
    }
}
