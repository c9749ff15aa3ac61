/*
 * Type handler that only reports the wkb spatial type; everything else is inherited from
 * TypeGeometry.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.spatial.Constants;

public class TypeWKBGeometry extends TypeGeometry implements Type{
    public static final TypeWKBGeometry INSTANCE = new TypeWKBGeometry();

    public Constants.SPATIAL_TYPE getSpatialType() {
        return Constants.SPATIAL_TYPE.wkb;
    }
}
