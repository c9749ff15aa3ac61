/*
 * Data-service management contract: renaming by service object and registration without the
 * connection check, added to the generic service-manager operations.
 */
package com.garralin.vtile.manager.data_service;

import com.garralin.vtile.manager.abstractclass.IServiceManager;
import com.garralin.vtile.model.data_service.IDataService;

public interface IDataServiceManager extends IServiceManager<IDataService>{

	void rename(IDataService dataService, String newName) throws Exception;

	/**
	 * 添加服务 不进行数据库连接检测
	 * @param dataService
	 * @throws Exception 
	 */
	void registerNoCheck(IDataService dataService) throws Exception;
}
