/*
 * Requires implementers to provide mark, a no-argument method returning a String.
 */
package com.garralin.vtile.bean;

public interface Markable {

	public String mark();

}
