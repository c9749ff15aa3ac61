/*
 * Parses well-known text, optionally prefixed with an "SRID=n;" header, into a JTS geometry with
 * WKTReader, applies the parsed SRID to it, and converts the geometry to a GeoBuffer. The
 * annotation marks the class with the wkt spatial type, DECODER is a shared instance, and main
 * decodes a sample polygon and prints it.
 */
package com.garralin.vtile.spatial.wkt;

import com.garralin.vtile.spatial.AGeomDecoder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.GeomDecoder;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

@AGeomDecoder(type = Constants.SPATIAL_TYPE.wkt)
public class WktDecoder implements GeomDecoder<String> {

    final static public WktDecoder DECODER = new WktDecoder();

    @Override
    public GeoBuffer toGeoBuffer(String wellKnownText) throws Exception {
        // -1 means that no header was found, so an explicit "SRID=-1" prefix is treated as absent.
        int SRID = -1;
        if (wellKnownText.startsWith("SRID=")) {
            //SRID=4610;MULTIPOLYGON
            String[] wkt = StringUtils.split(wellKnownText, ";");
            // substring(5) skips the five characters of "SRID=", so "SRID=4610" yields 4610; a
            // non-numeric value throws NumberFormatException.
            SRID = Integer.valueOf(wkt[0].substring(5, wkt[0].length()));

            wellKnownText = wkt[1];
        }
        WKTReader reader = new WKTReader();
        Geometry geometry = reader.read(wellKnownText);
        if (SRID != -1) {
            geometry.setSRID(SRID);
        }

        GeoBuffer geoBuffer = GeoBuffer.fromJTSGeometry(geometry);
        return geoBuffer;
    }

    public static void main(String[] args) throws Exception {
        String text = "SRID=4610;MULTIPOLYGON (((114.41819694029857 34.930169792612276, 114.4177192113815 34.92882014495166, 114.41752003813087 34.928949586430406, 114.41793160918917 34.9301985080225, 114.41819694029857 34.930169792612276)))";
        GeoBuffer geoBuffer = DECODER.toGeoBuffer(text);
        System.out.println(geoBuffer);
    }
}
