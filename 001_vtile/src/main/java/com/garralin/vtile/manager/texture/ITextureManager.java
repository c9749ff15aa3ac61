package com.garralin.vtile.manager.texture;

import com.garralin.vtile.manager.IMetaDataManager;
import com.garralin.vtile.model.texture.ITextureService;

import java.util.List;

/**
 * listByIds takes the ids as one String, while remove and listTextures take arrays; remove also
 * accepts names.
 */
public interface ITextureManager extends IMetaDataManager<ITextureService>{
	
	/**
	 * 添加新的纹理
	 * @param textures
	 * @throws Exception
	 */
	public void add(List<ITextureService> textures) throws Exception;
	
	/**
	 * 根据ID删除对应的纹理数据（同时会移除本地纹理池中的纹理数据）
	 * 
	 * @param idsOrNames
	 * @throws Exception
	 */
	public void remove(String[] idsOrNames) throws Exception;
	
	/**
	 * 返回 纹理目录 json数组字符串
	 * @param ids
	 * @return
	 */
	public String listByIds(String ids);
	
	/**
	 * 返回所有纹理的公共对象
	 * @param ids
	 * @return
	 */
	List<ITextureService> listTextures(String[] ids);
	
	/**
	 * 清除dirty标志
	 * @param id
	 * @throws Exception
	 */
	public void clearDirty(String id) throws Exception;

}
