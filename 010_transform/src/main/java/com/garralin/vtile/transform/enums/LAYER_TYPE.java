/*
 * Names the layer content a tile request asks for; TileDataService uses all when no type is given.
 */
package com.garralin.vtile.transform.enums;

public enum  LAYER_TYPE {
    layer,
    label,
    all
}
