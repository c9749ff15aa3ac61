/*
 * Named element-type codes as used in SDO element-info triplets; the leading zeros make some of
 * them octal literals, whose values 0 to 5 equal their decimal ones.
 */
package com.garralin.vtile.spatial.oracle;

public interface ETYPE {
    int CUSTOM = 0000;
    int POINT = 0001;
    int LINE = 0002;
    int POLYGON = 0003;
    int POLYGON_EXTERIOR = 1003;
    int POLYGON_INTERIOR = 2003;
    int COMPOUND = 0004;
    int COMPOUND_POLYGON = 0005;
    int COMPOUND_POLYGON_EXTERIOR = 1005;
    int COMPOUND_POLYGON_INTERIOR = 2005;
}
