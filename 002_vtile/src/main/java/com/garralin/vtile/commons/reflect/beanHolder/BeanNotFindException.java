/*
 * Unchecked exception whose message is a fixed prefix followed by the bean name.
 */
package com.garralin.vtile.commons.reflect.beanHolder;

public class BeanNotFindException extends RuntimeException {
	private static final long serialVersionUID = -4170607739541589334L;

	public BeanNotFindException(String beanName) {
		super("没有找到" + beanName);
	}
}
