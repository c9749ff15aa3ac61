package com.garralin.vtile.model.vector_service;

/**
 * 投影配置
 */
public class ProjConfigBean {
    /**
     * 是否需要投影
     */
    public boolean isProject;
    /**
     * 目标投影srid
     */
    public Integer tSrid;

}
