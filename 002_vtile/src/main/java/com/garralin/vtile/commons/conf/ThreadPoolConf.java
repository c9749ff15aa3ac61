/*
 * Holds a single mutable static thread-count setting, initially zero.
 */
package com.garralin.vtile.commons.conf;

public class ThreadPoolConf {
     public static Integer REALTIME_TILE_THREAD_COUNT = 0; 
}
