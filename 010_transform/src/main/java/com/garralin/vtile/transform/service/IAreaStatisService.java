package com.garralin.vtile.transform.service;

import com.garralin.vtile.model.vector_service.IVectorService;

/**
 * @Description: 地区筛选接口
 */

public interface IAreaStatisService {

    /**
     * 返回地区筛选或统计结果
     * @param service
     * @param dataLayerName 数据集名称
     * @param areaType      地区类型
     * @param filterStr     过滤字符串
     * @param spatialFilter  范围空间过滤
     * @param ids           编码过滤
     * @return
     * @throws Exception
     */
    byte[] getArea(IVectorService service, String dataLayerName, String areaType,String filterStr, String spatialFilter, String ids ) throws Exception;

}
