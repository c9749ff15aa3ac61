/*
 * Contract for dataset queries against a vector service layer: paged rows, a filtered count and a
 * field description, each returned as bytes; DataSetService implements it and reads a null level
 * as the layer's first configured level.
 */
package com.garralin.vtile.transform.service;

import com.garralin.vtile.model.vector_service.IVectorService;

public interface IDataSetService {

    byte[] getDataSetData(IVectorService service, String dataLayerName, String filterStr, String spatialFilter, String fields, String ids, Integer start, Integer limit, Integer level, Boolean withGeometry, Boolean withExtent, Boolean withCenter)  throws Exception ;

    byte[] getDataSetDataCount(IVectorService service, String dataLayerName, String filterStr, String spatialFilter,String ids, Integer level)  throws Exception ;

    byte[] getDataSetInfo(IVectorService service, String dataLayerName, Integer level)  throws Exception ;
}
