/*
 * Type handler for the sdo spatial type: toType passes null through, switches a Geom to the
 * geoBuffer spatial type in place and returns that same object, and rejects anything else.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.Geom;

public class TypeSDOGeometry extends TypeGeometry implements Type{
    public static final TypeSDOGeometry INSTANCE = new TypeSDOGeometry();

    public Constants.SPATIAL_TYPE getSpatialType() {
        return Constants.SPATIAL_TYPE.sdo;
    }

    @Override
    public Object toType(Object o) {
        if (o == null) return null;

        if (o instanceof Geom){
            Geom geom = (Geom)o;
            geom.changeType(Constants.SPATIAL_TYPE.geoBuffer);
            return geom;
        }
        else
            throw new RuntimeException("转换类型必须为Geom");
    }
}
