/*
 * Marker type for line-label tile holders; it adds no members to ExtentDataHolder.
 */
package com.garralin.vtile.transform.dataholder.linelabelextent;

import com.garralin.vtile.transform.dataholder.ExtentDataHolder;

public interface LineLabelExtent extends ExtentDataHolder {

}
