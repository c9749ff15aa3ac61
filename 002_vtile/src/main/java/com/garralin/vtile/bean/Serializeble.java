/*
 * Requires implementers to provide toBytes, a no-argument method returning a byte array.
 */
package com.garralin.vtile.bean;

public interface Serializeble<Bean> {
	
	public byte[] toBytes();

}
