/*
 * Registers the generic OGR operator for the fgdb source type. Every operation, including table
 * listing through a read shell, is inherited from OgrDataSourceOperator.
 */
package com.garralin.vtile.datasource.ogr.operate;

import com.garralin.vtile.datasource.ogr.FGDBDataSource;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.IDataSourceOperator;
import com.garralin.vtile.resources.datatable.operate.ATableOperator;

@ATableOperator(name="fgdb",type = Constants.DATA_SOURCE_TYPE.fgdb)
public class FGDBDataSourceOperator extends OgrDataSourceOperator<FGDBDataSource> implements IDataSourceOperator<FGDBDataSource> {

}
