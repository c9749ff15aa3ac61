/*
 * Empty contract used as the type of a connection's write shell.
 */
package com.garralin.vtile.datasource.ogr.shell.write;

public interface IOgrWriteShell {


}
