/*
 * Read-only view of a dataset: query settings (attribute filter, sort field and direction, spatial
 * filter) plus the schema of its backing data service (fields, id and spatial field, geometry
 * type, data source). DataSetShell implements it, and ILayerLevel hands one out per level.
 */
package com.garralin.vtile.model.vector_service.dataset;

import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_source.IDataSourceInService;
import com.garralin.vtile.resources.datatable.IField;
import com.garralin.vtile.spatial.Constants;

import java.util.Map;

public interface IDataSet {
    String getFilter();

    String getSortFiled();

    String getSort();

    String getSpatialFilter();

    Map<String, IField> getFieldsMap();

    String getIdField();

    String getSpatialField();

    Constants.GEO_TYPE getGeometryType();

    IDataSourceInService getDataSource();

    String[] getFieldsArr();

    IDataService getDataService();
}
