package com.garralin.vtile.transform.cellv4;

/**
 * 图层过滤器信息
 *
 */
public class LayerFilterSchema {

	/**
	 * 空缺标识
	 */
    public static final String ALL_EMPTY = "-EMPTY-";
    /**
     * 图层名称
     */
    public String layerName;

    /**
	 * 依据按比例尺定义的要素过滤器（一套过滤器）
	 */
	public String[] baseFilters = new String[31];
	
	
	/**
	 * 依据按比例尺定义的注记过滤器（一套过滤器）
	 */
	public String[] labelFilters = new String[31];

}
