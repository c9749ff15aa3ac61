/*
 * Generic contract producing a T from a String; fromXML may throw any Exception.
 */
package com.garralin.vtile.bean;

public interface XmlableBuilder<T> {
	
	public T fromXML(String xml) throws Exception;

}
