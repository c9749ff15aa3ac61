package com.garralin.vtile.manager.style;

import com.garralin.vtile.manager.IClientManager;
import com.garralin.vtile.model.style.IStyleService;
import com.garralin.vtile.resources.command.QueryFilter;

import java.util.List;

/**
 * 样式管理器接口<p>
 * 
 * 基于IMetaDataStore,实现样式服务的元数据管理
 *
 */
public interface IStyleManager extends IClientManager{
	
	/**
	 * 保存或者注册样式服务的meta数据信息
	 * 
	 * @param style
	 * @throws Exception
	 */
	void save(IStyleService style) throws Exception;
	
	/**
	 * 根据ids删除指定meta数据
	 * @param ids
	 * @throws Exception
	 */
	void remove(String[] ids) throws Exception;

	/**
	 * 根据指定样式服务id和版本，获取当前meta数据信息
	 * 
	 * @param serviceId
	 * @param version
	 * @return
	 */
	IStyleService get(String serviceId, String version);
	
	/**
	 * 检查该id對於的版本是否一致
	 * 
	 * @param id
	 * @param currentVersion
	 * @param owner
	 */
	boolean checkVersion(String id,String currentVersion,String owner);
	
	/**
	 * 获取格式化后的meta json字符串
	 * 
	 * @param id
	 * @return
	 */
    String getJSON(String id);

    /**
     * 更新meta数据
     * @param serviceO
     * @throws Exception
     */
	void update(IStyleService serviceO) throws Exception;

	/**
	 * 根据查询条件，返回满足条件的meta数据信息
	 * 
	 * @param filter
	 * @return
	 */
	List<IStyleService> list(QueryFilter filter);


}
