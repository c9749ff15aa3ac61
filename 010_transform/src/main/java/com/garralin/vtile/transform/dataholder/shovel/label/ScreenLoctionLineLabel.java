/*
 * Line-label placement strategy. Each feature goes through featureBegin, a geometry-type dispatch
 * into AbstractLineLoction's clipping, setPropertys and featureEnd, in that order. Only LINESTRING
 * and MULTILINESTRING geometries produce output; every other type reaches doError, which throws
 * after featureBegin has already run and before properties are set.
 */
package com.garralin.vtile.transform.dataholder.shovel.label;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;

public class ScreenLoctionLineLabel extends AbstractLineLoction implements ScreenLoction {

    public ScreenLoctionLineLabel(IGridSystem grid,int beginLevel, int endLevel,int minCutPixel,int minCutPoint,int base) {
        super(grid,beginLevel,endLevel,minCutPixel,minCutPoint,base);
    }


    /**
     * @see ScreenLoction#toScreenLoction(GeoBuffer, ExtentDataHolderArray, String[], Object[], int)
     */
    @Override
    public void toScreenLoction(GeoBuffer geo, ExtentDataHolderArray holderArray, String[] propertyFields, Object[] propertyObject, int idIndex) {
        featureBegin(holderArray);
        switch (geo.getGeoType())
        {
            // The point, polygon, multipoint and default cases all throw through doError.
            case POINT:
                doError();
                break;
            case LINESTRING:
                dealWithLineString(geo,holderArray);
                break;
            case POLYGON:
                doError();
                break;
            case MULTIPOINT:
                doError();
                break;
            case MULTILINESTRING:
                dealWithMultiLine(geo,holderArray);
                break;
            case MULTIPOLYGON:
                doError();
                break;
            default:
                doError();
                break;
        }

        setPropertys(geo.getGeoType(), holderArray, propertyFields, propertyObject);

        featureEnd(holderArray);
    }

    private void dealWithLineString(GeoBuffer geo,  ExtentDataHolderArray gridArray) {
        // Only the first part is read for a single LINESTRING.
        DoubleBuilder doubleBuilder = geo.getPartList().get(0).getDoubleBuilder();
        dealWithLine(doubleBuilder, gridArray);
    }

    private void dealWithMultiLine(GeoBuffer geo, ExtentDataHolderArray gridArray) {

        geo.getPartList().forEach(part->{
            DoubleBuilder doubleBuilder = part.getDoubleBuilder();
            // A size of 2 is a single x,y point with no segment, so it is skipped; the return ends
            // only this part's lambda call.
            if(doubleBuilder.size()==2){
                return;
            }
            dealWithLine(doubleBuilder, gridArray);
        });
    }
}
