/*
 * Converts a vector feature into screen coordinates across a set of extent holders. It sends each
 * geometry type to the matching inherited point or line routine, wrapped between featureBegin and
 * featureEnd. The property string is built after the geometry and before the feature is closed.
 * Polygon rings go through the same line routine as lines, marked as closed and tagged with their
 * ring type, while plain lines pass false and no ring type.
 */
package com.garralin.vtile.transform.dataholder.shovel.vector;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.geofeature.GeoPart;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;

public class ScreenLoctionVector extends AbstractScreenLoction implements ScreenLoction {

    @Override
    public void toScreenLoction(GeoBuffer geo, ExtentDataHolderArray holderArray, String[] propertyFields,
                                Object[] propertyObject, int idIndex) {
        featureBegin(holderArray);

        //记录当前处理的空间对象的空间类型
        featrueType=geo.getGeoType();

        switch (geo.getGeoType()) {
            case POINT:
                dealWithPoint(geo, holderArray);
                break;
            case LINESTRING:
                dealWithLineString(geo, holderArray);
                break;
            case POLYGON:
                dealWithPolygon(geo, holderArray);
                break;
            case MULTIPOINT:
                dealWithMultiPoint(geo, holderArray);
                break;
            case MULTILINESTRING:
                dealWithMultiLine(geo, holderArray);
                break;
            case MULTIPOLYGON:
                dealWithMultiPolygon(geo, holderArray);
                break;
            default:
                // An unsupported type throws before setPropertys and featureEnd, so the feature
                // begun above is never closed.
                throw new RuntimeException("不支持的几何类型：" + geo.getGeoType().name());
        }
        //生成属性串
        setPropertys(geo.getGeoType(),holderArray, propertyFields, propertyObject);
        featureEnd(holderArray);
    }

    protected void dealWithPoint(GeoBuffer geo, ExtentDataHolderArray array) {
        // A point's first part is taken to hold x at index 0 and y at index 1.
        DoubleBuilder doubleBuilder = geo.getPart(0).getDoubleBuilder();
        double x = doubleBuilder.get(0);
        double y = doubleBuilder.get(1);
        dealWithPoint(x, y, array);
    }

    private void dealWithLineString(GeoBuffer geo, ExtentDataHolderArray array) {
        DoubleBuilder doubleBuilder = geo.getPart(0).getDoubleBuilder();
        dealWithLine(doubleBuilder, array, false, null);
    }

    private void dealWithPolygon(GeoBuffer geo, ExtentDataHolderArray array) {
        // Every part, outer shell or hole, is sent with closed set to true and its own ring type.
        geo.getPartList().forEach(part -> {
            DoubleBuilder doubleBuilder = part.getDoubleBuilder();
            GeoPart.RING_TYPE ringType = part.getRingType();
            dealWithLine(doubleBuilder, array, true, ringType);
        });
    }

    protected void dealWithMultiPoint(GeoBuffer geo, ExtentDataHolderArray array) {
        int size = geo.getPartList().size();
        for (int i = 0; i < size; i++) {
            GeoPart part = geo.getPartList().get(i);
            DoubleBuilder doubleBuilder = part.getDoubleBuilder();
            // The offset into each part's builder grows with the part index, two values per point.
            double x = doubleBuilder.get(i * 2);
            double y = doubleBuilder.get(i * 2 + 1);
            dealWithPoint(x, y, array);
        }
    }

    private void dealWithMultiLine(GeoBuffer geo, ExtentDataHolderArray array) {
        geo.getPartList().forEach(part -> {
            DoubleBuilder doubleBuilder = part.getDoubleBuilder();
            dealWithLine(doubleBuilder, array, false, null);
        });
    }

    private void dealWithMultiPolygon(GeoBuffer geo, ExtentDataHolderArray array) {
        // Parts of all member polygons are handled in one flat loop, each with its own ring type.
        geo.getPartList().forEach(part -> {
            DoubleBuilder doubleBuilder = part.getDoubleBuilder();
            GeoPart.RING_TYPE ringType = part.getRingType();
            dealWithLine(doubleBuilder, array, true, ringType);
        });
    }
}
