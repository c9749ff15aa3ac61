/*
 * Data source contract that adds a factory for a pool of OGR read shells.
 */
package com.garralin.vtile.datasource.ogr;

import com.garralin.vtile.datasource.ogr.pool.OgrShellPool;
import com.garralin.vtile.resources.datasource.IDataSource;

public interface IOgrShellDataSource extends IDataSource {

    OgrShellPool createOgrShellPool();

}
