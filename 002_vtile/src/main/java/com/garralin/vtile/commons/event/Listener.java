/*
 * Callback contract whose fire method accepts any number of arguments, including none.
 */
package com.garralin.vtile.commons.event;

public interface Listener {

	public void fire(Object... obj);

}
