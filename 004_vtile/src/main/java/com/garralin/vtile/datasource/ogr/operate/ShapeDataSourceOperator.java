/*
 * Registers the generic OGR operator for the shape source type. Every operation, including table
 * listing and table checks through a read shell, is inherited from OgrDataSourceOperator.
 */
package com.garralin.vtile.datasource.ogr.operate;

import com.garralin.vtile.datasource.ogr.ShapeDataSource;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datasource.IDataSourceOperator;
import com.garralin.vtile.resources.datatable.operate.ATableOperator;

@ATableOperator(name="shape",type = Constants.DATA_SOURCE_TYPE.shape)
public class ShapeDataSourceOperator extends OgrDataSourceOperator<ShapeDataSource> implements IDataSourceOperator<ShapeDataSource> {

}
