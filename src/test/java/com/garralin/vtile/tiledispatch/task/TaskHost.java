package com.garralin.vtile.tiledispatch.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.manager.task.ITileDispatchTask;
import com.garralin.vtile.model.data_service.DataServiceBuilder;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.VectorServiceBuilder;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.resources.MongodbDataSourceManager;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.transform.tools.varint.DecodingVarint;
import com.garralin.vtile.transform.tools.varint.VarintReader;
import com.garralin.vtile.transform.writer.VarintWriter;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.xerial.snappy.Snappy;

import redis.clients.jedis.Jedis;

/**
 * The managing server's side of the single-process tile tasks, shared by their tests: Client on
 * the business database and Redis of scripts/services.sh (one per process), MongoDB as
 * mongo-java-server in this JVM, a PostGIS source and a MongoDB tile store registered as another
 * program registers them, and the tables, data services and maps the tasks run on. Every name
 * starts with the prefix and ends with the process id; close() removes them all.
 */
public class TaskHost implements AutoCloseable {

    public static final String PG = "127.0.0.1:" + System.getenv().getOrDefault("PGPORT", "55432") + "/vtile";
    public static final String BUZZ_URL = "jdbc:postgresql://postgres:postgres@" + PG;
    public static final String REDIS_URI = System.getenv().getOrDefault("VTILE_REDIS_URI", "redis://127.0.0.1:56379");
    public static final String MAPSERVER = "http://127.0.0.1:58080";

    final String prefix;
    final String sfx = "_" + ProcessHandle.current().pid();
    final MongoServer mongo;
    public final String mongoUri;
    public final Client client;
    public final String pgSource;
    public final String mongoSource;
    public final MongodbDataSource tileStore;
    public final ScheduledExecutorService logPool = Executors.newScheduledThreadPool(2);
    final List<String> tables = new ArrayList<>();

    public TaskHost(String prefix) throws Exception {
        this.prefix = prefix;
        try (Socket socket = new Socket()) {
            java.net.URI uri = new java.net.URI(REDIS_URI);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
        }
        mongo = new MongoServer(new MemoryBackend());
        mongoUri = "mongodb://127.0.0.1:" + mongo.bind().getPort() + "/tiles";
        pgSource = id("pg");
        mongoSource = id("mongo");
        try (Connection c = pg()) {
            insertSource(c, pgSource, 2, "{\"value\":{\"address\":\"" + PG + "\",\"user\":\"postgres\",\"password\":\"\"}}");
            insertSource(c, mongoSource, 7, "{\"address\":\"" + mongoUri + "\"}");
        }
        client = Client.create(BUZZ_URL, REDIS_URI, MAPSERVER);
        tileStore = (MongodbDataSource) client.getDataSourcesManager().get(mongoSource).getBean();
    }

    /** prefix + name + the process id. */
    public String id(String name) {
        return prefix + name + sfx;
    }

    public static Connection pg() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://" + PG, "postgres", null);
    }

    /** The row another program writes for a data source. */
    public static void insertSource(Connection c, String id, int type, String connection) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO tb_datasource (f_id, f_type, f_name, f_connection_content) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setInt(2, type);
            ps.setString(3, id);
            ps.setString(4, connection);
            ps.executeUpdate();
        }
    }

    /** Runs SQL on the feature database. */
    public static void sql(String... statements) throws Exception {
        try (Connection c = pg(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** A PostGIS table (gid serial key, then the columns), dropped by close(). */
    public String table(String name, String columns) throws Exception {
        String table = id(name);
        tables.add(table);
        sql("DROP TABLE IF EXISTS " + table, "CREATE TABLE " + table + " (gid serial PRIMARY KEY, " + columns + ")");
        return table;
    }

    /** A data service on a table of the PostGIS source, each field under its own name, registered. */
    public IDataService dataService(String id, String name, String table, String bbox, String filter, String... fields) throws Exception {
        return register(dataServiceJson(id, name, table, bbox, filter, fields));
    }

    /** The JSON of such a data service, for a test to add to. */
    public JSONObject dataServiceJson(String id, String name, String table, String bbox, String filter, String... fields) {
        JSONObject json = new JSONObject(true);
        json.put("id", id);
        json.put("name", name);
        json.put("dataSourceId", pgSource);
        json.put("tableName", table);
        json.put("originSrid", 4326);
        json.put("gridUnit", "degree");
        json.put("bbox", bbox);
        json.put("filter", filter);
        JSONObject alias = new JSONObject(true);
        for (String field : fields) {
            alias.put(field, field);
        }
        alias.put("geom", "geom");
        json.put("aliasMap", alias);
        json.put("spatialOriginFieldName", "geom");
        json.put("spatialFieldName", "geom");
        return json;
    }

    /** Registers the data service of the JSON, as the managing server does. */
    public IDataService register(JSONObject json) throws Exception {
        IDataService dataService = new DataServiceBuilder(client).fromJson(json.toJSONString());
        client.getDataServiceManager().register(dataService);
        return client.getDataServiceManager().get(json.getString("id"));
    }

    /** A map of the data services, registered without tile storage. */
    public IVectorService map(String id, String... dataServiceIds) throws Exception {
        IVectorService map = new VectorServiceBuilder(client).fromDataService(id, List.of(dataServiceIds), null, null, 4326);
        client.getVectorServiceManager().register(map);
        return map;
    }

    /** The layer of a data service, as a one-layer map built from it holds it. */
    public ILayer layer(String dataServiceId) throws Exception {
        IVectorService map = new VectorServiceBuilder(client).fromDataService(dataServiceId + "_map", List.of(dataServiceId), null, null, 4326);
        return map.getLayerMap().values().iterator().next();
    }

    /** The map as another process reads it: from the business database, not Redis. */
    public IVectorService storedMap(String id) {
        redisDel("vector_service:" + id);
        return client.getVectorServiceManager().get(id);
    }

    /** The data service as another process reads it: from the business database, not Redis. */
    public IDataService storedDataService(String id) {
        redisDel("data_service:" + id);
        return client.getDataServiceManager().get(id);
    }

    static void redisDel(String key) {
        try (Jedis jedis = new Jedis(REDIS_URI)) {
            jedis.del(key);
        }
    }

    public MongoCollection<Document> collection(String name) {
        return MongodbDataSourceManager.aquireMongoClient(mongoUri).getDatabase("tiles").getCollection(name);
    }

    /** The logger and log pool the host gives every task. */
    public <T extends ITileDispatchTask> T hosted(T task) {
        task.setLogPool(logPool);
        task.setLogger(message -> { });
        return task;
    }

    /**
     * What the host does with a task: logger and log pool, init, then the queue of
     * TileDispatchTaskManager; waits (bounded) until the task ends and asserts it succeeded.
     */
    public <T extends ITileDispatchTask> T runQueued(String taskId, T task) throws Exception {
        hosted(task).init();
        TileDispatchTaskManager manager = TileDispatchTaskManager.getInstance();
        manager.setClient(client);
        manager.addTask(taskId, task);
        long end = System.currentTimeMillis() + 120000;
        // until the task has ended and the manager no longer lists it
        while (!task.isFinished() || ((Map<?, ?>) manager.getQueueStatus().get("运行中的的任务列表")).containsKey(taskId)) {
            assertTrue(System.currentTimeMillis() < end, "task " + taskId + " did not end in time");
            Thread.sleep(50);
        }
        assertTrue(task.isSuccess() && !task.isError(), "task " + taskId + " failed");
        return task;
    }

    /** x_y_level of the tile that holds a point. */
    public static String tileOf(IGridSystem grid, int level, double lon, double lat) {
        double span = grid.getResolution(level) * grid.getBaseTileSize();
        return (int) Math.floor((lon - grid.getMinX()) / span) + "_" + (int) Math.floor((grid.getMaxY() - lat) / span) + "_" + level;
    }

    /**
     * For each tile of the levels, the points (name, lon, lat) in it as layer:name@x,y, x and y
     * their pixel position in the tile, as pointTiles decodes them.
     */
    public static Map<String, TreeSet<String>> expectedPoints(IGridSystem grid, String layer, Object[][] points, int... levels) {
        Map<String, TreeSet<String>> tiles = new TreeMap<>();
        for (int level : levels) {
            double res = grid.getResolution(level);
            double span = res * grid.getBaseTileSize();
            for (Object[] p : points) {
                double lon = ((Number) p[1]).doubleValue();
                double lat = ((Number) p[2]).doubleValue();
                double left = grid.getMinX() + Math.floor((lon - grid.getMinX()) / span) * span;
                double top = grid.getMaxY() - Math.floor((grid.getMaxY() - lat) / span) * span;
                tiles.computeIfAbsent(tileOf(grid, level, lon, lat), k -> new TreeSet<>())
                        .add(String.format("%s:%s@%.0f,%.0f", layer, p[0], (lon - left) / res, (top - lat) / res));
            }
        }
        return tiles;
    }

    /**
     * The point features of the vector tiles matching the query, per x_y_level, as
     * layer:name@x,y with x and y their pixel position in the tile; layerFields maps each layer to
     * its field count less one, as VarintReader takes it.
     */
    public Map<String, TreeSet<String>> pointTiles(String collection, Bson query, Map<String, Integer> layerFields) throws Exception {
        Map<String, TreeSet<String>> found = new TreeMap<>();
        for (Document doc : collection(collection).find(query)) {
            if (!doc.containsKey("fdata1")) {
                continue;
            }
            String key = doc.getInteger("fx") + "_" + doc.getInteger("fy") + "_" + doc.getInteger("flevel");
            found.computeIfAbsent(key, k -> new TreeSet<>()).addAll(pointFeatures(((Binary) doc.get("fdata1")).getData(), layerFields));
        }
        return found;
    }

    /** The point features of one vector tile, as pointTiles gives them. */
    public static TreeSet<String> pointFeatures(byte[] tile, Map<String, Integer> layerFields) throws Exception {
        VarintReader reader = new VarintReader(ByteBuffer.wrap(tile), 4, layerFields);
        TreeSet<String> features = new TreeSet<>();
        for (String layer : layerFields.keySet()) {
            ByteBuffer layerBytes = reader.getLayerBuffer(layer);
            if (layerBytes != null) {
                decodePoints(layer, layerBytes.array(), features);
            }
        }
        return features;
    }

    /**
     * A layer: header, gType, "#@" properties (gid, name first), varint (offset, length) index,
     * then per feature its varint coordinates in tenths of a pixel.
     */
    public static void decodePoints(String layer, byte[] layerBytes, TreeSet<String> features) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(layerBytes);
        b.position(4);
        assertEquals("gType:POINT", new String(Snappy.uncompress(block(b)), StandardCharsets.UTF_8));
        String[] props = new String(Snappy.uncompress(block(b)), StandardCharsets.UTF_8).split(VarintWriter.featureSpace);
        int[] index = DecodingVarint.Varint2IntArray(block(b));
        int perFeature = props.length / (index.length / 2);
        byte[] coordinates = new byte[b.remaining()];
        b.get(coordinates);
        for (int i = 0; i < index.length / 2; i++) {
            byte[] xy = Arrays.copyOfRange(coordinates, index[i * 2], index[i * 2] + index[i * 2 + 1]);
            // Varint2IntArray adds the first value to each later one
            int[] values = DecodingVarint.Varint2IntArray(xy);
            features.add(String.format("%s:%s@%.0f,%.0f", layer, props[i * perFeature + 1], values[0] / 10.0, (values[1] - values[0]) / 10.0));
        }
    }

    public static byte[] block(ByteBuffer b) {
        byte[] block = new byte[b.getInt()];
        b.get(block);
        return block;
    }

    @Override
    public void close() throws Exception {
        logPool.shutdownNow();
        try (Connection c = pg(); Statement s = c.createStatement()) {
            // a cursor a failed task left open must not hold the drop forever
            s.execute("SET lock_timeout = '20s'");
            for (String table : tables) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
            for (String table : new String[] {"tb_datasource", "tb_data_service_json", "tb_vector_service_json"}) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE f_id LIKE ?")) {
                    ps.setString(1, prefix + "%" + sfx + "%");
                    ps.executeUpdate();
                }
            }
        }
        try (Jedis jedis = new Jedis(REDIS_URI)) {
            for (String key : jedis.keys("*" + prefix + "*" + sfx + "*")) {
                jedis.del(key);
            }
        }
        MongodbDataSourceManager.closeMongoClient(mongoUri);
        mongo.shutdownNow();
    }
}
