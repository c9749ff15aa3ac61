/*
 * Reads Derby result set columns through the inherited base reading logic, except that every
 * geometry read throws a RuntimeException, so no Geom is ever returned for a spatial column.
 */
package com.garralin.vtile.resources.dialect.db.derby;

import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.dialect.IResourcesDataOutput;
import com.garralin.vtile.resources.dialect.db.AbstractResourcesDataOutput;
import com.garralin.vtile.spatial.Geom;

import java.sql.ResultSet;

public class DerbyResourcesDataOutput extends AbstractResourcesDataOutput implements IResourcesDataOutput<ResultSet, Integer> {

    public Constants.DATA_SOURCE_TYPE getDataSourceType(){
        return Constants.DATA_SOURCE_TYPE.derby;
    }

    @Override
    public Geom columnGeometry(ResultSet output, Integer indexOrLabelName) throws Exception {
        throw new RuntimeException("derby不支持几何类型");
    }
}
