/*
 * Serves tile, dataset, count, area-statistics and diagnostics requests that arrive over a
 * websocket channel. Each answer is a binary frame made of the request mark bytes, a status byte
 * (1 for success, 0 for failure) and a payload of result bytes or a UTF-8 message. The tile,
 * dataset, count and area handlers run on a fixed thread pool, and the two diagnostics handlers
 * run on the common fork-join pool. Services are looked up through the vector service manager,
 * which init() takes from the client, so setClient and then init must run before any request.
 * Three concurrent maps are shared across pool threads: cancelled request ids, per-service
 * statistics and freeze timestamps, which together let repeated tile failures freeze a service for
 * a timeout when profiling is enabled.
 */
package com.garralin.vtile.transform.service;

import com.alibaba.fastjson.JSON;
import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.diagnose.ProfilingUtil;
import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.manager.cell.ITileDataCellManager;
import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.service.httpstatistic.RealtimeTileReqeustStatis;
import com.garralin.vtile.transform.service.impl.AreaStatisService;
import com.garralin.vtile.transform.service.impl.DataSetService;
import com.garralin.vtile.transform.service.impl.TileDataService;
import com.garralin.vtile.transform.tools.NamedThreadFactory;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取数据区域单元,数据显示层级的数据的管理类
 */
public class TileDataCellManager implements ITileDataCellManager {

    private Logger logger = LoggerFactory.getLogger(TileDataCellManager.class);

    protected Client client;

    /**
     * 服务管理器，用来获取服务对象
     */
    protected IVectorServiceManager vectorServiceManager;

    /**
     * 执行任务的线程池
     */
    protected ExecutorService taskExecutorService;

    /**
     * 区域统计的服务
     */
    protected IAreaStatisService areaStatisService;

    /**
     * 切片服务
     */
    protected ITileDataService tileDataService;

    /**
     * 数据集服务
     */
    protected IDataSetService dataSetService;

    // 用户取消的请求ID字典
    private ConcurrentHashMap<String, Boolean> _cancelMap;

    // 直连请求统计字典，键是地图服务名，值是对应的统计信息
    private ConcurrentHashMap<String, RealtimeTileReqeustStatis> _statisMap;

    // 需要冻结的服务名字典，键是服务名，值是冻结时刻
    private ConcurrentHashMap<String, Long> _frozenServices;

    /**
     * Static, so every instance shares one freeze length. checkFrozen compares elapsed
     * milliseconds against it, and the default of 1000 * 60 * 60 * 2 is 7,200,000 ms.
     */
    private static int FROZEN_TIMEOUT = 1000 * 60 * 60 * 2;  // 冻结时长：默认2个小时

    /**
     * The exception count must be strictly greater than this, so the 11th counted failure of a
     * service is the first one that freezes it.
     */
    private static final int MAX_FAILS_TO_FROZEN = 10;  // 最大失败次数，超过则冻结服务

    /**
     * Requested limits are clamped to this value. For example, 0 or -1 becomes 30000, 50000
     * becomes 30000, and 500 stays 500.
     */
    private static final int MAX_FEATURES_LIMIT = 30000; // 请求时允许的最大返回要素限制

    /**
     * 设置直连服务冻结超时毫秒数，默认2小时
     * @param timeoutMs
     */
    public static void setFrozenTimeoutMS(int timeoutMs) {
        // Rejects zero and negative values by throwing. Because the field is static, an accepted
        // value takes effect for all instances at once.
        if(timeoutMs <= 0) {
            throw new RuntimeException("无效的冻结时长参数：" + timeoutMs);
        }

        FROZEN_TIMEOUT = timeoutMs;

        // A static method cannot use the instance logger field, so it builds its own logger.
        Logger logger = LoggerFactory.getLogger(TileDataCellManager.class);
        logger.info(Log4jUtil.MARKER_DIAG, "设置直连服务冻结超时时长: " + timeoutMs + " ms");
    }

    public TileDataCellManager() {
        // The default is half the processor count, so 8 cores give 4 threads and 1 core gives 0,
        // which is then raised to 1. A positive configured count replaces the default, with no
        // such floor.
        int executorsNum = Runtime.getRuntime().availableProcessors() / 2;
        int customNum = GlobalTileSettings.REALTIME_TILE_THREAD_COUNT;
        if(customNum > 0) {
            executorsNum = customNum;
        }
        else {
            executorsNum = executorsNum < 1 ? 1 : executorsNum;
        }
        // A fixed pool, so tasks beyond the thread count wait in its queue. The casts to
        // ThreadPoolExecutor elsewhere depend on the type this factory method returns.
        taskExecutorService = Executors.newFixedThreadPool(executorsNum, new NamedThreadFactory("TileManagerThread"));
        areaStatisService = new AreaStatisService();
        // The tile data service receives the same thread count as the task pool.
        tileDataService = new TileDataService(executorsNum);
        dataSetService = new DataSetService();

        logger.info(Log4jUtil.MARKER_DIAG, "RealtimeTileManager thread pool size: " + executorsNum);

        this._cancelMap = new ConcurrentHashMap<>();
        this._statisMap = new ConcurrentHashMap<>();
        this._frozenServices = new ConcurrentHashMap<>();

        // setFrozenTimeoutMS is called only for a positive configured value, so an unset or
        // non-positive setting keeps the 2-hour default instead of throwing from the constructor.
        int msTimeout = GlobalTileSettings.RTT_FROZEN_TIMEOUT_MS;
        if(msTimeout > 0) {
            setFrozenTimeoutMS(msTimeout);
        }
    }

    /**
     * Returns as soon as the task is queued. The tile is fetched on the task pool and written to
     * ctx as a frame starting with markByte, so the client matches replies by that mark and not by
     * order.
     */
    @Override
    public void getData(String serverName, String layerName, String type, String gridstr, Integer x, Integer y, Integer level, String filter, Boolean _cut, Integer start, Integer limit, ChannelHandlerContext ctx, byte[] markByte) throws Exception{

        // The future is not kept, so nothing waits on it. Every exception raised inside is caught
        // below and reported on the channel.
        CompletableFuture.supplyAsync(() -> {
            // The mark bytes are decoded with the platform default charset. cancelRequest decodes
            // the same way, so the two strings match as map keys.
            String reqId = new String(markByte);

            try {
                // 检查是否取消请求
                if (checkCancelled(reqId, serverName)) {
                    return null;
                }

                // 检查服务是否冻结
                if(checkFrozen(serverName)) {
                    String errinfo = "服务" + serverName + "已被冻结";
                    // A frozen service gets a status-0 frame with a message. The service is not
                    // called, and no failure is counted.
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{0}, errinfo.getBytes("utf-8"))));
                    return null;
                }

                IVectorService service = vectorServiceManager.get(serverName);
                if (service == null) {
                    // The ServerException goes to the catch block, where errorMessage passes its
                    // text on to the client.
                    throw new ServerException("未找到服务:" + serverName);
                }

                // 设置缺省参数
                int nLimit = limit;
                if(nLimit <= 0 || nLimit > MAX_FEATURES_LIMIT) {
                    nLimit = MAX_FEATURES_LIMIT;
                }

                RealtimeTileReqeustStatis profiling = null;
                // When profiling is off, profiling stays null and no counters change.
                if(ProfilingUtil.isProfilingEnabled()) {
                    profiling = getRealtimeStatis(serverName);
                    profiling.requestCount.incrementAndGet();
                }

                // perfStart is set only when diagnostics are on. The cost below is computed under
                // the same condition, so it never uses the zero start.
                long perfStart = 0;
                if(Log4jUtil.isDiagnoseEnable()) {
                    logger.info(Log4jUtil.MARKER_DIAG, "直连获取{}数据({}_{}_{}) service:{}, layer:{}, start:{}, limit:{}", type, x, y, level, serverName, layerName, start, nLimit);
                    perfStart = System.currentTimeMillis();
                }

                // 获取切片数据
                byte[] data = this.tileDataService.getData(service, layerName, type, gridstr, x, y, level, filter, _cut, start, nLimit);

                // Timing is logged only for non-null data. The maximum cost is updated only when
                // both diagnostics and profiling are enabled.
                if(Log4jUtil.isDiagnoseEnable() && null != data) {
                    long cost = System.currentTimeMillis() - perfStart;
                    logger.info(Log4jUtil.MARKER_DIAG, "({}_{}_{})返回{}数据大小: {} KB, cost: {} ms", x,y,level,type,
                        String.format("%.3f", (data.length*1.0 / 1024)), cost);

                    if(null != profiling ) {
                        profiling.updateMaxTimecost(cost);
                    }
                }

                // 检查是否取消请求
                if (checkCancelled(reqId, serverName)) {
                    return null;
                }

                // Null and empty results both succeed. They get a frame that holds only the mark
                // and status 1.
                if (data != null && data.length != 0) {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1}, data)));
                }
                else {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1})));
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String stackTrace = null;
                try {
                    e.printStackTrace(pw);
                    stackTrace = sw.toString();
                    logger.error(Log4jUtil.MARKER_DIAG, "getData异常." + e.getMessage(), e);
                } finally {
                    pw.close();
                }

                // Every failure logs the pool state, and the log shows whether the pool was backed
                // up when the failure happened.
                printPoolState();

                // Counts the failure toward freezing the service. This runs even if the request
                // turns out to be cancelled just below.
                captureErrorService(serverName, x, y, level);

                // 检查是否取消请求
                String errReqId = null;
                // The service name passed here is null, so a cancellation found on the error path
                // removes the id without counting a timeout.
                if(checkCancelled(reqId, errReqId)) {
                    return null;
                }

                try {
                    // The client receives either the ServerException text or a generic message.
                    // The full stack trace goes only to the server log.
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{0}, errorMessage(e).getBytes("utf-8"))));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }
            }

            // If more than 100 tasks are queued when a task finishes, the pool state is logged
            // again.
            if(((ThreadPoolExecutor)this.taskExecutorService).getQueue().size() > 100) {
                printPoolState();
            }

            return null;
        }, this.taskExecutorService);
    }

    /**
     * Unlike getData, this handler makes no cancel or frozen checks. Its statistics use the key
     * "server/layer": for example, service "roads" with layer "lines" gives "roads/lines".
     * Failures raise that key's exception count but never freeze it, because captureErrorService
     * is not called.
     */
    @Override
    public void getDataSetData(String serverName, String dataLayerName, String filterStr, String spatialFilter, String fields, String ids,
            Integer start, Integer limit, Integer level, Boolean withGeometry, Boolean withExtent, Boolean withCenter,
            ChannelHandlerContext ctx, byte[] markByte){

        CompletableFuture.supplyAsync(() -> {
            try {
                IVectorService service = this.vectorServiceManager.get(serverName);
                if (service == null) {
                    throw new ServerException("未找到服务:" + serverName);
                }

                // This combined key is separate from the plain service-name key used by getData,
                // so dataset counters never reach the freeze threshold of a tile service.
                String svckey = serverName + "/" + dataLayerName;
                RealtimeTileReqeustStatis profiling = null;
                if(ProfilingUtil.isProfilingEnabled()) {
                    profiling = this.getRealtimeStatis(svckey);
                    profiling.requestCount.incrementAndGet();
                }

                // 设置缺省参数
                int nLimit = limit;
                if(nLimit <= 0 || nLimit > MAX_FEATURES_LIMIT) {
                    nLimit = MAX_FEATURES_LIMIT;
                }

                long perfStart = 0;
                if(Log4jUtil.isDiagnoseEnable()) {
                    logger.info(Log4jUtil.MARKER_DIAG,
                            "直连获取空间要素数据 service: {}, layer: {}, filter: {}, level: {}, start: {}, limit: {}, withGeometry: {}.",
                            serverName, dataLayerName, filterStr, level, start, nLimit, withGeometry);
                    perfStart = System.currentTimeMillis();
                }

                //获取要素查询数据
                byte[] data = this.dataSetService.getDataSetData(service, dataLayerName, filterStr, spatialFilter, fields, ids,
                        start, nLimit, level, withGeometry, withExtent, withCenter);

                if(Log4jUtil.isDiagnoseEnable() && null != data) {
                    long cost = System.currentTimeMillis() - perfStart;
                    logger.info(Log4jUtil.MARKER_DIAG, "要素查询获取DataSet数据大小: {} KB, cost: {} ms",
                            String.format("%.3f", (data.length*1.0 / 1024)), cost);
                    if(null != profiling ) {
                        profiling.updateMaxTimecost(cost);
                    }
                }

                if (data != null && data.length != 0) {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1}, data)));
                }
                else {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1})));
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String stackTrace = null;
                try {
                    e.printStackTrace(pw);
                    stackTrace = sw.toString();
                    logger.error(Log4jUtil.MARKER_DIAG, "要素查询异常." + e.getMessage(), e);

                    // The key is rebuilt here because the one in the try block is out of scope.
                    String svckey = serverName + "/" + dataLayerName;
                    RealtimeTileReqeustStatis profiling = null;
                    if (ProfilingUtil.isProfilingEnabled()) {
                        profiling = this.getRealtimeStatis(svckey);
                        profiling.exceptionCount.incrementAndGet();
                    }

                } finally {
                    pw.close();
                }
                try {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{0}, errorMessage(e).getBytes("utf-8"))));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }

            }
            return null;
        }, this.taskExecutorService);
    }

    /**
     * Counts matching features. It keeps no profiling, applies no limit and makes no cancel or
     * frozen checks, but it uses the same frame layout as the other handlers.
     */
    @Override
    public void getDataSetDataCount(String serverName, String dataLayerName, String filterStr, String spatialFilter,
            String ids, Integer level, ChannelHandlerContext ctx, byte[] markByte) throws Exception{

        CompletableFuture.supplyAsync(() -> {
            try {
                IVectorService service = this.vectorServiceManager.get(serverName);
                if (service == null) {
                    throw new ServerException("未找到服务:" + serverName);
                }

                // 获取要素查询个数
                byte[] data = this.dataSetService.getDataSetDataCount(service, dataLayerName, filterStr, spatialFilter, ids, level);
                if (data != null && data.length != 0) {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1}, data)));
                }
                else {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1})));
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String stackTrace = null;
                try {
                    e.printStackTrace(pw);
                    stackTrace = sw.toString();
                    logger.error(Log4jUtil.MARKER_DIAG, "getDataSetDataCount异常." + e.getMessage(), e);
                } finally {
                    pw.close();
                }
                try {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{0}, errorMessage(e).getBytes("utf-8"))));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }

            }
            return null;
        }, this.taskExecutorService);
    }

    /**
     * Runs synchronously on the caller's thread, and any exception, including a missing service,
     * goes to the caller instead of being written to a channel.
     */
    @Override
    public byte[] getDataSetInfo(String serverName, String dataLayerName, Integer level) throws Exception {
        IVectorService service = this.vectorServiceManager.get(serverName);
        if (service == null) {
            throw new ServerException("未找到服务:" + serverName);
        }
        return this.dataSetService.getDataSetInfo(service, dataLayerName, level);
    }

    /**
     * The asynchronous form of getArea. An empty spatial filter fails before the service lookup,
     * and the cache key is always null, so the client gets that failure as a status-0 frame.
     */
    public void getAreaAsync(String serverName, String dataLayerName, String filterStr, String spatialFilter, String fields, ChannelHandlerContext ctx, byte[] markByte){

        CompletableFuture.supplyAsync(() -> {
            try {
                if (StringUtils.isEmpty(spatialFilter)) {
                    throw new ServerException("统计范围不能为空");
                }

                IVectorService service = this.vectorServiceManager.get(serverName);
                if (service == null) {
                    throw new ServerException("未找到服务:" + serverName);
                }

                byte[] data = this.areaStatisService.getArea(service, dataLayerName, filterStr, spatialFilter, fields, null);
                if (data != null && data.length != 0) {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1}, data)));
                }
                else {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1})));
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String stackTrace = null;
                try {
                    e.printStackTrace(pw);
                    stackTrace = sw.toString();
                    logger.error(Log4jUtil.MARKER_DIAG, "getAreaAsync异常." + e.getMessage(), e);
                } finally {
                    pw.close();
                }
                try {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{0}, errorMessage(e).getBytes("utf-8"))));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }

            }
            return null;
        }, this.taskExecutorService);
    }

    /**
     * The synchronous form, which passes the caller's cache key on to the area statistics service.
     * Exceptions go to the caller.
     */
    public byte[] getArea(String serverName, String dataLayerName, String filterStr, String spatialFilter, String fields,String cacheKey) throws Exception{
        if (StringUtils.isEmpty(spatialFilter)) {
            throw new ServerException("统计范围不能为空");
        }

        IVectorService service = this.vectorServiceManager.get(serverName);
        if (service == null) {
            throw new ServerException("未找到服务:" + serverName);
        }

        return this.areaStatisService.getArea(service, dataLayerName,filterStr, spatialFilter,fields,cacheKey);
    }

    @Override
    public void setClient(Client client) {
        // The client must be set before init, because init reads the service manager from it.
        this.client = client;
    }

    @Override
    public void init() {
        // Every handler that looks up a service uses this manager, so requests handled before init
        // fail in the lookup.
        vectorServiceManager = this.client.getVectorServiceManager();
    }

    /**
     * With no executor given, supplyAsync runs this on the common fork-join pool, so the report is
     * not queued behind tile tasks in the task pool.
     */
    @Override
    public void getRealtimeProfilingData(String serverName, ChannelHandlerContext ctx, byte[] markByte) {
        CompletableFuture.supplyAsync(() -> {
            try {
                HashMap<String, Object> profList = new HashMap<>();

                // A null or empty name returns everything: all statistics, the frozen-service
                // timestamps and a snapshot of the task pool.
                if (StringUtils.isEmpty(serverName)) {
                    // 未设定服务名称，则输出所有服务的性能统计信息
                    profList.put("realtimeRequestStatis", this._statisMap);
                    profList.put("frozenServices", this._frozenServices);

                    ThreadPoolExecutor tpool = (ThreadPoolExecutor) this.taskExecutorService;
                    Map thrdStat = new HashMap<String,Integer>();
                    // The core size is reported as the pool size. For a fixed pool they are the
                    // same.
                    thrdStat.put("poolSize", tpool.getCorePoolSize());
                    thrdStat.put("runingCount", tpool.getActiveCount());
                    thrdStat.put("waitingCount", tpool.getQueue().size());
                    // The completed-task count is a long and is narrowed to int for the map.
                    thrdStat.put("finishedCount", (int)tpool.getCompletedTaskCount());
                    profList.put("threadPool", thrdStat);
                }
                else {
                    RealtimeTileReqeustStatis profiling = null;
                    // A named service with no statistics entry gets an "error" field instead of
                    // failing, so the reply still has status 1.
                    if(this._statisMap.containsKey(serverName)) {
                        profiling = this._statisMap.get(serverName);
                    }

                    if(null != profiling) {
                        profList.put(serverName, profiling);
                    }
                    else {
                        profList.put("error", "未找到服务的统计信息："+serverName);
                    }
                }

                // The live concurrent maps are serialized as they are at this moment. Entries may
                // change while the JSON is being built.
                String profilingJson = JSON.toJSONString(profList);

                byte[] bytes = profilingJson.getBytes("utf-8");

                ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1}, bytes)));
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String stackTrace = null;
                try {
                    e.printStackTrace(pw);
                    stackTrace = sw.toString();
                    logger.error(Log4jUtil.MARKER_DIAG, "getRealtimeProfilingData异常." + e.getMessage(), e);
                } finally {
                    pw.close();
                }
                try {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{0}, errorMessage(e).getBytes("utf-8"))));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }

            }
            return null;
        });
    }


    /**
     * Reads the pool counts on every call, but logs only when diagnostics are enabled. It warns
     * when more tasks are queued than the core size: for example, a pool of 4 with 5 waiting gives
     * a warning, and 4 waiting gives an info line.
     */
    public void printPoolState() {
        ThreadPoolExecutor tpool = (ThreadPoolExecutor) this.taskExecutorService;
        int poolSize = tpool.getCorePoolSize();
        int waitingCount = tpool.getQueue().size();
        long finishedCount = tpool.getCompletedTaskCount();

        if(Log4jUtil.isDiagnoseEnable()) {

            String strStat = String.format("直连线程池当前状态：[ 线程池大小 %d  | 活动线程数(运行任务数) %d  | 排队任务数 %d  | 已完成任务数 %d  ]", poolSize,
                    tpool.getActiveCount(), waitingCount, finishedCount);

            if (waitingCount > poolSize) {
                logger.warn(Log4jUtil.MARKER_DIAG, strStat);
            }
            else {
                logger.info(Log4jUtil.MARKER_DIAG, strStat);
            }
        }
    }

    /**
     * Only records the id. A running task notices it at its next checkpoint, before or after the
     * fetch. The id leaves the map only when checkCancelled finds it.
     */
    @Override
    public void cancelRequest(ChannelHandlerContext ctx, byte[] markByte) {
        String reqId = new String(markByte);

        if(Log4jUtil.isDiagnoseEnable()) {
            logger.info("已记录待取消的请求：" + reqId);
        }

        this._cancelMap.put(reqId, true);
    }

    /**
     * Runs synchronously and always answers with a frame. The status is 1 only when a named frozen
     * service was removed or "all" was requested. When profiling is off, the reply has status 0
     * and says no unfreezing is needed.
     */
    @Override
    public void recoverFrozenService(String serviceName, ChannelHandlerContext ctx, byte[] markByte) {
        boolean bok = false;
        String msg = "";

        try {
            if(!ProfilingUtil.isProfilingEnabled()) {
                msg = "profiling未启用，无需解冻";
            }
            else {
                boolean has = _frozenServices.size() > 0 && _frozenServices.containsKey(serviceName);
                // A frozen service named "all" takes the first branch, so only it is removed.
                // Plain "all" clears every frozen entry and resets the exception counts of the
                // services that were frozen.
                if(has || "all".equalsIgnoreCase(serviceName)) {
                    if(has) {
                        _frozenServices.remove(serviceName);
                        resetExceptionCounter(serviceName);
                    }
                    else if("all".equalsIgnoreCase(serviceName)){
                        for(String name : _frozenServices.keySet()) {
                            resetExceptionCounter(name);
                        }
                        _frozenServices.clear();
                    }

                    msg = "已恢复冻结的服务：" + serviceName;
                    logger.info(msg);
                    bok = true;
                }
                else {
                    msg = "缓存中未找到需要解冻的服务：" + serviceName;
                    logger.error(msg);
                }
            }

        }
        catch (Exception e) {
            // Errors are reported to the client in the message text with status 0 and are logged
            // at info level.
            msg = "恢复冻结服务时出错：" + e.getMessage();
            logger.info(msg);
        }

        // bok stays false on every path except a successful recovery, so the client can tell a
        // real unfreeze from a no-op.
        byte flag = (byte)(bok ? 1 : 0);
        try {
            ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{flag}, msg.getBytes("utf-8"))));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 返回给客户端的错误信息，详细堆栈仅记录在服务端日志中
    private static String errorMessage(Exception e) {
        // Only a ServerException with a non-empty message is shown to the client. Any other
        // exception gets the generic text.
        if (e instanceof ServerException && !StringUtils.isEmpty(e.getMessage())) {
            return e.getMessage();
        }
        return "服务端处理请求出错";
    }

    // 检查服务请求是否已经取消
    private boolean checkCancelled(String reqId, String serviceName) {
        // The size test skips the hash lookup when nothing has been cancelled.
        boolean has = _cancelMap.size() > 0 && _cancelMap.containsKey(reqId);
        if(has) {
            // 已取消的请求，不再执行
            _cancelMap.remove(reqId);

            if(Log4jUtil.isDiagnoseEnable()) {
                logger.info("已取消直连请求：" + reqId);
            }

            // A null or empty service name removes the id without counting a timeout for any
            // service.
            if(!StringUtils.isEmpty(serviceName)) {
                captureTimeoutCancelService(serviceName);
            }

        }

        return has;
    }

    // 检查服务是否已冻结
    private boolean checkFrozen(String serviceName) {
        // When profiling is off, no service is ever treated as frozen, even if timestamps remain
        // in the map.
        if(!ProfilingUtil.isProfilingEnabled()) {
            return false;
        }

        boolean has = _frozenServices.size() > 0 && _frozenServices.containsKey(serviceName);
        if(has) {
            Long frozenTime = _frozenServices.get(serviceName);

            // 检查是否已经超时
            if(null == frozenTime) {
                has = false;
            }
            else if(System.currentTimeMillis() - frozenTime > FROZEN_TIMEOUT) {
                logger.info("已恢复冻结的服务：" + serviceName);

                _frozenServices.remove(serviceName);
                resetExceptionCounter(serviceName);

                has = false;
            }
        }

        return has;
    }

    // 捕获直连服务出错统计，累计一定次数后自动进入冻结缓存
    private void captureErrorService(String serverName, Integer x, Integer y, Integer level) {
        // Does nothing unless profiling is enabled, so failures while profiling is off never count
        // toward a freeze.
        if(!ProfilingUtil.isProfilingEnabled()) {
            return;
        }

        RealtimeTileReqeustStatis profiling = this.getRealtimeStatis(serverName);
        if(null == profiling) return;
        int failsCount = profiling.exceptionCount.incrementAndGet();
        // Each failure past the threshold writes a new timestamp, so failures from tasks already
        // in flight restart the freeze window.
        if(failsCount > MAX_FAILS_TO_FROZEN) {  // 超过指定次数后自动添加到冻结缓存中
            this._frozenServices.put(serverName, System.currentTimeMillis());
        }
    }

    // 捕获请求超时被取消的服务的统计信息
    private void captureTimeoutCancelService(String serverName) {
        // The timeout count rises only for cancellations that carry a service name. The null check
        // in checkCancelled ensures getRealtimeStatis returns a record here.
        if(!ProfilingUtil.isProfilingEnabled()) {
            return;
        }

        RealtimeTileReqeustStatis profiling = this.getRealtimeStatis(serverName);
        profiling.timeoutCount.incrementAndGet();
    }

    // 重置服务的连续异常计数
    private void resetExceptionCounter(String serverName) {
        // getRealtimeStatis creates a record if none exists, so resetting a service with no
        // statistics leaves an empty entry behind.
        RealtimeTileReqeustStatis profiling = this.getRealtimeStatis(serverName);
        if(null == profiling) return;

        profiling.resetExceptionCount();
    }

    // 获取服务的直连性能统计信息
    private RealtimeTileReqeustStatis getRealtimeStatis(String serviceName) {
        // An empty name gives null, which is why the callers check the result.
        if(StringUtils.isEmpty(serviceName)) {
            return null;
        }

        RealtimeTileReqeustStatis profiling = null;
        if(!this._statisMap.containsKey(serviceName)) {
            profiling = new RealtimeTileReqeustStatis();
            profiling.serviceName = serviceName;
            // putIfAbsent settles a race between two threads creating the same entry: the loser
            // takes the winner's record, so all counters for a service go to one object.
            RealtimeTileReqeustStatis existing = this._statisMap.putIfAbsent(serviceName, profiling);
            if(null != existing) {
                profiling = existing;
            }
        }
        else {
            profiling = this._statisMap.get(serviceName);
        }

        return profiling;
    }

    @Override
    public void getDatasourcePoolMetrics( ChannelHandlerContext ctx, byte[] markByte) {
        // Like the profiling report, this runs on the common fork-join pool and not on the task
        // pool.
        CompletableFuture.supplyAsync(() -> {
            try {
                // The client supplies the metrics map, which is serialized to JSON and sent with
                // status 1.
                HashMap<String, Object> poolMetrics = client.getPoolMetrics();

                String profilingJson = JSON.toJSONString(poolMetrics);

                byte[] bytes = profilingJson.getBytes("utf-8");

                ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{1}, bytes)));
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String stackTrace = null;
                try {
                    e.printStackTrace(pw);
                    stackTrace = sw.toString();
                    logger.error(Log4jUtil.MARKER_DIAG, "getDatasourcePoolMetrics异常." + e.getMessage(), e);
                } finally {
                    pw.close();
                }
                try {
                    ctx.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(markByte, new byte[]{0}, errorMessage(e).getBytes("utf-8"))));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }

            }
            return null;
        });
    }
}
