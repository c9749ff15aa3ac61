/*
 * Per-level settings of a layer: a simplify value for the whole level or one chosen from a
 * feature's column names and values, a filter expression with a per-feature check, the dataset to
 * read, and line cutting parameters. LayerShell builds one LayerLevelShell per LayerLevelBean to
 * serve this interface.
 */
package com.garralin.vtile.model.vector_service.layer;

import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.resources.inmemoryold.IArrayFilter;

public interface ILayerLevel {

    Double getSimplifyForLayerLevel();

    ISimplify[] getSimplifyArr();

    Double getSimplify(String[] colNames, Object[] values);

    Boolean isFeatureSave(String[] colName, Object[] values) throws Exception;

    String getFilterExpression();


    void setFilterExpression(String filterExpression) throws Exception;

    Integer getLevel();

    IArrayFilter getFilter();

    Boolean isVirtual();

    IDataSet getDataSet();
    Integer getLineCutBase();

    Integer getMinCutPixel();

    Integer getMinCutPoint();
}
