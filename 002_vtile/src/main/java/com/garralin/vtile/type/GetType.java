/*
 * Maps a value to its Type; TypeManager generates the only implementation at run time.
 */
package com.garralin.vtile.type;

public interface GetType {
    Type getType(Object o);
}
