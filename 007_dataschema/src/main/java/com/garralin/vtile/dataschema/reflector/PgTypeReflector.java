/*
 * Translates the type names Number, String and Date into the PostgreSQL column types numeric, text
 * and timestamp. reflect returns null for an empty or unknown name.
 */
package com.garralin.vtile.dataschema.reflector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述: PgTypeReflector
 */
public class PgTypeReflector {
    private static Map<String, String> typesMap = new HashMap<>();
    static {
        typesMap.put("Number", "numeric");
        typesMap.put("String", "text");
        typesMap.put("Date", "timestamp");
    }
    
    public static String reflect(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        return typesMap.get(type);
    }
}
