package com.garralin.vtile.transform.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.diagnose.ProfilingUtil;
import com.garralin.vtile.manager.cell.ITileDataCellManager;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.task.TaskHost;
import com.garralin.vtile.tiledispatch.task.task.AreaUnionCutTask;
import com.garralin.vtile.tiledispatch.task.task.FeatureTileCutTask;
import com.garralin.vtile.transform.tools.CTerranArea;
import com.garralin.vtile.transform.tools.varint.DecodingVarint;
import com.garralin.vtile.transform.tools.varint.VarintReader;
import com.garralin.vtile.transform.writer.VarintWriter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.xerial.snappy.Snappy;

/**
 * The real-time services of TileDataCellManager as their host, a WebSocket front end, calls them:
 * each call names a request by its mark bytes and is answered by one binary frame of the mark, a
 * status byte (1 success, 0 error) and the payload. Needs the servers of scripts/services.sh.
 */
class TileDataCellManagerTest {

    /** name, lon, lat in gid order: a and b in one tile of level 6, c in another. */
    static final Object[][] POINTS = {{"a", 98.0, 30.0}, {"b", 99.0, 31.0}, {"c", 110.0, 37.0}};
    /** kind and ring of the parcels: two 1-degree squares of farm, one of wood. */
    static final Object[][] PARCELS = {{"farm", "98 30,99 30,99 31,98 31,98 30"}, {"wood", "99 30,100 30,100 31,99 31,99 30"},
            {"farm", "100 30,101 30,101 31,100 31,100 30"}};

    static TaskHost host;
    static ITileDataCellManager manager;
    static IVectorService map;
    static String MAP;
    static String grid;
    static final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    static ChannelHandlerContext ctx;
    static final AtomicInteger marks = new AtomicInteger();

    @BeforeAll
    static void servers() throws Exception {
        host = new TaskHost("h_rt_");
        String pois = host.table("pois", "name varchar(20), geom geometry(Point,4326)");
        for (Object[] p : POINTS) {
            TaskHost.sql("INSERT INTO " + pois + " (name, geom) VALUES ('" + p[0] + "', 'SRID=4326;POINT(" + p[1] + " " + p[2] + ")')");
        }
        String parcels = host.table("parcels", "kind varchar(20), geom geometry(Polygon,4326)");
        for (Object[] p : PARCELS) {
            TaskHost.sql("INSERT INTO " + parcels + " (kind, geom) VALUES ('" + p[0] + "', 'SRID=4326;POLYGON((" + p[1] + "))')");
        }
        host.dataService(host.id("pois"), "pois", pois, "98,30,110,37", null, "gid", "name");
        host.dataService(host.id("parcels"), "parcels", parcels, "98,30,101,31", null, "gid", "kind");
        MAP = host.id("map");
        map = host.map(MAP, host.id("pois"), host.id("parcels"));
        grid = map.getBean().getGridTreeName();
        manager = host.client.getTileDataCellManager();
        // the front end's channel: every frame written to it lands in replies
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext c, Object msg, ChannelPromise promise) {
                ByteBuf buf = ((BinaryWebSocketFrame) msg).content();
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                buf.release();
                replies.add(bytes);
                promise.setSuccess();
            }
        }, new ChannelInboundHandlerAdapter());
        ctx = channel.pipeline().lastContext();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        ProfilingUtil.enableProfiling(false);
        host.close();
    }

    static byte[] mark() {
        return ("req" + marks.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
    }

    /** The next frame, which must answer the request of mark: its status byte, then the payload. */
    static byte[] reply(byte[] mark) throws Exception {
        byte[] frame = replies.poll(30, TimeUnit.SECONDS);
        assertTrue(frame != null, "no reply within 30 s");
        assertEquals(new String(mark, StandardCharsets.UTF_8), new String(frame, 0, mark.length, StandardCharsets.UTF_8));
        return Arrays.copyOfRange(frame, mark.length, frame.length);
    }

    static String text(byte[] reply) {
        return new String(reply, 1, reply.length - 1, StandardCharsets.UTF_8);
    }

    static byte[] tile(String layer, String type, int x, int y, int level, String filter, int limit) throws Exception {
        byte[] mark = mark();
        manager.getData(MAP, layer, type, grid, x, y, level, filter, false, 0, limit, ctx, mark);
        return reply(mark);
    }

    /** x_y of the tile of a point at a level. */
    static int[] tileOf(int level, Object[] p) {
        IGridSystem g = map.getGridTree();
        double span = g.getResolution(level) * g.getBaseTileSize();
        return new int[] {(int) Math.floor(((Double) p[1] - g.getMinX()) / span), (int) Math.floor((g.getMaxY() - (Double) p[2]) / span)};
    }

    /**
     * The features of one layer's bytes as name@x,y, x and y their pixel position in the tile:
     * header, gType, "#@" properties (gid, name), varint (offset, length) index, coordinates.
     */
    static TreeSet<String> features(byte[] layer) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(layer);
        b.position(4);
        assertEquals("gType:POINT", new String(Snappy.uncompress(block(b)), StandardCharsets.UTF_8));
        String[] props = new String(Snappy.uncompress(block(b)), StandardCharsets.UTF_8).split(VarintWriter.featureSpace);
        int[] index = DecodingVarint.Varint2IntArray(block(b));
        byte[] coordinates = new byte[b.remaining()];
        b.get(coordinates);
        TreeSet<String> features = new TreeSet<>();
        for (int i = 0; i < index.length / 2; i++) {
            int[] v = DecodingVarint.Varint2IntArray(Arrays.copyOfRange(coordinates, index[i * 2], index[i * 2] + index[i * 2 + 1]));
            features.add(String.format("%s@%.0f,%.0f", props[i * 2 + 1], v[0] / 10.0, (v[1] - v[0]) / 10.0));
        }
        return features;
    }

    /** The features of layer pois in a successful reply of a map's tile. */
    static TreeSet<String> pois(byte[] reply) throws Exception {
        assertEquals(1, reply[0]);
        VarintReader tile = new VarintReader(ByteBuffer.wrap(reply, 1, reply.length - 1).slice(), 4, Map.of("pois", 2));
        return features(tile.getLayerBuffer("pois").array());
    }

    static byte[] block(ByteBuffer b) {
        byte[] block = new byte[b.getInt()];
        b.get(block);
        return block;
    }

    /** The expected name@x,y of the points of one tile. */
    static TreeSet<String> expected(int level, String... names) {
        IGridSystem g = map.getGridTree();
        double res = g.getResolution(level);
        TreeSet<String> set = new TreeSet<>();
        for (Object[] p : POINTS) {
            if (Arrays.asList(names).contains(p[0])) {
                int[] xy = tileOf(level, p);
                double left = g.getMinX() + xy[0] * res * g.getBaseTileSize();
                double top = g.getMaxY() - xy[1] * res * g.getBaseTileSize();
                set.add(String.format("%s@%.0f,%.0f", p[0], ((Double) p[1] - left) / res, (top - (Double) p[2]) / res));
            }
        }
        return set;
    }

    @Test
    void aTileOfTheMapOrOfOneLayerDecodesToTheFeaturesInIt() throws Exception {
        int[] ab = tileOf(6, POINTS[0]);
        // the map's tile: every layer in one vector tile
        assertEquals(expected(6, "a", "b"), pois(tile(null, null, ab[0], ab[1], 6, null, 0)));
        // the map's tile with a filter per layer key
        assertEquals(expected(6, "b"), pois(tile(null, null, ab[0], ab[1], 6, "{\"pois\":\"name = \\\"b\\\"\"}", 0)));
        // a limit below the tile's count: that many features
        assertEquals(1, pois(tile(null, null, ab[0], ab[1], 6, null, 1)).size());
        // one layer's tile: the layer's bytes with an SQL filter
        int[] c = tileOf(7, POINTS[2]);
        byte[] reply = tile("pois", "layer", c[0], c[1], 7, "name = 'c'", 0);
        assertEquals(expected(7, "c"), features(Arrays.copyOfRange(reply, 1, reply.length)));
        // a tile without data: success and no payload
        assertEquals(1, tile(null, null, 0, 0, 6, null, 0).length);
        // an unknown layer: the error flag and a generic text
        reply = tile("nope", "layer", ab[0], ab[1], 6, null, 0);
        assertEquals(0, reply[0]);
        assertEquals("服务端处理请求出错", text(reply));
    }

    @Test
    void datasetDataCountAndInfoOfALayer() throws Exception {
        byte[] mark = mark();
        // gid 2 and 3 by id, the page from 1 on: c, with its geometry and centre as WKT
        manager.getDataSetData(MAP, "pois", null, null, null, "2,3", 1, 10, null, true, false, true, ctx, mark);
        byte[] reply = reply(mark);
        assertEquals(1, reply[0], text(reply));
        JSONArray rows = JSON.parseArray(text(reply));
        assertEquals(1, rows.size());
        assertEquals("c", rows.getJSONObject(0).getString("name"));
        assertEquals("POINT (110 37)", rows.getJSONObject(0).getString("geom"));
        assertEquals("POINT (110 37)", rows.getJSONObject(0).getString("@center"));
        // its extent and centre without the geometry
        mark = mark();
        manager.getDataSetData(MAP, "pois", null, null, null, "3", 0, 10, null, false, true, true, ctx, mark);
        reply = reply(mark);
        assertEquals(1, reply[0], text(reply));
        JSONObject row = JSON.parseArray(text(reply)).getJSONObject(0);
        assertEquals("POINT (110 37)", row.getString("@extent"));
        assertEquals("POINT (110 37)", row.getString("@center"));
        assertNull(row.get("geom"));
        // chosen fields with an SQL filter and a spatial filter
        mark = mark();
        manager.getDataSetData(MAP, "pois", "name <> 'a'", "POLYGON((97 29,100 29,100 32,97 32,97 29))", "gid,name", null, 0, 10, null, false, false, false, ctx, mark);
        reply = reply(mark);
        assertEquals("[{\"gid\":2,\"name\":\"b\"}]", text(reply));
        // the extent asked for with chosen fields that leave out the geometry: a null extent
        mark = mark();
        manager.getDataSetData(MAP, "pois", null, null, "gid,name", "3", 0, 10, null, false, true, false, ctx, mark);
        assertEquals("[{\"gid\":3,\"name\":\"c\",\"@extent\":null}]", text(reply(mark)));

        mark = mark();
        manager.getDataSetDataCount(MAP, "pois", null, "POLYGON((97 29,100 29,100 32,97 32,97 29))", null, null, ctx, mark);
        assertEquals("2", text(reply(mark)));
        mark = mark();
        manager.getDataSetDataCount(MAP, "pois", "name = 'c'", null, "1,3", null, ctx, mark);
        assertEquals("1", text(reply(mark)));

        JSONObject info = JSON.parseObject(new String(manager.getDataSetInfo(MAP, "pois", null), StandardCharsets.UTF_8));
        assertEquals("gid", info.getString("id"));
        assertEquals("geom", info.getString("spatial"));
        assertEquals(3, info.getJSONArray("fields").size());
        // an unknown service reaches the client by its message
        mark = mark();
        manager.getDataSetDataCount("h_rt_none", "pois", null, null, null, null, ctx, mark);
        reply = reply(mark);
        assertEquals(0, reply[0]);
        assertEquals("未找到服务:h_rt_none", text(reply));
    }

    @Test
    void cancelFreezeAndMetricsRules() throws Exception {
        // a second map of the same data, frozen by its failures
        String frozen = host.map(host.id("frozen"), host.id("pois")).getId();
        int[] ab = tileOf(6, POINTS[0]);
        ProfilingUtil.enableProfiling(true);
        try {
            // a cancelled request is dropped without a reply and counted as a timeout
            byte[] cancelled = mark();
            manager.cancelRequest(ctx, cancelled);
            manager.getData(MAP, null, null, grid, ab[0], ab[1], 6, null, false, 0, 0, ctx, cancelled);
            assertEquals(1, tile(null, null, ab[0], ab[1], 6, null, 0)[0]);
            JSONObject statis = profiling(MAP).getJSONObject(MAP);
            assertEquals(1, statis.getIntValue("timeoutCount"));
            assertEquals(1, statis.getIntValue("requestCount"));

            // the 11th failure freezes the service: good requests are refused until it is recovered
            for (int i = 0; i < 11; i++) {
                assertEquals("服务端处理请求出错", text(tile(frozen, "nope", ab[0], ab[1], 6)));
            }
            assertEquals("服务" + frozen + "已被冻结", text(tile(frozen, null, ab[0], ab[1], 6)));
            assertTrue(profiling(null).getJSONObject("frozenServices").containsKey(frozen));
            byte[] mark = mark();
            manager.recoverFrozenService(frozen, ctx, mark);
            byte[] reply = reply(mark);
            assertEquals(1, reply[0], text(reply));
            assertEquals(1, tile(frozen, null, ab[0], ab[1], 6)[0]);
            mark = mark();
            manager.recoverFrozenService(frozen, ctx, mark);
            assertEquals(0, reply(mark)[0]);

            // frozen again: it comes back by itself after the frozen time
            for (int i = 0; i < 11; i++) {
                tile(frozen, "nope", ab[0], ab[1], 6);
            }
            assertEquals(0, tile(frozen, null, ab[0], ab[1], 6)[0]);
            TileDataCellManager.setFrozenTimeoutMS(300);
            Thread.sleep(400);
            assertEquals(1, tile(frozen, null, ab[0], ab[1], 6)[0]);
            assertEquals(0, profiling(frozen).getJSONObject(frozen).getIntValue("exceptionCount"));

            JSONObject pools = profiling(null).getJSONObject("threadPool");
            assertTrue(pools.getIntValue("poolSize") >= 1);
            mark = mark();
            manager.getDatasourcePoolMetrics(ctx, mark);
            JSONObject metrics = JSON.parseObject(text(reply(mark)));
            assertTrue(metrics.containsKey("dbpools") && metrics.containsKey("commonThreadPool"), metrics.toJSONString());
        } finally {
            TileDataCellManager.setFrozenTimeoutMS(1000 * 60 * 60 * 2);
            ProfilingUtil.enableProfiling(false);
        }
    }

    @Test
    void recoveringAllFrozenServicesClearsTheirFailures() throws Exception {
        String frozen = host.map(host.id("frozenall"), host.id("pois")).getId();
        int[] ab = tileOf(6, POINTS[0]);
        ProfilingUtil.enableProfiling(true);
        try {
            for (int i = 0; i < 11; i++) {
                tile(frozen, "nope", ab[0], ab[1], 6);
            }
            assertEquals(0, tile(frozen, null, ab[0], ab[1], 6)[0]);
            byte[] mark = mark();
            manager.recoverFrozenService("all", ctx, mark);
            assertEquals(1, reply(mark)[0]);
            // one failure after the recovery does not freeze it again
            tile(frozen, "nope", ab[0], ab[1], 6);
            assertEquals(1, tile(frozen, null, ab[0], ab[1], 6)[0]);
        } finally {
            ProfilingUtil.enableProfiling(false);
        }
    }

    static byte[] tile(String service, String layer, int x, int y, int level) throws Exception {
        byte[] mark = mark();
        manager.getData(service, layer, null, grid, x, y, level, null, false, 0, 0, ctx, mark);
        return reply(mark);
    }

    static JSONObject profiling(String service) throws Exception {
        byte[] mark = mark();
        manager.getRealtimeProfilingData(service, ctx, mark);
        byte[] reply = reply(mark);
        assertEquals(1, reply[0]);
        return JSON.parseObject(text(reply));
    }

    @Test
    void areaStatisticsOfARegionFromTheStoredAreaAndFeatureTiles() throws Exception {
        // what the managing server runs first: feature tiles at level 10, area tiles from 8 to 10
        ILayer layer = map.getLayerMap().get("parcels");
        IGridSystem g = map.getGridTree();
        host.runQueued(host.id("feature"), new FeatureTileCutTask(host.id("feature"), layer, g, host.tileStore, 10, new String[] {"kind"}, null));
        host.runQueued(host.id("area"), new AreaUnionCutTask(host.id("area"), layer, g, host.tileStore, 8));

        // cells of level 10 wholly inside the region come from the area tiles, the others from
        // the parcels clipped in the feature tiles: the sum is the area of the parcels' parts in it
        String region = "POLYGON((98 30,100.5 30,100.5 31,98 31,98 30))";
        WKTReader wkt = new WKTReader();
        Map<String, Double> expected = new TreeMap<>();
        for (Object[] p : PARCELS) {
            Geometry part = wkt.read("POLYGON((" + p[1] + "))").intersection(wkt.read(region));
            expected.merge((String) p[0], CTerranArea.CalculateTerranArea(part), Double::sum);
        }
        byte[] mark = mark();
        manager.getAreaAsync(MAP, "parcels", null, region, null, ctx, mark);
        byte[] reply = reply(mark);
        assertEquals(1, reply[0], text(reply));
        JSONObject result = JSON.parseObject(text(reply));
        assertEquals("kind", result.getString("groupFields"));
        JSONObject buckets = result.getJSONObject("data").getJSONObject("buckets");
        assertEquals(expected.keySet(), new TreeSet<>(buckets.keySet()));
        for (String kind : expected.keySet()) {
            assertEquals(expected.get(kind), buckets.getJSONObject(kind).getDoubleValue("number"), expected.get(kind) * 1e-6, kind);
        }
        // a second filter on the group field
        result = JSON.parseObject(new String(manager.getArea(MAP, "parcels", "kind = 'farm'", region, "kind", null), StandardCharsets.UTF_8));
        buckets = result.getJSONObject("data").getJSONObject("buckets");
        assertEquals(Set.of("farm"), buckets.keySet());
        assertEquals(expected.get("farm"), buckets.getJSONObject("farm").getDoubleValue("number"), expected.get("farm") * 1e-6);
        // the same in a region without parcels: no data
        result = JSON.parseObject(new String(manager.getArea(MAP, "parcels", "kind = 'farm'", "POLYGON((104 35,105 35,105 36,104 36,104 35))", "kind", null), StandardCharsets.UTF_8));
        assertNull(result.get("data"));

        mark = mark();
        manager.getAreaAsync(MAP, "parcels", null, "", null, ctx, mark);
        assertEquals("统计范围不能为空", text(reply(mark)));
    }
}
