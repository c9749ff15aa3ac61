package com.garralin.vtile.resources.datatable.db.operate;

import com.garralin.vtile.resources.datatable.operate.ITableOperator;

/**
 * 基于关系型数据库的数据表表结构信息构建器
 */
public interface IDBTableOperator extends ITableOperator {}
