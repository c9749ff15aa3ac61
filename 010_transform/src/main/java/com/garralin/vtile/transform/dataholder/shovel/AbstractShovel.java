/*
 * Forwards feature lifecycle, multi-part and property calls to an ExtentDataHolderArray, and maps
 * geometry type names to numeric code strings. Subclasses call featureBegin, write geometry, call
 * setPropertys, then call featureEnd.
 */
package com.garralin.vtile.transform.dataholder.shovel;

import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;

public class AbstractShovel {
    protected void featureBegin(ExtentDataHolderArray holder){
        holder.beginFeature();
    }

    protected void featureEnd(ExtentDataHolderArray holder){
        holder.endFeature();
    }

    protected void featureMunltiGeometryNextPart(ExtentDataHolderArray holder){
        holder.featureMunltiGeometryNextPart();
    }

    protected void setPropertys(Constants.GEO_TYPE geometryType, ExtentDataHolderArray holder, String[] propertyFields, Object[] propertyObject){
        holder.setPropertys(geometryType,propertyFields,propertyObject);
    }

    /**
     * Matches names case-insensitively, so "polygon" gives "3". Unrecognised names give "0", the
     * same as "UNKNOWN". A null name also gives "0", because equalsIgnoreCase(null) returns false.
     */
    protected String getTypeInt(String typeStr){
        if ("UNKNOWN".equalsIgnoreCase(typeStr)){
            return "0";
        }else if ("POINT".equalsIgnoreCase(typeStr)){
            return "1";
        }else if ("LINESTRING".equalsIgnoreCase(typeStr)){
            return "2";
        }else if ("POLYGON".equalsIgnoreCase(typeStr)){
            return "3";
        }else if ("MULTIPOINT".equalsIgnoreCase(typeStr)){
            return "4";
        }else if ("MULTILINESTRING".equalsIgnoreCase(typeStr)){
            return "5";
        }else if ("MULTIPOLYGON".equalsIgnoreCase(typeStr)){
            return "6";
        }else if ("COLLECTION".equalsIgnoreCase(typeStr)){
            return "7";
        }
        return "0";
    }
}
