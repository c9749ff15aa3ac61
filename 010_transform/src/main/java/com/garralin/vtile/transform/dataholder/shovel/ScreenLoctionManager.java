/*
 * Chooses how a feature is placed on screen for a tile: line-label clipping, polygon-label
 * placement, or plain vector output. It first finds a defined level for the layer, starting at the
 * tile's level and searching upward, and reads the data service's advanced options from that
 * level. The geometry type and the vector/label flag then pick the ScreenLoction implementation.
 */
package com.garralin.vtile.transform.dataholder.shovel;

import com.garralin.vtile.model.data_service.DataServiceAdvancedOptions;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.dataholder.shovel.label.ScreenLoctionLineLabel;
import com.garralin.vtile.transform.dataholder.shovel.label.ScreenLoctionPolygonLabel;
import com.garralin.vtile.transform.dataholder.shovel.vector.ScreenLoctionVector;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

public class ScreenLoctionManager {

    public static ScreenLoction getScreenLoction(ILayer layer, LAYER_TYPE vectorOrLabel, Constants.GEO_TYPE geometryType, GridExtent gridExtent, Integer buffer) {
        Integer beginLevel = gridExtent.getLevel();
        // The line-label range covers the tile level up to level plus buffer, inclusive; for level
        // 10 and buffer 3 that is levels 10 to 13.
        Integer endLevel=beginLevel+buffer;
        //往下找一个连续的层找到合适的
        int curlevel = gridExtent.getLevel();
        ILayerLevel iLayerLevel = layer.getLevelMap().get(curlevel);
        // Steps upward until a level is found or level+buffer has been checked; for level 10 and
        // buffer 2 it tries 10, 11 and 12.
        while (iLayerLevel == null && curlevel< gridExtent.getLevel() + buffer) {
            iLayerLevel = layer.getLevelMap().get(++curlevel);
        }
        // Stays null when no level was found in the range, which makes both label branches fall
        // through to the vector case.
        DataServiceAdvancedOptions dataServiceAdvancedOptions = iLayerLevel == null ? null:iLayerLevel.getDataSet().getDataService().getBean().getAdvancedOptions();
        if(iLayerLevel != null && vectorOrLabel== LAYER_TYPE.label && ((geometryType==Constants.GEO_TYPE.LINESTRING)||(geometryType==Constants.GEO_TYPE.MULTILINESTRING))){
            Integer minCutPixel = iLayerLevel.getMinCutPixel();
            Integer minCutPoint = iLayerLevel.getMinCutPoint();
            // The line-cut base multiplies each level's resolution in AbstractLineLoction to give
            // a distance in map units.
            Integer base = dataServiceAdvancedOptions.getLineCutBase();
            return new ScreenLoctionLineLabel(gridExtent.getGrid(),beginLevel, endLevel, minCutPixel, minCutPoint, base);
        }else if(dataServiceAdvancedOptions != null && vectorOrLabel== LAYER_TYPE.label && ((geometryType==Constants.GEO_TYPE.POLYGON)||(geometryType==Constants.GEO_TYPE.MULTIPOLYGON))){
            return new ScreenLoctionPolygonLabel(dataServiceAdvancedOptions.getSinglePolygonLabelLevel());
        }else {
            // Used for vector layers, for labels on points or collections, and whenever no level
            // was found.
            return new ScreenLoctionVector();
        }

    }
}
