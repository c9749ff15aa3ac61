/*
 * Base pool for file sources that keeps the path subclasses pass to each new read shell.
 */
package com.garralin.vtile.datasource.ogr.pool;

import com.garralin.vtile.datasource.ogr.shell.read.IOgrReadShell;

public abstract class FileShellPool<ReadShell extends IOgrReadShell> extends OgrShellPool<ReadShell>{

    protected String filePath;

    public FileShellPool(String filePath){
        this.filePath = filePath;
    }



}
