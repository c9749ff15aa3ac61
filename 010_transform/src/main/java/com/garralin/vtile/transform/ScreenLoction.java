/*
 * Declares one void operation that takes a GeoBuffer, an ExtentDataHolderArray, parallel
 * field-name and value arrays, and an int output size.
 */
package com.garralin.vtile.transform;

import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;

public interface ScreenLoction {
    void toScreenLoction(GeoBuffer buffer, ExtentDataHolderArray cache, String[] field, Object[] data,int outsize) ;
}
