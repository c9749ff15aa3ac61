/*
 * Holds process-wide tile, MongoDB, PostgreSQL, query timeout and threading settings as plain
 * public static fields that callers read and assign directly. None of the tunable fields is final
 * or volatile, and nothing here validates them, so whatever value is assigned at startup replaces
 * the default shown for every later reader.
 */
package com.garralin.vtile.commons.conf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalTileSettings {
	private static Logger logger = LoggerFactory.getLogger(GlobalTileSettings.class);
	
	//瓦片配置项
	public static boolean bAccurateIntersect = false; // 瓦片是否进行精确相交判断
	public static boolean bAccurateCut = false; // 瓦片是否进行精确裁切

	// 主节点mongo配置
	public static Boolean ENABLE_MONGO_SHARDING = false; // 是否启用mongo分片
	public static int CUT_LEVEL_SPAN=0; // 大于此层级会进行分表

	public static boolean USE_MONGOTILE_ACCELERATE = true; // 是否启用mongoTile 集合的没有要素瓦片 db加速

	public static int UTFGRID_SYNC_TIMEOUT_MILLIS = 0;// 同步等待utf获取超时时间
	public static boolean ENABLE_UTFTASK_RETRY = true;// UTF格网任务失败时是否重试

	public static boolean SHOW_ERROR_DATA = false; // 瓦片解析错误时,打印出对应的要素数据，同时将数据填充到瓦片的name字段上

	// mongo连接池配置
	public static int MGPOOL_MAX = -1;
	public static int MGPOOL_MIN = -1;
	public static int MGPOOL_IDLE_TIMEOUT_MS = -1;
	public static int MG_SCROLL_PAGESIZE = 0;// 默认每页返回个数
	public static boolean MG_WRITECONCERN_DEFAULT = false;// 是否使用默认的writeConcern，若否则使用
														// ACKNOWLEDGED

	public static int PG_FETCH_PAGESIZE = 0;// 默认每页返回个数

	public static int DB_QUERY_TIMEOUT_SECONDS = 0;// 矢量数据库查询超时时间

	public static Boolean DISABLE_INGRID_MULTITHREAD = false;

	public static Integer REALTIME_TILE_THREAD_COUNT = 0; // 实时瓦片线程池线程数

	/**
	 * 3600 * 1000 = 3,600,000 milliseconds per tile.
	 */
	public static int PER_TILE_TIMEOUT_MS = 3600 * 1000; // 每张瓦片的超时时间 单位毫秒 一个小时
	public static int RTT_FROZEN_TIMEOUT_MS = -1;

}
