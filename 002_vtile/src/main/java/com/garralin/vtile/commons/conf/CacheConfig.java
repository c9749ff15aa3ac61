/*
 * Process-wide static settings: a mutable metadata table cache switch and a fixed cache data
 * source identifier.
 */
package com.garralin.vtile.commons.conf;

public class CacheConfig {
    /**
     * 是否启用元数据缓存
     */
	public static Boolean ENABLE_META_HTABLE_CACHE = false;

    /**
     * 缓存数据源的ID
     */
	public static final String DEFAULT_CACHE_DATASOURCE_ID = "cache_datasource";
}
