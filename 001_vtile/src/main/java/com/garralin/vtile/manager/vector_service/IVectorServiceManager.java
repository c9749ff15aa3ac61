package com.garralin.vtile.manager.vector_service;

import com.garralin.vtile.manager.abstractclass.IServiceManager;
import com.garralin.vtile.model.vector_service.IVectorService;

/**
 * Its checkVersion takes no owner, unlike the one in IStyleManager.
 */
public interface IVectorServiceManager  extends IServiceManager<IVectorService>{

	/**
	 * 检查该id對於的版本是否一致
	 * 
	 * @param id
	 * @param currentVersion
	 * @return
	 */
	boolean checkVersion(String id,String currentVersion);
	
	/**
	 * 彻底删除service
	 * @param id
	 * @throws Exception
	 */
	void unRegisterCascade(String id) throws Exception;
	
	/**
	 * Returns the keys as one String, not a collection.
	 */
	String getCachedKeys();
}
