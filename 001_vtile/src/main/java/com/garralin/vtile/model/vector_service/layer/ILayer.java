/*
 * Contract for one vector layer: its id and data service, a begin and end level, a map from level
 * number to per-level settings, label options and the underlying LayerBean. LayerShell implements
 * it.
 */
package com.garralin.vtile.model.vector_service.layer;

import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.spatial.Constants;

import java.util.Map;

public interface ILayer {
    String getId();

    String getDataServiceId();

    Integer getBeginLevel();

    Integer getEndLevel();

    Map<Integer, ILayerLevel> getLevelMap();

    boolean isHaveLabel();

    Label getLabel();

    Boolean getLabelOnly();

    Boolean getCutOutScreen();

    LayerBean getBean();

    Constants.LAYER_TYPE getLayerType();

    IDataService getDataService();
}
