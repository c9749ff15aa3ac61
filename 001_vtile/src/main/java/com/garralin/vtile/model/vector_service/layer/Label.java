/*
 * Label settings for a layer: a label type, one filter, and optional filters keyed by level as
 * strings. LABEL_TYPE comes from the model package Constants, not the spatial Constants used by
 * the layer interfaces.
 */
package com.garralin.vtile.model.vector_service.layer;

import com.garralin.vtile.model.Constants;

import java.util.Map;

public class Label {
    private Constants.LABEL_TYPE type;
    private String filter;
    private Map<String, String> levelFilters;

    public String getFilter() {
        return this.filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Constants.LABEL_TYPE getType() {
        return this.type;
    }

    public void setType(Constants.LABEL_TYPE type) {
        this.type = type;
    }

    public Map<String, String> getLevelFilters() {
        return this.levelFilters;
    }

    /**
     * Takes the level as a string key, such as "5" rather than the integer 5. It returns null both
     * when no map is set and when the level has no entry, so callers cannot tell those two cases
     * apart.
     */
    public String getFilterAtLevel(String level) {
        return null != this.levelFilters ? this.levelFilters.get(level) : null;
    }

    public void setLevelFilters(Map<String, String> levelFilters) {
        this.levelFilters = levelFilters;
    }

}
