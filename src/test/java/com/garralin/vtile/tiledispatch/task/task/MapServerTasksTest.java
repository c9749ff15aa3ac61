/*
 * Tests UTFGrid cut and update and image-cache pre-heat as the map server runs them, calling init
 * and then start on each task. servers checks first that Redis answers. It then starts MongoDB in
 * this JVM and the engine on a free port, builds the parcels table and two data-source rows in
 * PostgreSQL, creates the Client and registers two data services over one table. The engine
 * records every request it gets, so each test clears that log before it asserts on it. Every id
 * carries the process id in SFX, and cleanUp deletes the PostgreSQL rows and Redis keys that match
 * it.
 */
package com.garralin.vtile.tiledispatch.task.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.manager.node.INodeManager;
import com.garralin.vtile.manager.task.exception.TaskInterruptException;
import com.garralin.vtile.model.data_service.DataServiceBuilder;
import com.garralin.vtile.model.node.INodeService;
import com.garralin.vtile.model.node.NodeQuery;
import com.garralin.vtile.model.node.NodeType;
import com.garralin.vtile.model.vector_service.CacheInfoBean;
import com.garralin.vtile.model.vector_service.CacheInfoShell;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.VectorServiceBuilder;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.model.vector_service.utfgrid.UtfgridInfoBean;
import com.garralin.vtile.model.vector_service.utfgrid.UtfgridInfoShell;
import com.garralin.vtile.resources.MongodbDataSourceManager;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.service.mapserver.MapServerAccess;
import com.garralin.vtile.spatial.grid.GridManager;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.stubs.mapserver.MapServerStandIn;
import com.garralin.vtile.tiledispatch.consumer.handler.ImageCacheHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.ImageCacheTileSaver;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.tiledispatch.task.task.update.UtfgridTileUpdateTask;
import com.garralin.vtile.transform.cell.ImgCacheCell;
import com.garralin.vtile.transform.cell.layout.TileLayout;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The map-server driven tasks as their host, the map server, runs them: UTFGrid cut and update,
 * and image-cache pre-heat with the node registry. The map server itself is the stand-in of
 * stubs/ (MapServerStandIn) on a loopback port. Needs the servers of scripts/services.sh; MongoDB
 * is mongo-java-server in this JVM.
 */
class MapServerTasksTest {

    /**
     * Host and database of PostgreSQL; the port comes from PGPORT and falls back to 55432.
     */
    static final String PG = "127.0.0.1:" + System.getenv().getOrDefault("PGPORT", "55432") + "/vtile";
    /**
     * The URL from which Client reads the business tables.
     */
    static final String BUZZ_URL = "jdbc:postgresql://postgres:postgres@" + PG;
    /**
     * The Redis address, from VTILE_REDIS_URI when it is set.
     */
    static final String REDIS_URI = System.getenv().getOrDefault("VTILE_REDIS_URI", "redis://127.0.0.1:56379");

    /**
     * The process id keeps the ids of concurrent JVMs apart in the shared PostgreSQL and Redis.
     */
    static final String SFX = "_" + ProcessHandle.current().pid();
    static final String TABLE = "h_map_parcels" + SFX;
    static final String PG_SOURCE = "h_map_pg" + SFX;
    static final String MONGO_SOURCE = "h_map_mongo" + SFX;
    static final String PARCELS = "h_map_ds" + SFX;
    /** The same table through a second data service: a layer the UTFGrid leaves out. */
    static final String FIRST = "h_map_dsa" + SFX;
    static final String NODE = "h_map_node" + SFX;

    /** Two 1-degree squares by their centres, each well inside its tile down to level 7. */
    static final double[][] CENTRES = {{98.5, 31.0}, {104.5, 31.0}};

    static MongoServer mongo;
    static String mongoUri;
    static MapServerStandIn engine;
    static Client client;
    static MongodbDataSource tileStore;
    static ScheduledExecutorService logPool;

    @BeforeAll
    static void servers() throws Exception {
        // Connects with a 1-second timeout, so a missing Redis fails here, before any other server
        // is started.
        try (Socket socket = new Socket()) {
            java.net.URI uri = new java.net.URI(REDIS_URI);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
        }
        // An in-memory MongoDB on a free port; tiles is the database that collection() reads.
        mongo = new MongoServer(new MemoryBackend());
        mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort() + "/tiles";
        // Port 0 lets the engine bind a free port; getUrl reports the port it got.
        engine = new MapServerStandIn(0);
        engine.start();
        try (Connection c = pg(); Statement s = c.createStatement()) {
            // The table is dropped and created again, so rows from an earlier run with the same
            // pid cannot remain.
            s.execute("DROP TABLE IF EXISTS " + TABLE);
            s.execute("CREATE TABLE " + TABLE + " (gid serial PRIMARY KEY, name varchar(20), kind varchar(20), geom geometry(Polygon,4326))");
            for (double[] c0 : CENTRES) {
                double x0 = c0[0] - 0.5, x1 = c0[0] + 0.5, y0 = c0[1] - 0.5, y1 = c0[1] + 0.5;
                // Both squares are named p and of kind farm.
                s.execute("INSERT INTO " + TABLE + " (name, kind, geom) VALUES ('p', 'farm', 'SRID=4326;POLYGON((" + x0 + " " + y0 + ","
                        + x1 + " " + y0 + "," + x1 + " " + y1 + "," + x0 + " " + y1 + "," + x0 + " " + y0 + "))')");
            }
            // PG_SOURCE points at the same database as this test.
            insertSource(c, PG_SOURCE, 2, "{\"value\":{\"address\":\"" + PG + "\",\"user\":\"postgres\",\"password\":\"\"}}");
            // MONGO_SOURCE points at the in-JVM MongoDB, so tile collections land there.
            insertSource(c, MONGO_SOURCE, 7, "{\"address\":\"" + mongoUri + "\"}");
        }
        client = Client.create(BUZZ_URL, REDIS_URI, engine.getUrl());
        // Client is one per process: the host's mapserver.url is this engine, whoever built it
        MapServerAccess.setUrlPrifix(engine.getUrl());
        // PARCELS sees every row of the table.
        client.getDataServiceManager().register(dataService(PARCELS, "parcels", null));
        // FIRST sees only the row where gid = 1, so its layer parcels_a holds the first square.
        client.getDataServiceManager().register(dataService(FIRST, "parcels_a", "gid = 1"));
        // The tile store is the MongoDB source as registered, so tasks write where collection()
        // reads.
        tileStore = (MongodbDataSource) client.getDataSourcesManager().get(MONGO_SOURCE).getBean();
        // Two threads for the tasks' logging, given to each task by hosted.
        logPool = Executors.newScheduledThreadPool(2);
        // This global is set to 1 for the tests here and put back to 0 in cleanUp.
        GlobalTileSettings.UTFGRID_SYNC_TIMEOUT_MILLIS = 1;
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // The global is restored first, so other test classes in the JVM see 0.
        GlobalTileSettings.UTFGRID_SYNC_TIMEOUT_MILLIS = 0;
        logPool.shutdownNow();
        try (Connection c = pg(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + TABLE);
            // Deletes the rows in each registry table whose ids match this run's suffix.
            for (String table : new String[] {"tb_datasource", "tb_data_service_json", "tb_vector_service_json"}) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE f_id LIKE ?")) {
                    ps.setString(1, "h_map_%" + SFX + "%");
                    ps.executeUpdate();
                }
            }
        }
        try (Jedis jedis = new Jedis(REDIS_URI)) {
            // Removes every Redis key that contains one of this run's ids.
            for (String key : jedis.keys("*h_map_*" + SFX + "*")) {
                jedis.del(key);
            }
        }
        engine.stop();
        // The cached client is closed before the server shuts down.
        MongodbDataSourceManager.closeMongoClient(mongoUri);
        mongo.shutdownNow();
    }

    static Connection pg() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://" + PG, "postgres", null);
    }

    /**
     * A data-source row whose name equals its id.
     */
    static void insertSource(Connection c, String id, int type, String connection) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO tb_datasource (f_id, f_type, f_name, f_connection_content) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setInt(2, type);
            ps.setString(3, id);
            ps.setString(4, connection);
            ps.executeUpdate();
        }
    }

    /**
     * Builds a data service over TABLE through PG_SOURCE; null as filter means no row filter, as
     * PARCELS uses.
     */
    static com.garralin.vtile.model.data_service.IDataService dataService(String id, String name, String filter) throws Exception {
        JSONObject json = new JSONObject(true);
        json.put("id", id);
        json.put("name", name);
        json.put("dataSourceId", PG_SOURCE);
        json.put("tableName", TABLE);
        json.put("originSrid", 4326);
        // The bbox 98,30.5,105,31.5 is the extent of both squares.
        json.put("bbox", "98,30.5,105,31.5");
        json.put("filter", filter);
        JSONObject alias = new JSONObject(true);
        // Each field is aliased to itself.
        for (String field : new String[] {"gid", "name", "kind", "geom"}) {
            alias.put(field, field);
        }
        json.put("aliasMap", alias);
        json.put("spatialOriginFieldName", "geom");
        json.put("spatialFieldName", "geom");
        return new DataServiceBuilder(client).fromJson(json.toJSONString());
    }

    /** A map of both data services whose vector tiles are pre-cut at levels 5..7. */
    static IVectorService map(String id) throws Exception {
        // The map joins both data services; the two nulls and SRID 4326 are passed as they stand.
        IVectorService map = new VectorServiceBuilder(client).fromDataService(id, List.of(PARCELS, FIRST), null, null, 4326);
        // Declares vector storage for levels 5 to 7 as completed, without writing any tile.
        StorageInfoBean storage = new StorageInfoBean();
        storage.setDataSourceId(MONGO_SOURCE);
        storage.setStorageName(id);
        storage.setStartLevel(5);
        storage.setEndLevel(7);
        storage.setCompleted(true);
        map.addStorageInfo(new StorageInfoShell(client, storage));
        // UTFGrid levels 5 and 6, merged on kind, with sampling 4.
        UtfgridInfoBean utfgrid = new UtfgridInfoBean();
        utfgrid.setStartLevel(5);
        utfgrid.setEndLevel(6);
        utfgrid.setMergeFields("kind");
        utfgrid.setSampling(4);
        map.addUtfgridInfo(new UtfgridInfoShell(client, utfgrid));
        map.addCacheInfo(new CacheInfoShell(client, new CacheInfoBean()));
        // Registering stores the map, so that stored() can read it back.
        client.getVectorServiceManager().register(map);
        return map;
    }

    /** The map as another process reads it: from the business database, not Redis. */
    static IVectorService stored(String id) {
        try (Jedis jedis = new Jedis(REDIS_URI)) {
            // Dropping the cached entry makes get read from the business database.
            jedis.del("vector_service:" + id);
        }
        return client.getVectorServiceManager().get(id);
    }

    /** x_y of the tile at the level that holds a point. */
    static String tileOf(IGridSystem grid, int level, double lon, double lat) {
        // span is the width of one tile in degrees at this level; x counts from minX, y downward
        // from maxY. For example, with span 2 and minX 96, lon 98.5 gives x = floor(1.25) = 1.
        double span = grid.getResolution(level) * grid.getBaseTileSize();
        return (int) Math.floor((lon - grid.getMinX()) / span) + "_" + (int) Math.floor((grid.getMaxY() - lat) / span);
    }

    static Set<String> tilesWithData(IGridSystem grid, int level) {
        // A set, so two centres in one tile, as at level 5, count once.
        Set<String> tiles = new TreeSet<>();
        for (double[] c : CENTRES) {
            tiles.add(tileOf(grid, level, c[0], c[1]));
        }
        return tiles;
    }

    /** x_y of every layout record of a level in a collection of the tile store. */
    static Set<String> layouts(String collection, int level) {
        Set<String> tiles = new TreeSet<>();
        // Only records marked fisLayout 1 at the given level count.
        for (Document doc : collection(collection).find(new Document("flevel", level).append("fisLayout", 1))) {
            tiles.add(doc.getInteger("fx") + "_" + doc.getInteger("fy"));
        }
        return tiles;
    }

    static MongoCollection<Document> collection(String name) {
        // Uses the client that MongodbDataSourceManager caches for this URI.
        return MongodbDataSourceManager.aquireMongoClient(mongoUri).getDatabase("tiles").getCollection(name);
    }

    /** The grid requests the engine got, as x_y, for one path and level; query tail after l=. */
    static List<String> gridRequests(String map, String path, int level, String tail) {
        List<String> tiles = new ArrayList<>();
        // A request reads /map/build/path?x=X&y=Y&l=L followed by the tail; for example,
        // /m/build/createGrid?x=3&y=4&l=7&ignoreLayer=parcels_a gives 3_4.
        String head = "/" + map + "/build/" + path + "?x=";
        for (String request : engine.requests()) {
            String end = "&l=" + level + tail;
            if (request.startsWith(head) && request.endsWith(end)) {
                String[] xy = request.substring(head.length(), request.length() - end.length()).split("&y=");
                tiles.add(xy[0] + "_" + xy[1]);
            }
        }
        // Sorted so that it matches lists built from sorted sets.
        tiles.sort(null);
        return tiles;
    }

    /**
     * Gives the task the shared log pool and a logger that drops every message.
     */
    static <T extends AbstractTileDispatchTask> T hosted(T task) {
        task.setLogPool(logPool);
        task.setLogger(message -> { });
        return task;
    }

    @Test
    void utfgridIsCutLevelByLevelAndUpdatedInsideARegion() throws Exception {
        String mapId = "h_map_utf" + SFX;
        IVectorService map = map(mapId);
        IGridSystem grid = map.getGridTree();
        // Clears the log, so only this test's requests are counted.
        engine.clearRequests();

        // refused before anything is written: the bottom level needs vector tiles one level finer
        UtfgridTileCutTask tooDeep = new UtfgridTileCutTask("parcels", map, tileStore, 5, 7);
        tooDeep.setPickDataServiceId(PARCELS);
        // The error is recognised by a fragment of its message.
        assertTrue(assertThrows(RuntimeException.class, tooDeep::init).getMessage().contains("下一级的矢量瓦片"));
        // Nothing is written to the UTFGrid collection before the refusal.
        assertFalse(collection(mapId + "_utfgrid").find().iterator().hasNext());

        UtfgridTileCutTask cut = hosted(new UtfgridTileCutTask("parcels", map, tileStore, 5, 6));
        cut.setPickDataServiceId(PARCELS);
        // init before start; a task that was not initialised is never started here.
        cut.init();
        cut.start();
        assertTrue(cut.isSuccess());

        // the layout of every level down to 7 holds the tiles with parcels
        for (int level = grid.getBeginLevel(); level <= 7; level++) {
            assertEquals(tilesWithData(grid, level), layouts(mapId + "_utfgrid", level), "level " + level);
        }
        // level 7 is rendered, 6 and 5 merged from it, once per tile; the other layer is left out
        String tail = "&ignoreLayer=parcels_a";
        assertEquals(new ArrayList<>(tilesWithData(grid, 7)), gridRequests(mapId, "createGrid", 7, tail));
        assertEquals(new ArrayList<>(tilesWithData(grid, 6)), gridRequests(mapId, "mergeGrid", 6, tail));
        assertEquals(new ArrayList<>(tilesWithData(grid, 5)), gridRequests(mapId, "mergeGrid", 5, tail));
        // Two level-7 tiles, two at level 6 and one at level 5, because both squares share a
        // level-5 tile, so no tile is asked twice.
        assertEquals(2 + 2 + 1, engine.requests().size());
        // Read back as another process would, to check the stored UTFGrid storage.
        StorageInfoBean storage = stored(mapId).getUtfgridInfo().getStorageInfo().getBean();
        assertTrue(storage.isCompleted());
        assertEquals(mapId + "_utfgrid", storage.getStorageName());
        assertEquals(MONGO_SOURCE, storage.getDataSourceId());

        // update of the first parcel's region, versioned by the given time, keeping old tiles
        engine.clearRequests();
        long time = 1700000000000L;
        String region = "POLYGON((98.2 30.7,98.8 30.7,98.8 31.3,98.2 31.3,98.2 30.7))";
        // The update runs on the map as stored, not on the instance built in this JVM.
        UtfgridTileUpdateTask update = hosted(new UtfgridTileUpdateTask("parcels", stored(mapId), List.of(region), time));
        update.init();
        update.start();
        assertTrue(update.isSuccess());
        // The update adds its time and removeOldTile=false before the ignored layer.
        String updateTail = "&_t__=" + time + "&removeOldTile=false" + tail;
        // The region holds only the first square, so one tile per level is redone.
        assertEquals(List.of(tileOf(grid, 7, 98.5, 31.0)), gridRequests(mapId, "createGrid", 7, updateTail));
        assertEquals(List.of(tileOf(grid, 6, 98.5, 31.0)), gridRequests(mapId, "mergeGrid", 6, updateTail));
        assertEquals(List.of(tileOf(grid, 5, 98.5, 31.0)), gridRequests(mapId, "mergeGrid", 5, updateTail));
        // Three requests in all, none for the second square.
        assertEquals(3, engine.requests().size());
    }

    @Test
    void imageCacheIsPreheatedOnlyWithAnActiveMapServerNode() throws Exception {
        String mapId = "h_map_img" + SFX;
        IVectorService map = map(mapId);
        IGridSystem grid = map.getGridTree();
        INodeManager nodes = client.getNodeManager();
        String cache = mapId + "_day_img_cache";

        // no active map-server node: the task fails before any render request
        NodeQuery active = new NodeQuery();
        active.setType(NodeType.Mapserver);
        active.setActive(true);
        List<INodeService> others = nodes.list(active);
        for (INodeService other : others) {
            nodes.offline("Mapserver", other.getName());
        }
        try {
            engine.clearRequests();
            // Levels 5 to 6, style day, size 512 and ratio 1, with the last flag false.
            ImagePreheatTask alone = hosted(new ImagePreheatTask("day", tileStore, map, List.of("day"), List.of(512), List.of(1), 5, 6, 0, false));
            alone.init();
            // start throws TaskInterruptException and leaves the task in error.
            assertThrows(TaskInterruptException.class, alone::start);
            assertTrue(alone.isError());
            // No render request reached the engine.
            assertTrue(engine.requests().isEmpty());
            // No image-cache source is stored, so nothing was recorded for the map.
            assertNull(stored(mapId).getCacheInfoBean().getImgCacheSourceId());
        } finally {
            for (INodeService other : others) {
                nodes.online("Mapserver", other.getName());
            }
        }

        // the engine registers itself (probed at its address); one tile already cached is kept
        assertTrue(nodes.register("Mapserver", NODE, engine.getUrl(), false));
        try {
            assertTrue(nodes.get(NodeType.Mapserver, NODE).getBean().getActive());
            engine.clearRequests();
            String[] a6 = tileOf(grid, 6, 98.5, 31.0).split("_");
            // Cache ids read x_y_level_size_ratio_type, so this is the size-256 image of the first
            // square's level-6 tile.
            String cachedA6 = a6[0] + "_" + a6[1] + "_6_256_1_all";
            // Inserted before the run, so the pre-heat finds that image already cached.
            collection(cache).insertOne(new Document("_id", cachedA6));
            // Both sizes, 256 and 512, at levels 5 and 6.
            ImagePreheatTask preheat = hosted(new ImagePreheatTask("day", tileStore, map, List.of("day"), List.of(256, 512), List.of(1), 5, 6, 0, false));
            preheat.init();
            preheat.start();
            assertTrue(preheat.isSuccess());

            for (int level = 5; level <= 6; level++) {
                // Layouts of the image cache grid hold the data tiles of each level.
                assertEquals(tilesWithData(grid, level), layouts(mapId + "_img_cache_grid", level));
            }
            List<String> expected = new ArrayList<>();
            for (int level = 5; level <= 6; level++) {
                for (String tile : tilesWithData(grid, level)) {
                    int x = Integer.parseInt(tile.split("_")[0]);
                    int y = Integer.parseInt(tile.split("_")[1]);
                    // One 512 image per grid tile with data.
                    expected.add(imgRequest(mapId, 512, x, y, level));
                    // The cached tile gets no 256 requests; every other tile gets four.
                    if (!(tile + "_" + level + "_256_1_all").equals(cachedA6)) {
                        // a 256 image is a quarter of the 512 grid tile
                        for (int[] q : new int[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
                            // A 512 tile x_y covers the 256 tiles 2x to 2x+1 and 2y to 2y+1; for
                            // example, 3_4 gives 6_8, 7_8, 6_9 and 7_9.
                            expected.add(imgRequest(mapId, 256, x * 2 + q[0], y * 2 + q[1], level));
                        }
                    }
                }
            }
            // The same set and the same count, so no request was sent twice.
            assertEquals(new TreeSet<>(expected), new TreeSet<>(engine.requests()));
            assertEquals(expected.size(), engine.requests().size());
            // The cached record was kept, not rendered again.
            assertEquals(1, collection(cache).countDocuments(new Document("_id", cachedA6)));
            CacheInfoBean cacheInfo = stored(mapId).getCacheInfoBean();
            // The stored map now names the tile store as both its image-cache source and its
            // data-cache source.
            assertEquals(MONGO_SOURCE, cacheInfo.getImgCacheSourceId());
            assertEquals(MONGO_SOURCE, cacheInfo.getDataCacheSourceId());

            // cover: the cached tile is dropped and rendered again with the others
            engine.clearRequests();
            // Level 6 only, size 256, with the last flag true.
            ImagePreheatTask cover = hosted(new ImagePreheatTask("day", tileStore, map, List.of("day"), List.of(256), List.of(1), 6, 6, 0, true));
            cover.init();
            cover.start();
            assertTrue(cover.isSuccess());
            // The record inserted before is gone.
            assertEquals(0, collection(cache).countDocuments(new Document("_id", cachedA6)));
            // Two level-6 tiles times four quarters each.
            assertEquals(2 * 4, engine.requests().size());
            // The first quarter of the formerly cached tile is among the requests.
            assertTrue(engine.requests().contains(imgRequest(mapId, 256, Integer.parseInt(a6[0]) * 2, Integer.parseInt(a6[1]) * 2, 6)));
        } finally {
            // Unregistered even if an assertion fails, so later tests see no stray node.
            nodes.unRegister("Mapserver", NODE);
        }
    }

    static String imgRequest(String map, int size, int x, int y, int level) {
        // The exact path and query that the engine logs for one cache image.
        return "/" + map + "/build/createImgCache?styleId=day&tileSize=" + size + "&x=" + x + "&y=" + y + "&l=" + level + "&ratio=1&type=all";
    }

    @Test
    void aFailingCacheLookupEndsTheImageTileWithAnError() throws Exception {
        // Any cache lookup on this saver throws.
        ImageCacheTileSaver failing = new ImageCacheTileSaver(mongoUri, "h_img_failing" + SFX) {
            @Override
            public boolean hasRecord(GridExtent tile, ImgCacheCell cell) {
                throw new IllegalStateException("storage unavailable");
            }
        };
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ImageCacheHandler handler = new ImageCacheHandler(executor, 1, null, failing, null, false);
        CountDownLatch count = new CountDownLatch(1);
        // The latch is counted down when the tile ends, with or without an error.
        handler.setCount(count);
        // A single extent at level 6 of the tdt_degree_base256 quadtree grid.
        handler.handle(new TileLayout(GridManager.getQuadtreeGrid("tdt_degree_base256").getExtent(6, 50, 10), null));
        try {
            // Waits up to 10 seconds; the lookup error must end the tile with the handler in
            // error, rather than leaving the latch waiting.
            assertTrue(count.await(10, TimeUnit.SECONDS));
            assertTrue(handler.isError());
        } finally {
            // The executor is shut down whatever the outcome.
            executor.shutdownNow();
        }
    }
}
