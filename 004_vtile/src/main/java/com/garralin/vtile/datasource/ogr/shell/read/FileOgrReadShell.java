/*
 * Read shell over a single file path. load opens that path with the driver a subclass selects and
 * throws IOException when GDAL returns null.
 */
package com.garralin.vtile.datasource.ogr.shell.read;

import java.io.IOException;

public class FileOgrReadShell extends AbstractOgrReadShell{

    protected String file;

    @Override
    public void close(){
        ds.FlushCache();
        ds.delete();
    }

    public FileOgrReadShell(String file) {
        this.file = file;
    }



    @Override
    public synchronized void load() throws IOException {
        // The flag is cleared first so that a failed open leaves the shell marked unloaded.
        loaded = false;
        ds = driver.Open(file);
        if( ds == null ){
            throw new IOException("文件 "+file+"不存在或不是合法的fgdb文件格式");
        }
        loaded = true;
    }


}
