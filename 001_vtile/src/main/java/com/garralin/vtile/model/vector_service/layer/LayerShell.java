/*
 * Serves a LayerBean through ILayer, combining it with the client and a map from dataset id to
 * DataSetBean. At construction it turns every LayerLevelBean in the bean's level map into a
 * LayerLevelShell keyed by level, passing along the client and the dataset map. Later calls return
 * that same map. The data service is found by looking up the layer's own id in the dataset map and
 * then asking the client's data service manager, anew on each call.
 */
package com.garralin.vtile.model.vector_service.layer;

import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.dataset.DataSetBean;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.Constants;

import java.util.Map;
import java.util.stream.Collectors;

public class LayerShell implements ILayer {

    protected LayerBean layer;
    protected Client client;
    protected Map<String, DataSetBean> dataSetHashMap;
    protected Map<Integer, ILayerLevel> layerLevelMap;

    public LayerShell(Client client, LayerBean layer, Map<String, DataSetBean> map) {
        this.client = client;
        this.layer = layer;
        this.dataSetHashMap = map;
        // Must run after client and dataSetHashMap are assigned, since the level shells are built
        // from them. A null levelMap fails here with a NullPointerException.
        this.layerLevelMap = this.createLayerLevelMap(this.layer.levelMap);
    }


    protected Map<Integer, ILayerLevel> createLayerLevelMap(Map<Integer, LayerLevelBean> levelMap) {
        return levelMap.entrySet().stream().map(entry -> {
            LayerLevelBean layerLevel = entry.getValue();
            // A checked exception from the LayerLevelShell constructor is rethrown unchecked so it
            // can leave the lambda, which aborts construction of the whole layer.
            try {
                LayerLevelShell layerLevelShell = new LayerLevelShell(client, layerLevel, this.dataSetHashMap);
                return layerLevelShell;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toMap(LayerLevelShell::getLevel, (layerLevelShell) -> layerLevelShell));
    }


    public String getId() {
        return this.layer.getId();
    }

    @Override
    public String getDataServiceId() {
        // The layer id doubles as the dataset key. When no dataset has that id, this returns null.
        String layerId = this.layer.getId();
        if (this.dataSetHashMap.containsKey(layerId)) {
            return this.dataSetHashMap.get(layerId).getDataServiceId();
        }
        return null;
    }

    /**
     * Not cached: each call asks the manager again, and a null id from getDataServiceId is passed
     * to it as is.
     */
    public IDataService getDataService() {
        String dataServiceId = this.getDataServiceId();
        return client.getDataServiceManager().get(dataServiceId);
    }

    public Integer getBeginLevel() {
        return this.layer.getBeginLevel();
    }

    public Integer getEndLevel() {
        return this.layer.getEndLevel();
    }

    public Map<Integer, ILayerLevel> getLevelMap() {
        return this.layerLevelMap;
    }

    public boolean isHaveLabel() {
        return this.layer.haveLabel;
    }

    public Label getLabel() {
        return this.layer.label;
    }

    public Boolean getLabelOnly() {
        return this.layer.labelOnly;
    }

    public Boolean getCutOutScreen() {
        return this.layer.getCutOutScreen();
    }

    public LayerBean getBean() {
        return this.layer;
    }

    public Constants.LAYER_TYPE getLayerType() {
        return this.layer.getLayerType();
    }
}
