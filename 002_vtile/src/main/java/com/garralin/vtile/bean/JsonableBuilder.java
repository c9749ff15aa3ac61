/*
 * Generic contract building a T from a String; fromJson may throw any Exception.
 */
package com.garralin.vtile.bean;

public interface JsonableBuilder<T> {
	
	public T fromJson(String json) throws Exception;

}
