/*
 * Builds a name-indexed map of FieldHolder objects when constructed and answers lookups from it
 * afterwards. The constructor runs three passes in order. First come the JavaBean properties found
 * by the JDK Introspector. Next come public instance fields that no property already covers. Last
 * comes a separate map of this class's declared instance fields, merged with the superclass
 * holder's map. Each entry is a FieldHolderImpl made through the two createFieldHolder overloads,
 * which subclasses may override. New bean instances are made here with the class's no-argument
 * constructor.
 */
package com.garralin.vtile.commons.reflect.beanHolder;

import com.garralin.vtile.commons.reflect.Bean;
import com.garralin.vtile.commons.reflect.BeanHolder;
import com.garralin.vtile.commons.reflect.FieldHolder;
import com.garralin.vtile.commons.reflect.beanHolder.FieldHoder.FieldHolderImpl;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * JAVA BEAN 持有器
 */
public abstract class AbstractBeanHolderImpl<T>
		implements
			BeanHolder<T> {

	protected Class<T> clazz;

	protected BeanInfo beanInfo;

	/**
	 * Holders keyed by property name; filled by the constructor and returned as is by getFieldMap
	 * and getFieldHolder.
	 */
	protected HashMap<String, FieldHolder> fieldHolderMap = new HashMap<String, FieldHolder>();
	
	/**
	 * Declared instance fields of this class plus those copied from the superclass holder;
	 * returned by getPrivateFieldMap.
	 */
	protected HashMap<String, FieldHolder> privateFieldHolderMap = new HashMap<String, FieldHolder>();

	public AbstractBeanHolderImpl(Class<T> clazz) {
		this.clazz = clazz;
		// 初始化beanInfo
		try {
			beanInfo = Introspector.getBeanInfo(clazz);
		} catch (IntrospectionException e) {
			e.printStackTrace();
			// Introspection failure becomes an unchecked BeanNotFindException, so no holder is
			// ever built without beanInfo.
			throw new BeanNotFindException(clazz.getName());
		}
		PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
		for (PropertyDescriptor propertyDescriptor : props) {
			String propertyName = propertyDescriptor.getName();

			// Skips the read-only property that Introspector reports for Object.getClass().
			if (propertyName.equalsIgnoreCase("class")) {
				continue;
			}

			FieldHolder fieldHolder = createFieldHolder(propertyDescriptor);
			fieldHolderMap.put(propertyName, fieldHolder);
		}
		// Runs after the property pass, so a getter/setter-backed holder wins over a direct-field
		// holder of the same name.
		addPublicFields(fieldHolderMap);
		
		privateFieldHolderMap(privateFieldHolderMap);
	}

	/**
	 * Takes every non-static field declared by this class, whatever its visibility; the parameter
	 * it fills is the private map passed in by the constructor.
	 */
	protected void privateFieldHolderMap(HashMap<String, FieldHolder> fieldHolderMap) {
		Field[] fieldArray = clazz.getDeclaredFields();
		for (Field field : fieldArray) {
			if (Modifier.isStatic(field.getModifiers())) {// 静态属性过滤
				continue;
			}
			String name = field.getName();
			
			FieldHolder fieldHolder = fieldHolderMap.get(name);
			if (fieldHolder == null) {
				// 创建新的属性持有器 加入缓存
				fieldHolder = createFieldHolder(field);
				fieldHolderMap.put(name, fieldHolder);
			}
		}
		
		//从父类取
		Class<?> superClass = clazz.getSuperclass();
		if(superClass != null) {
			// The cast requires the superclass holder to be a BeanHolderImpl, whose map was filled
			// by this same step, so ancestors' declared fields come along; the walk ends where
			// getSuperclass returns null.
			BeanHolderImpl beanHolderImpl =(BeanHolderImpl<?>) Bean.getBeanHolder(superClass);
			privateFieldHolderMap.putAll(beanHolderImpl.privateFieldHolderMap);
		}
	}

	protected void addPublicFields(HashMap<String, FieldHolder> fieldHolderMap) {
		// getFields returns public fields, inherited ones included; only names not yet in the map
		// get a field-backed holder.
		Field[] fieldArray = clazz.getFields();
		for (Field field : fieldArray) {
			if (Modifier.isStatic(field.getModifiers())) {// 静态属性过滤
				continue;
			}
			String name = field.getName();
			FieldHolder fieldHolder = fieldHolderMap.get(name);
			if (fieldHolder == null) {
				// 创建新的属性持有器 加入缓存
				fieldHolder = createFieldHolder(field);
				fieldHolderMap.put(name, fieldHolder);
			}
			
		}
	}

	protected FieldHolder createFieldHolder(PropertyDescriptor propertyDescriptor) {
		return new FieldHolderImpl<T>(propertyDescriptor, clazz, this);
	}

	protected FieldHolder createFieldHolder(Field field) {
		return new FieldHolderImpl<T>(field, clazz, this);
	}

	/**
	 * 属性搜索，如果该属性为父类属性,父类同样需要可以递归
	 * 
	 * @param fieldName
	 * @return
	 */
	protected Field getFieldByName(Class clazz, String fieldName,
			Boolean findParent) {
		// Returns null for a null class, or when the name is missing and findParent is false; with
		// findParent it climbs superclasses until found or the chain ends.
		Field f = null;
		if (clazz == null)
			return null;
		try {
			f = clazz.getDeclaredField(fieldName);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchFieldException e) {
			// 找父类
			if (findParent) {
				f = getFieldByName(clazz.getSuperclass(), fieldName, findParent);
			}
		}
		return f;
	}

	public FieldHolder getFieldHolder(String fieldName) {
		return getFieldMap().get(fieldName);
	}

	public Map<String, FieldHolder> getFieldMap() {
		return fieldHolderMap;
	}

	/**
	 * 利用JDK方式生成对象
	 */
	public T getNewInstance() {
		// Needs an accessible no-argument constructor; any reflective failure is printed and null
		// is returned, so callers must handle null.
		try {
			clazz.newInstance();

			return clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Map<String, FieldHolder> getPrivateFieldMap() {
		return privateFieldHolderMap;
	}

	public static void main(String[] args) {
		
		// Demo that prints the declared-field holders collected for Exception.
		BeanHolder<Exception> beanHolder = new BeanHolderImpl<Exception>(Exception.class);
		
		Map<String, FieldHolder> fieldMap = beanHolder.getPrivateFieldMap();
		
		System.out.print(fieldMap);
	}
}
