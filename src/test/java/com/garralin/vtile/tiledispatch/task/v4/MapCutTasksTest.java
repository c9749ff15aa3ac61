package com.garralin.vtile.tiledispatch.task.v4;

import static com.garralin.vtile.tiledispatch.task.TaskHost.expectedPoints;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.spatial.grid.GridManager;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.saver.SqliteTileSaver;
import com.garralin.vtile.tiledispatch.task.TaskHost;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The v4 map cut as the managing server runs it (queued on TileDispatchTaskManager) from a PostGIS
 * layer into the map's MongoDB collection, the refresh of a box of its tiles, and the mini cut
 * into a table of a GeoPackage (SQLite) file. Needs the servers of scripts/services.sh; MongoDB is
 * mongo-java-server in this JVM.
 */
class MapCutTasksTest {

    /** name, lon, lat: each point well inside its tile at levels 6 and 7. */
    static final Object[][] POINTS = {{"a", 98.0, 30.0}, {"b", 104.0, 36.0}, {"c", 110.0, 37.0}, {"d", 109.0, 25.0}};
    static final Map<String, Integer> LAYERS = Map.of("pois", 2);

    static TaskHost host;

    @BeforeAll
    static void servers() throws Exception {
        host = new TaskHost("h_v4_");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        host.close();
    }

    /** A table of the points and its data service "pois"; the data service id. */
    static String pois(String name) throws Exception {
        String table = host.table(name, "name varchar(20), geom geometry(Point,4326)");
        for (Object[] p : POINTS) {
            TaskHost.sql("INSERT INTO " + table + " (name, geom) VALUES ('" + p[0] + "', 'SRID=4326;POINT(" + p[1] + " " + p[2] + ")')");
        }
        return host.dataService(host.id(name + "_ds"), "pois", table, "98,25,110,37", null, "gid", "name").getId();
    }

    @Test
    void aMapIsCutIntoItsCollectionThroughTheQueueAndABoxOfItRefreshedLater() throws Exception {
        String mapId = host.id("map");
        String table = host.id("moving");
        IVectorService map = host.map(mapId, pois("moving"));
        IGridSystem grid = map.getGridTree();
        MapCutTaskV4 cut = new MapCutTaskV4(map);
        cut.setPrehotOptions(host.tileStore, 6, 7, false);
        host.runQueued(cut.getName(), cut);

        // every tile of both levels, each with the points inside it
        assertEquals(expectedPoints(grid, "pois", POINTS, 6, 7), host.pointTiles(mapId, new Document(), LAYERS));
        IStorageInfo storage = host.storedMap(mapId).getStorageInfo();
        assertTrue(storage.isCompleted());
        assertEquals(mapId, storage.getStorageName());
        assertEquals(host.mongoSource, storage.getDataSource().getId());
        assertEquals(6, storage.getStartLevel());
        assertEquals(7, storage.getEndLevel());

        // a moves inside its tiles and a new point e appears beside it: only the box is cut again
        TaskHost.sql("UPDATE " + table + " SET geom = 'SRID=4326;POINT(98.5 30.5)' WHERE name = 'a'",
                "INSERT INTO " + table + " (name, geom) VALUES ('e', 'SRID=4326;POINT(97.5 29.5)')");
        MaptileRefreshTask refresh = new MaptileRefreshTask(host.client, host.storedMap(mapId), "97,29,99,31");
        refresh.setLevels(6, 7, 1);
        refresh.prepare();
        assertTimeoutPreemptively(Duration.ofSeconds(60), refresh::process);
        Object[][] now = {{"a", 98.5, 30.5}, POINTS[1], POINTS[2], POINTS[3], {"e", 97.5, 29.5}};
        assertEquals(expectedPoints(grid, "pois", now, 6, 7), host.pointTiles(mapId, new Document(), LAYERS));

        // outside the box nothing changes: d moves, the refresh of a's box leaves d's tiles as they were
        TaskHost.sql("UPDATE " + table + " SET geom = 'SRID=4326;POINT(109.5 25.5)' WHERE name = 'd'");
        refresh = new MaptileRefreshTask(host.client, host.storedMap(mapId), "97,29,99,31");
        refresh.setLevels(6, 7, 1);
        refresh.prepare();
        assertTimeoutPreemptively(Duration.ofSeconds(60), refresh::process);
        assertEquals(expectedPoints(grid, "pois", now, 6, 7), host.pointTiles(mapId, new Document(), LAYERS));
    }

    @Test
    void theMiniCutWritesTheTilesIntoAGeoPackageTable(@TempDir Path dir) throws Exception {
        String mapId = host.id("mini");
        String gpkgSource = host.id("gpkg");
        String file = dir.resolve("tiles.gpkg").toString();
        try (Connection c = TaskHost.pg()) {
            TaskHost.insertSource(c, gpkgSource, 14, "{\"address\":\"" + file + "\"}");
        }
        IVectorService map = host.map(mapId, pois("fixed"));
        MapCutTaskMini cut = new MapCutTaskMini(map);
        cut.setPrehotOptions(gpkgSource, 6, 7, false);
        host.runQueued(cut.getName(), cut);

        Map<String, TreeSet<String>> tiles = new TreeMap<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                ResultSet rs = c.createStatement().executeQuery("SELECT zoom_level, tile_column, tile_row, tile_data FROM " + mapId + "_maptiles")) {
            while (rs.next()) {
                String key = rs.getInt(2) + "_" + rs.getInt(3) + "_" + rs.getInt(1);
                assertNull(tiles.put(key, TaskHost.pointFeatures(rs.getBytes(4), LAYERS)), "one row per tile: " + key);
            }
        }
        assertEquals(expectedPoints(map.getGridTree(), "pois", POINTS, 6, 7), tiles);
        IStorageInfo storage = host.storedMap(mapId).getStorageInfo();
        assertTrue(storage.isCompleted());
        assertEquals(mapId + "_maptiles", storage.getStorageName());
        assertEquals(gpkgSource, storage.getDataSource().getId());
    }

    @Test
    void theGeoPackageSaverSkipsEmptyTilesAndKeepsNoRowOfAFailedSave(@TempDir Path dir) throws Exception {
        String file = dir.resolve("saver.gpkg").toString();
        SqliteTileSaver saver = new SqliteTileSaver(file, "t_maptiles");
        saver.init();
        IGridSystem grid = GridManager.getQuadtreeGrid("tdt_degree_base256");
        List<Object[]> tiles = new ArrayList<>();
        for (int x = 0; x < 100; x++) {
            tiles.add(new Object[]{grid.getExtent(8, x, 0), new byte[]{1}});
        }
        // a tile without bytes is left out
        tiles.add(new Object[]{grid.getExtent(8, 100, 0), null});
        saver.save(tiles, null);
        // a save failing after its first hundred rows were sent leaves none of them
        tiles.add(new Object[]{null, new byte[]{1}});
        assertThrows(RuntimeException.class, () -> saver.save(tiles, null));
        saver.save(List.<Object[]>of(new Object[]{grid.getExtent(8, 0, 1), new byte[]{1}}), null);
        saver.close();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM t_maptiles")) {
            rs.next();
            assertEquals(101, rs.getInt(1));
        }
    }
}
