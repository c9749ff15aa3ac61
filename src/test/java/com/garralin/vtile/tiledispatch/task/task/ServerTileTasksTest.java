package com.garralin.vtile.tiledispatch.task.task;

import static com.garralin.vtile.tiledispatch.task.TaskHost.expectedPoints;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.task.TaskHost;
import com.garralin.vtile.tiledispatch.task.task.update.TileServerUpdateTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A map's tiles over their life as the managing server drives it, each task queued on
 * TileDispatchTaskManager: the server cut (layout frames, then tiles), an incremental update of
 * one layer inside a region (versioned by _bt__/_et__), and its rollback. Needs the servers of
 * scripts/services.sh; MongoDB is mongo-java-server in this JVM.
 */
class ServerTileTasksTest {

    /**
     * name, lon, lat in gid order: each point well inside its tile at levels 6 and 7, c alone in
     * its level-6 tile.
     */
    static final Object[][] POINTS = {{"a", 98.0, 30.0}, {"b", 100.0, 35.0}, {"c", 110.0, 37.0}, {"d", 109.0, 25.0}};
    static final Map<String, Integer> LAYERS = Map.of("pois", 2, "east", 2);
    /** The tiles as they are now: records not ended. */
    static final Document CURRENT = new Document("_et__", new Document("$exists", false));

    static TaskHost host;

    @BeforeAll
    static void servers() throws Exception {
        host = new TaskHost("h_srv_");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        host.close();
    }

    /** The points of layer pois (all of them) and layer east (gid > 2) in each tile. */
    static Map<String, TreeSet<String>> expected(IGridSystem grid, Object[][] pois, Object[][] east) {
        Map<String, TreeSet<String>> tiles = new TreeMap<>(expectedPoints(grid, "pois", pois, 6, 7));
        expectedPoints(grid, "east", east, 6, 7).forEach((key, features) -> tiles.computeIfAbsent(key, k -> new TreeSet<>()).addAll(features));
        return tiles;
    }

    @Test
    void aMapIsCutThenOneLayerUpdatedInARegionAndTheUpdateRolledBack() throws Exception {
        String table = host.table("pois", "name varchar(20), geom geometry(Point,4326)");
        for (Object[] p : POINTS) {
            TaskHost.sql("INSERT INTO " + table + " (name, geom) VALUES ('" + p[0] + "', 'SRID=4326;POINT(" + p[1] + " " + p[2] + ")')");
        }
        String pois = host.dataService(host.id("pois"), "pois", table, "98,25,110,37", null, "gid", "name").getId();
        String east = host.dataService(host.id("east"), "east", table, "98,25,110,37", "gid > 2", "gid", "name").getId();
        String mapId = host.id("map");
        IVectorService map = host.map(mapId, pois, east);
        IGridSystem grid = map.getGridTree();
        Object[][] eastPoints = {POINTS[2], POINTS[3]};

        host.runQueued("cut", new TileServerCutTask("cut", map, grid, host.tileStore, 6, 7));
        Map<String, TreeSet<String>> cut = expected(grid, POINTS, eastPoints);
        assertEquals(cut, host.pointTiles(mapId, CURRENT, LAYERS));
        IStorageInfo storage = host.storedMap(mapId).getStorageInfo();
        assertTrue(storage.isCompleted());
        assertEquals(mapId, storage.getStorageName());
        assertEquals(6, storage.getStartLevel());
        assertEquals(7, storage.getEndLevel());

        // c moves inside its tiles and d moves away; only layer pois is updated, only around c
        TaskHost.sql("UPDATE " + table + " SET geom = 'SRID=4326;POINT(110.5 37.5)' WHERE name = 'c'",
                "UPDATE " + table + " SET geom = 'SRID=4326;POINT(100 26)' WHERE name = 'd'");
        long time = 1700000000000L;
        Map<String, List<String>> region = Map.of("pois", List.of("POLYGON((110.2 36.8,110.8 36.8,110.8 37.8,110.2 37.8,110.2 36.8))"));
        host.runQueued("update", new TileServerUpdateTask("update", host.storedMap(mapId), grid, region, time));
        // pois:c is cut again, east:c is kept from the old tile; d is outside the region
        Object[][] updated = {POINTS[0], POINTS[1], {"c", 110.5, 37.5}, POINTS[3]};
        assertEquals(expected(grid, updated, eastPoints), host.pointTiles(mapId, CURRENT, LAYERS));
        // the replaced tiles, those of c, are kept, ended at the update's time
        Document ended = new Document("_et__", time);
        Map<String, TreeSet<String>> replaced = new TreeMap<>(cut);
        replaced.keySet().retainAll(expectedPoints(grid, "pois", new Object[][] {POINTS[2]}, 6, 7).keySet());
        assertEquals(replaced, host.pointTiles(mapId, ended, LAYERS));
        assertEquals(replaced.size(), host.collection(mapId).countDocuments(new Document("_bt__", time)));

        UpdateRollbackTask rollback = new UpdateRollbackTask("rollback", host.storedMap(mapId), false, grid, region, time, null);
        host.runQueued("rollback", rollback);
        assertEquals(cut, host.pointTiles(mapId, CURRENT, LAYERS));
        assertEquals(0, host.collection(mapId).countDocuments(new Document("_bt__", time)));
        assertEquals(0, host.collection(mapId).countDocuments(ended));
    }

    @Test
    void aRollbackRemovesTheTilesTheUpdateWroteUnderTheRegionsTiles() throws Exception {
        String table = host.table("added", "name varchar(20), geom geometry(Point,4326)");
        TaskHost.sql("INSERT INTO " + table + " (name, geom) VALUES ('c', 'SRID=4326;POINT(110 37)')");
        String pois = host.dataService(host.id("added"), "pois", table, "98,25,110,37", null, "gid", "name").getId();
        String mapId = host.id("added_map");
        IVectorService map = host.map(mapId, pois);
        IGridSystem grid = map.getGridTree();
        host.runQueued("cut", new TileServerCutTask("cut", map, grid, host.tileStore, 6, 7));

        // c moves inside its tiles; e is added in a level-7 tile of c's level-6 tile that the
        // region does not touch, so only the update writes it
        TaskHost.sql("UPDATE " + table + " SET geom = 'SRID=4326;POINT(110.5 37.5)' WHERE name = 'c'",
                "INSERT INTO " + table + " (name, geom) VALUES ('e', 'SRID=4326;POINT(104 36)')");
        long time = 1700000000000L;
        Map<String, List<String>> region = Map.of("pois", List.of("POLYGON((110.2 36.8,110.8 36.8,110.8 37.8,110.2 37.8,110.2 36.8))"));
        host.runQueued("update", new TileServerUpdateTask("update", host.storedMap(mapId), grid, region, time));
        assertEquals(3, host.collection(mapId).countDocuments(new Document("_bt__", time)));
        host.runQueued("rollback", new UpdateRollbackTask("rollback", host.storedMap(mapId), false, grid, region, time, null));

        // what a read of c's level-6 tile and the tiles under it returns
        String[] tile = TaskHost.tileOf(grid, 6, 110, 37).split("_");
        MongoTileSaver saver = new MongoTileSaver(host.mongoUri, mapId);
        saver.init();
        GridExtent[] tiles = grid.getExtent(6, Integer.parseInt(tile[0]), Integer.parseInt(tile[1])).getDown(1);
        Map<String, TreeSet<String>> read = new TreeMap<>();
        for (Map.Entry<String, byte[]> found : saver.getTiles(Arrays.asList(tiles), null).entrySet()) {
            String[] key = found.getKey().split("_");
            read.put(key[1] + "_" + key[2] + "_" + key[0], TaskHost.pointFeatures(found.getValue(), LAYERS));
        }
        assertEquals(expectedPoints(grid, "pois", new Object[][] {{"c", 110.0, 37.0}}, 6, 7), read);
        assertEquals(0, host.collection(mapId).countDocuments(new Document("_bt__", time)));
    }
}
