/*
 * Enumerates the tile format versions v1_0 and v2_0 as named constants.
 */
package com.garralin.vtile.transform.enums;

public enum  TILE_VERSION_ENUM {
    v1_0,
    v2_0
}
