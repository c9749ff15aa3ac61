/*
 * Connection contract that hands out a read shell and a write shell for an OGR source.
 */
package com.garralin.vtile.datasource.ogr.connection;

import com.garralin.vtile.datasource.ogr.shell.read.IOgrReadShell;
import com.garralin.vtile.datasource.ogr.shell.write.IOgrWriteShell;

public interface IOgrConnection {

    IOgrReadShell getReadShell();

    IOgrWriteShell getWriteShell();
}
