/*
 * Read shell that picks the OpenFileGDB driver and initialises in its constructor. An init failure
 * becomes a RuntimeException that keeps the cause. close flushes and then releases the data
 * source.
 */
package com.garralin.vtile.datasource.ogr.shell.read;

public class FGDBOgrReadShell extends FileOgrReadShell {


    @Override
    public void close(){
        ds.FlushCache();
        ds.delete();
    }

    public FGDBOgrReadShell(String file) {
        super(file);
        this.driverName = "OpenFileGDB";
        try {
            this.tryInit();
        } catch (Exception e) {
            throw new RuntimeException("GDAL初始化失败: " + e.getMessage(), e);
        }
    }
}
