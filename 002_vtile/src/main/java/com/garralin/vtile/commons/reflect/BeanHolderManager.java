package com.garralin.vtile.commons.reflect;

/**
 * JAVABEAN持有器管理接口
 */
public interface BeanHolderManager {

	/**
	 * 获得JAVA BEAN持有器
	 * @param beanClass
	 * @return
	 */
	public <T>BeanHolder<T> getBeanHolder(Class<T> beanClass);
	
	/**
	 * 注册JAVA BEAN持有器
	 * @param beanClass
	 * @param holder
	 * @param isReplace
	 */
	public <T>void registerBeanHolder(Class<T> beanClass, BeanHolder<T> holder, Boolean isReplace);
	
	/**
	 * 获得新的持有器(不做缓存)
	 * @param beanClass
	 * @return
	 */
	public <T>BeanHolder<T> createBeanHolder(Class<T> beanClass);
}
