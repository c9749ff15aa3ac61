/*
 * Concrete field holder that only forwards to the two AbstractFieldHolderImpl constructors: one
 * for an introspected bean property, one for a raw Field read and written directly.
 */
package com.garralin.vtile.commons.reflect.beanHolder.FieldHoder;

import com.garralin.vtile.commons.reflect.BeanHolder;
import com.garralin.vtile.commons.reflect.FieldHolder;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

@SuppressWarnings("unchecked")
public class FieldHolderImpl<T> extends AbstractFieldHolderImpl<T> implements FieldHolder {

	public FieldHolderImpl(PropertyDescriptor propertyDescriptor, Class<T> clazz,
			BeanHolder<T> beanHolder) {
		super(propertyDescriptor, clazz, beanHolder);
	}

	public FieldHolderImpl(Field field, Class<T> clazz,
			BeanHolder<T> beanHolder) {
		super(field, clazz, beanHolder);
	}
	

}
