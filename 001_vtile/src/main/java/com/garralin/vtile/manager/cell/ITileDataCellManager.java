/*
 * Tile-service contract layered on IClientManager. Most operations take the Netty
 * ChannelHandlerContext and the raw request bytes, and return nothing. Only getDataSetInfo and
 * getArea hand back a byte array directly to the caller.
 */
package com.garralin.vtile.manager.cell;

import com.garralin.vtile.manager.IClientManager;

import io.netty.channel.ChannelHandlerContext;

/**
 * 瓦片分发策略 按照瓦片来 分发服务  
 */
public interface ITileDataCellManager extends IClientManager{

	/**
	 * @param ctx
	 * @param request
	 * @throws Exception
	 */
	void getData(String dataid,String layerName,String style, String filter, Integer zoom, Integer row, Integer col, String strategy, Boolean isCache,Integer gridSize,Integer gridIndex,io.netty.channel.ChannelHandlerContext ctx, byte[] request) throws Exception;

	
	/**
	 * 数据集数据下载传输
	 * @param ctx
	 * @param request
	 * @throws Exception
	 */
	void getDataSetData(String dataid, String layerName, String style, String fields, String filter, String strategy, Integer zoom,
			Integer offset, Integer limit, Boolean isCache, Boolean iscache,Boolean isCounted,io.netty.channel.ChannelHandlerContext ctx,
			byte[] request) throws Exception;
	
	/**
	 * Counting takes the same dataset selectors as getDataSetData, but has no strategy, offset,
	 * limit or cache flags.
	 */
	void getDataSetDataCount(String dataid,String layerName,String style, String fields, String filter, Integer zoom,io.netty.channel.ChannelHandlerContext ctx, byte[] request) throws Exception;
	
	/**
	 * Synchronous lookup: the result comes back as bytes instead of being written through a
	 * channel.
	 */
	byte[] getDataSetInfo(String dataid, String layerName, Integer zoom) throws Exception;
	
	/**
	 * Channel-driven counterpart of getArea. It has no filter parameter and declares no checked
	 * exception.
	 */
	void getAreaAsync(String dataid, String layerName, String style,String fields, String fileName,io.netty.channel.ChannelHandlerContext ctx, byte[] request) ;
	
	/**
	 * Blocking variant that also accepts a filter and returns the produced bytes.
	 */
	byte[] getArea(String dataid, String layerName, String style,String fields, String filter, String fileName) throws Exception ;

	/**
	 * Identifies the request to cancel only through the channel context and request bytes.
	 */
	void cancelRequest(io.netty.channel.ChannelHandlerContext ctx, byte[] request) throws Exception;
	
	/**
	 * 获取实时Profiling统计数据
	 * @param ctx
	 * @param request
	 */
	void getRealtimeProfilingData(String instanceId, io.netty.channel.ChannelHandlerContext ctx, byte[] request);
	
	/**
	 * 恢复被冻结的服务
	 * @param dataSetId
	 * @param ctx
	 * @param request
	 */
	void recoverFrozenService(String dataSetId, io.netty.channel.ChannelHandlerContext ctx, byte[] request);

	/**
	 * 获取数据源连接池指标
	 * @param ctx
	 * @param request
	 */
	void getDatasourcePoolMetrics(io.netty.channel.ChannelHandlerContext ctx, byte[] request);
}
