/*
 * Callback contract whose fire method accepts any number of event objects.
 */
package com.garralin.vtile.commons.event;

public interface IListener {

	//事件监听 可变参数
	void fire(Object... event);
}
