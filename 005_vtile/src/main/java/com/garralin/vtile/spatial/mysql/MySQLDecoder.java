/*
 * Reuses WkbDecoder's decoding unchanged and marks this decoder with the wkb spatial type through
 * AGeomDecoder.
 */
package com.garralin.vtile.spatial.mysql;

import com.garralin.vtile.spatial.AGeomDecoder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.GeomDecoder;
import com.garralin.vtile.spatial.wkb.WkbDecoder;

@AGeomDecoder(type = Constants.SPATIAL_TYPE.wkb)
public class MySQLDecoder extends WkbDecoder implements GeomDecoder<byte[]> {
}
