/*
 * Holds one public non-final static Integer, starting at zero, that any code may reassign.
 */
package com.garralin.vtile.commons.concurrent;

public class ThreadPoolConf {

	public static Integer REALTIME_TILE_THREAD_COUNT = 0;//取tile的线程数

}
