package com.garralin.vtile.model.vector_service;

/**
 * 标识服务可以更新(覆盖)
 */
public interface IUpdateable {
}
