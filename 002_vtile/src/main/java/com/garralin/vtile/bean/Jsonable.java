/*
 * Requires implementers to supply toJson, which returns a String representation.
 */
package com.garralin.vtile.bean;

public interface Jsonable {

	public String toJson();

}
