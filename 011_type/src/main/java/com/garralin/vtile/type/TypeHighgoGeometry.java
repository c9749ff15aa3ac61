/*
 * Geometry type, extending TypeGeometry, that reports hexwkb as its spatial type and offers one
 * shared static instance.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.spatial.Constants;

public class TypeHighgoGeometry extends TypeGeometry implements Type{
    public static TypeHighgoGeometry INSTANCE = new TypeHighgoGeometry();

    @Override
    public Constants.SPATIAL_TYPE getSpatialType() {
        return Constants.SPATIAL_TYPE.hexwkb;
    }
}
