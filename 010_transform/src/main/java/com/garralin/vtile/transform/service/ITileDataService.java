/*
 * Contract for producing one tile's bytes from a service, an optional layer name, a grid and tile
 * coordinates, with an extra filter and paging.
 */
package com.garralin.vtile.transform.service;

import com.garralin.vtile.model.vector_service.IVectorService;

/**
 * @Description: 瓦片图层切割服务接口
 */
public interface ITileDataService {

    byte[] getData(IVectorService service, String layerName, String typeStr, String gridStr,
                   Integer x, Integer y, Integer level, String filter, Boolean cut, Integer start, Integer limit) throws Exception;
}
