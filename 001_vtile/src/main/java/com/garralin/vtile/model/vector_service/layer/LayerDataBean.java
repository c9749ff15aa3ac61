/*
 * Plain pair of a layer id and the data service id it reads from. The fields are package-private
 * and nothing is validated.
 */
package com.garralin.vtile.model.vector_service.layer;

public class LayerDataBean {
    String id;
    String dataServiceId;

    public LayerDataBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }
}
