/*
 * Turns a numeric separator code into its delimiter: 1 is a comma, 2 a space, 3 a tab; any other
 * code, or null, yields null.
 */
package com.garralin.vtile.dataschema.reflector;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述: SepTypeReflector
 */
public class SepTypeReflector {
    private static Map<Integer, String> sepTypes = new HashMap<>(3);
    static {
        sepTypes.put(1, ",");
        sepTypes.put(2, " ");
        sepTypes.put(3, "\t");
    }

    public static String getSep(Integer sepType) {
        return sepTypes.get(sepType);
    }
}
