/*
 * Concrete bean holder that adds nothing; all field discovery happens in the
 * AbstractBeanHolderImpl constructor.
 */
package com.garralin.vtile.commons.reflect.beanHolder;

import com.garralin.vtile.commons.reflect.BeanHolder;

public class BeanHolderImpl<T> extends AbstractBeanHolderImpl<T> implements BeanHolder<T> {

	public BeanHolderImpl(Class<T> clazz) {
		super(clazz);
	}

}
