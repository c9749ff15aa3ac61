/*
 * Binds values into Derby prepared statements through the inherited base binding, except that
 * geometry values are always refused with a RuntimeException, so spatial columns cannot be written
 * through this handler.
 */
package com.garralin.vtile.resources.dialect.db.derby;

import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.dialect.IResourcesDataInput;
import com.garralin.vtile.resources.dialect.db.AbstractResourcesDataInput;

import java.sql.PreparedStatement;

public class DerbyResourcesDataInput extends AbstractResourcesDataInput implements IResourcesDataInput<PreparedStatement, Integer> {

    public Constants.DATA_SOURCE_TYPE getDataSourceType(){
        return Constants.DATA_SOURCE_TYPE.derby;
    }

    @Override
    public void columnGeometry(PreparedStatement input, Object value, Integer indexOrLabelName) throws Exception {
        throw new RuntimeException("derby不支持几何类型");
    }
}
