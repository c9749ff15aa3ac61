/*
 * Read shell that picks the ESRI Shapefile driver and initialises in its constructor. An init
 * failure becomes a RuntimeException without the cause. close flushes and then releases the data
 * source.
 */
package com.garralin.vtile.datasource.ogr.shell.read;

public class ShapeOgrReadShell extends FileOgrReadShell {


    @Override
    public void close(){
        ds.FlushCache();
        ds.delete();
    }

    public ShapeOgrReadShell(String file) {
        super(file);
        this.driverName = "ESRI Shapefile";
        try {
            this.tryInit();
        } catch (Exception e) {
            throw new RuntimeException("GDAL初始化失败");
        }
    }
}
