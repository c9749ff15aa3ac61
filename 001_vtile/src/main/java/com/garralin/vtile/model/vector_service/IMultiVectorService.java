package com.garralin.vtile.model.vector_service;

/**
 * 集合了多个单层/单要素服务的服务
 */
public interface IMultiVectorService extends IVectorService, ICacheable {
    /**
     * 获取这个服务所包含的图层名称
     * @return
     */
    String[] getServiceNameArr();
}
