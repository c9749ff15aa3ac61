/*
 * Maps an uppercase geometry type name to the fully qualified name of the matching JTS geometry
 * class. reflect returns null for a null, empty or unlisted name.
 */
package com.garralin.vtile.dataschema.reflector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述: 数据类型几何类型对应对象类名反射器
 */
public class GeometryClassReflector {
    static Map<String, String> map = new HashMap<>(6);
    static {
        map.put("POINT", "org.locationtech.jts.geom.Point");
        map.put("MULTIPOINT", "org.locationtech.jts.geom.MultiPoint");
        map.put("LINESTRING", "org.locationtech.jts.geom.LineString");
        map.put("MULTILINESTRING", "org.locationtech.jts.geom.MultiLineString");
        map.put("POLYGON", "org.locationtech.jts.geom.Polygon");
        map.put("MULTIPOLYGON", "org.locationtech.jts.geom.MultiPolygon");
    }

    /**
     * 方法描述: 获取几何类型对应的geometry类名
     * @params [type]
     */
    public static String reflect(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        // The lookup is case-sensitive, so "point" returns null rather than the Point class name.
        return map.get(type);
    }
}
