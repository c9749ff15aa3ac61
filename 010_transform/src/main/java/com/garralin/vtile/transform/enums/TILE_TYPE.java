/*
 * Enumerates two tile kinds, vector_tile and feature, as named constants.
 */
package com.garralin.vtile.transform.enums;

public enum  TILE_TYPE {
    vector_tile,
    feature
}
