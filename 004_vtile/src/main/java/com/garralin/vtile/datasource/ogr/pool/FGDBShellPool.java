/*
 * Shell pool for an FGDB path. Each new shell is an FGDBOgrReadShell built on the stored path, and
 * that constructor can throw a RuntimeException.
 */
package com.garralin.vtile.datasource.ogr.pool;

import com.garralin.vtile.datasource.ogr.shell.read.FGDBOgrReadShell;

import java.io.IOException;

public class FGDBShellPool extends FileShellPool<FGDBOgrReadShell>{

    public FGDBShellPool(String filePath) {
        super(filePath);
    }

    @Override
    protected FGDBOgrReadShell newShellInstance() throws IOException {
        return new FGDBOgrReadShell(filePath);
    }
}
