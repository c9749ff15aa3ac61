package com.garralin.vtile.commons.reflect;

import java.util.Map;

/**
 * JAVABEAN持有器,持有JAVABEAN元数据和方法接口 1.javabean实例化 2.静态生成方式下将含有内部方法实现接口 3.javabean属性、访问方式元数据
 * 4.Field级别的注释
 */
public interface BeanHolder<T> {

	/**
	 * 生成新实例
	 * 
	 * @return
	 */
	public T getNewInstance();

	/**
	 * 获得所有属性，含继承
	 * 
	 * @return
	 */
	public Map<String, FieldHolder> getFieldMap();

	/**
	 * 获得属性
	 * 
	 * @param fieldName
	 * @return
	 */
	public FieldHolder getFieldHolder(String fieldName);

	/**
	 * 获得所有private属性
	 * @return
	 */
	public Map<String, FieldHolder> getPrivateFieldMap();

}
