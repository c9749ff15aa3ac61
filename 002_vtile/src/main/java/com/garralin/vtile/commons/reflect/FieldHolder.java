/*
 * Contract for one bean property: its name, type, annotations, owning bean holder, and the read
 * and write invokers behind getValue and setValue. The enum and the int constants describe two
 * separate traits: whether a real field backs the property, and whether that field is declared on
 * the class itself or on a superclass. Equal values such as FIELD_TYPE_SELF and FIELD_TYPE_NATURE
 * therefore belong to different attributes.
 */
package com.garralin.vtile.commons.reflect;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * 属性持有器
 */
public interface FieldHolder {

	/**
	 * 获得读取Invoker
	 * 
	 * @return
	 */
	public Invoker getReaderInvoker();

	/**
	 * 获得写入Invoker
	 * 
	 * @return
	 */
	public Invoker getWriteInvoker();

	/**
	 * 获得属性名
	 * 
	 * @return
	 */
	public String getFieldName();

	/**
	 * 获得所属BEAN的持有器
	 * 
	 * @return
	 */
	public BeanHolder<?> getBeanHolder();

	/**
	 * 获得所有注释
	 */
	public <T extends Annotation> Map<Class<T>, Annotation> getAnnotations();

	/**
	 * 获得具体注释
	 */
	public <T extends Annotation> T getAnnotation(Class<T> T);

	/**
	 * 获得属性类型
	 * 
	 * @return
	 */
	public Class<?> getFieldType();

	/**
	 * 是否为抽象字段
	 * 
	 * @return
	 */
	public Boolean isAbstract();

	public void setValue(Object o, Object value) throws Exception;

	public Object getValue(Object o) throws Exception;

	/**
	 * 属性类型 静态or转态
	 */
	public enum FIELD_TYPE {
		/**
		 * 真实字段
		 */
		FIELD_TYPE_NATURE,
		/**
		 * 虚拟字段(get|set)方法
		 */
		FIELD_TYPE_ABSTRACT,
		/**
		 * 自身继承
		 */
		FIELD_TYPE_SELF,
		/**
		 *父类继承
		 */
		FIELD_TYPE_PARENT;
	}

	/**
	 * 真实字段
	 */
	public final static int FIELD_TYPE_NATURE = 0;

	/**
	 * 虚拟字段(get|set)方法
	 */
	public final static int FIELD_TYPE_ABSTRACT = 1;

	/**
	 * 自身继承
	 */
	public final static int FIELD_TYPE_SELF = 0;

	/**
	 * 父类继承
	 */
	public final static int FIELD_TYPE_PARENT = 1;

}
