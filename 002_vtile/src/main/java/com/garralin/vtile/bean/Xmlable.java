/*
 * Requires implementers to supply toXml, which returns a String representation.
 */
package com.garralin.vtile.bean;

public interface Xmlable {

	public String toXml();

}
