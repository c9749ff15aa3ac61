/*
 * Geometry type that reports the shape spatial type, offered through a shared static instance.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.spatial.Constants;

public class TypeOgrGeometry extends TypeGeometry implements Type {
  /**
   * Shared instance that callers can reuse.
   */
  public static final TypeOgrGeometry INSTANCE = new TypeOgrGeometry();

  @Override
  public Constants.SPATIAL_TYPE getSpatialType() {
    return Constants.SPATIAL_TYPE.shape;
  }

}
