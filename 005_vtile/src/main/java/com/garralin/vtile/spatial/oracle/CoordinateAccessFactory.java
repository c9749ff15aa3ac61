/*
 * Extends the JTS sequence factory to build CoordinateAccess objects from ordinate arrays with
 * attributes, and to report dimension and attribute count.
 */
package com.garralin.vtile.spatial.oracle;

import org.locationtech.jts.geom.CoordinateSequenceFactory;

public interface CoordinateAccessFactory extends CoordinateSequenceFactory {

    CoordinateAccess create(double[][] ordinates, Object[] attributes);

    int getDimension();

    int getNumAttributes();
}
