/*
 * Wraps a DataSetBean together with the data service it names, so IDataSet callers get query
 * settings from the bean and field, id, geometry and data source details from the service. The
 * constructor resolves the service at once through the client's data service manager and throws if
 * none is found. Filter and sort getters delegate to the bean. Schema getters delegate to the held
 * service.
 */
package com.garralin.vtile.model.vector_service.dataset;

import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_source.IDataSourceInService;
import com.garralin.vtile.resources.datatable.IField;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.Constants;

import java.util.Map;

public class DataSetShell implements IDataSet {
    protected DataSetBean dataSet;
    protected Client client;
    protected IDataService dataService;

    public DataSetShell(Client client, DataSetBean dataSet) {
        this.client = client;
        this.dataSet = dataSet;
        this.setDataService();
    }

    /**
     * Looks the service up only when none is held yet, so later calls keep the first result. The
     * exception message names the missing data service id.
     */
    public void setDataService() {
        if (this.dataService == null) {
            String dataServiceId = this.dataSet.getDataServiceId();
            this.dataService = client.getDataServiceManager().get(dataServiceId);
            if (this.dataService == null) {
                throw new RuntimeException(String.format("数据服务%s不存在", this.dataSet.getDataServiceId()));
            }
        }
    }

    public DataSetBean getDataSet() {
        return this.dataSet;
    }


    public String getFilter() {
        return this.dataSet.getFilter();
    }

    public String getSortFiled() {
        return this.dataSet.getSortFiled();
    }

    public String getSort() {
        return this.dataSet.getSort();
    }

    public String getSpatialFilter() {
        return this.dataSet.getSpatialFilter();
    }


    /**
     * Each schema getter returns null instead of throwing when no service is held; otherwise it
     * returns whatever the service returns.
     */
    public Map<String, IField> getFieldsMap() {
        if (this.dataService == null) {
            return null;
        }
        return this.dataService.getFieldMap();
    }

    public String getIdField() {
        if (this.dataService == null) {
            return null;
        }
        return this.dataService.getIdFieldName();
    }

    public String getSpatialField() {
        if (this.dataService == null) {
            return null;
        }
        return this.dataService.getSpatialFieldName();
    }

    public Constants.GEO_TYPE getGeometryType() {
        if (this.dataService == null) {
            return null;
        }
        return this.dataService.getGeoType();
    }

    public IDataSourceInService getDataSource() {
        if (this.dataService == null) {
            return null;
        }
        return this.dataService.getDataSource();
    }

    /**
     * Comes from the service's getAliasFiledArr, a separate call from getFieldsMap, so neither
     * result is derived from the other here.
     */
    public String[] getFieldsArr() {
        if (this.dataService == null) {
            return null;
        }
        return this.dataService.getAliasFiledArr();
    }

    public IDataService getDataService() {
        return this.dataService;
    }

}
