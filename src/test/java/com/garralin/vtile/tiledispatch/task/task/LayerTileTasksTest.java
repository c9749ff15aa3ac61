/*
 * Tests the cutting of point and polygon layers into layer tiles and label tiles, the update of a
 * region, and the rollback of that update. servers builds one pois table of three points. Tests
 * that move points copy it into a table of their own, while the others register a new data service
 * over it through pois(id), so each test writes its own collections. The helpers read the tile
 * records back as x_y_level keys: layerTiles with the point names in each, keys alone, ids with
 * the _id values, and coordinates with the raw coordinate bytes. Expected tiles come from
 * TaskHost.expectedPoints on the same grid and levels. The static grid is reset to the map of
 * whichever data service the test last registered, so every expectation must be computed after
 * that.
 */
package com.garralin.vtile.tiledispatch.task.task;

import static com.garralin.vtile.tiledispatch.task.TaskHost.expectedPoints;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.task.TaskHost;
import com.garralin.vtile.tiledispatch.task.task.update.TileLayerUpdateTask;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tiles of one data service (a layer) as the managing server has them cut, each task queued
 * on TileDispatchTaskManager: layer tiles, layer and label tiles in one pass, and polygon (area)
 * labels. Needs the servers of scripts/services.sh; MongoDB is mongo-java-server in this JVM.
 */
class LayerTileTasksTest {

    /** name, lon, lat: each point well inside its tile at levels 6 and 7. */
    static final Object[][] POINTS = {{"a", 98.0, 30.0}, {"b", 104.0, 36.0}, {"c", 110.0, 37.0}};

    /**
     * Shared by all tests; table is set once, while grid changes with each map a test registers.
     */
    static TaskHost host;
    static String table;
    static IGridSystem grid;

    @BeforeAll
    static void servers() throws Exception {
        // The h_lyr_ prefix keeps this class's names apart from those of the area tests.
        host = new TaskHost("h_lyr_");
        table = host.table("pois", "name varchar(20), geom geometry(Point,4326)");
        // Coordinates are written lon then lat, as WKT POINT expects.
        for (Object[] p : POINTS) {
            TaskHost.sql("INSERT INTO " + table + " (name, geom) VALUES ('" + p[0] + "', 'SRID=4326;POINT(" + p[1] + " " + p[2] + ")')");
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        host.close();
    }

    /**
     * Registers a fresh data service over the shared table, with ids made from the given name, and
     * sets the static grid to the map id_map as a side effect.
     */
    IDataService pois(String id) throws Exception {
        // The bbox 98,30,110,37 is exactly the extent of the three points.
        IDataService pois = host.dataService(host.id(id), "pois", table, "98,30,110,37", null, "gid", "name");
        grid = host.map(host.id(id + "_map"), pois.getId()).getGridTree();
        return pois;
    }

    /** The points of each tile record (one layer) in a collection, by x_y_level. */
    static Map<String, TreeSet<String>> layerTiles(String collection) throws Exception {
        Map<String, TreeSet<String>> tiles = new TreeMap<>();
        // Only records with an fdata1 layer block are read; records without layer data are
        // skipped.
        for (Document doc : host.collection(collection).find(new Document("fdata1", new Document("$exists", true)))) {
            TreeSet<String> features = new TreeSet<>();
            // Point names of the layer pois are decoded from the block and added to the tile's
            // set.
            TaskHost.decodePoints("pois", ((Binary) doc.get("fdata1")).getData(), features);
            // Keys are x_y_level here, unlike the level_x_y keys of the area tests.
            tiles.put(doc.getInteger("fx") + "_" + doc.getInteger("fy") + "_" + doc.getInteger("flevel"), features);
        }
        return tiles;
    }

    static Set<String> keys(String collection) {
        Set<String> keys = new TreeSet<>();
        for (Document doc : host.collection(collection).find(new Document("fdata1", new Document("$exists", true)))) {
            keys.add(doc.getInteger("fx") + "_" + doc.getInteger("fy") + "_" + doc.getInteger("flevel"));
        }
        return keys;
    }

    @Test
    void layerTilesAreCutIntoTheDataServiceCollectionAndUpdatedInARegion() throws Exception {
        // A copy in gid order lets this test move points without changing the shared table that
        // the other tests read.
        String moving = host.table("moving", "name varchar(20), geom geometry(Point,4326)");
        TaskHost.sql("INSERT INTO " + moving + " (name, geom) SELECT name, geom FROM " + table + " ORDER BY gid");
        IDataService pois = host.dataService(host.id("layer"), "pois", moving, "98,30,110,37", null, "gid", "name");
        grid = host.map(host.id("layer_map"), pois.getId()).getGridTree();
        // Layer tiles only, at levels 6 and 7, for the copy.
        host.runQueued("layer", new TileLayerCutTask("layer", host.layer(pois.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.layer));

        // Keys and the points within them must match exactly, so an extra or a missing tile fails.
        assertEquals(expectedPoints(grid, "pois", POINTS, 6, 7), layerTiles(pois.getStorageName()));
        IStorageInfo storage = host.storedDataService(pois.getId()).getStorageInfo();
        assertTrue(storage.isCompleted());
        assertEquals(pois.getStorageName(), storage.getStorageName());
        assertEquals(6, storage.getStartLevel());
        assertEquals(7, storage.getEndLevel());

        // c moves inside its tiles, a moves outside the region: c's level-6 tile and the level-7
        // tiles under it (b's and c's) are cut again, versioned by the update's time; a's stay
        TaskHost.sql("UPDATE " + moving + " SET geom = 'SRID=4326;POINT(110.5 37.5)' WHERE name = 'c'",
                "UPDATE " + moving + " SET geom = 'SRID=4326;POINT(98.5 30.5)' WHERE name = 'a'");
        // A fixed time in milliseconds; the update marks the records that it writes with it.
        long time = 1700000000000L;
        // Taken before the update, so that any executor thread started by the update can be told
        // apart afterwards.
        Set<String> threads = executorThreads();
        // The region 110.2 to 110.8 E, 36.8 to 37.8 N holds c's old and new positions but not a's,
        // so only tiles touched by it are cut again.
        host.runQueued("update", new TileLayerUpdateTask("update", host.layer(pois.getId()), grid, LAYER_TYPE.layer,
                List.of("POLYGON((110.2 36.8,110.8 36.8,110.8 37.8,110.2 37.8,110.2 36.8))"), time));
        // a stays at its old coordinates in the tiles even though the table has moved it, because
        // its tiles lie outside the region.
        Object[][] updated = {POINTS[0], POINTS[1], {"c", 110.5, 37.5}};
        assertEquals(expectedPoints(grid, "pois", updated, 6, 7), layerTiles(pois.getStorageName()));
        // _bt__ holds the update's time on each record that it rewrote, and there must be exactly
        // three of them.
        assertEquals(3, host.collection(pois.getStorageName()).countDocuments(new Document("_bt__", time)));
        // the executor that the update made for itself in init ends with it
        for (long end = System.currentTimeMillis() + 10000; !threads.containsAll(executorThreads()); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "threads left: " + executorThreads());
        }
    }

    static Set<String> executorThreads() {
        Set<String> names = new TreeSet<>();
        // Only threads whose names start with DoubleQueueExecutor- count.
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("DoubleQueueExecutor-")).forEach(t -> names.add(t.getName()));
        return names;
    }

    @Test
    void layerAndLabelTilesAreCutInOnePassIntoTwoCollections() throws Exception {
        IDataService pois = pois("both");
        // LAYER_TYPE.all makes the single task write both the layer tiles and the label tiles.
        host.runQueued("both", new TileLayerLabelCutTask("both", host.layer(pois.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.all));

        Map<String, TreeSet<String>> expected = expectedPoints(grid, "pois", POINTS, 6, 7);
        assertEquals(expected, layerTiles(pois.getStorageName()));
        // The label collection has a record for each layer tile, and for no other tile.
        assertEquals(expected.keySet(), keys(pois.getLabelStorageName()));
        IStorageInfo storage = host.storedDataService(pois.getId()).getStorageInfo();
        assertTrue(storage.isCompleted());
        // The stored storage info must also name the label collection.
        assertEquals(pois.getLabelStorageName(), storage.getLabelStorageName());
    }

    /**
     * A label-only cut writes the label tiles and leaves the layer tiles, with or without an earlier
     * layer cut; run again it replaces its label tiles, with resume it keeps them.
     */
    @Test
    void labelOnlyCutKeepsTheLayerTiles() throws Exception {
        IDataService cut = pois("cut");
        // Only cut gets layer tiles beforehand; fresh gets none, so both cases are covered.
        host.runQueued("layer", new TileLayerCutTask("layer", host.layer(cut.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.layer));
        Map<String, TreeSet<String>> expected = expectedPoints(grid, "pois", POINTS, 6, 7);
        for (IDataService pois : List.of(cut, pois("fresh"))) {
            // Label-only cut of each data service in turn.
            host.runQueued("label", new TileLayerCutTask("label", host.layer(pois.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.label));
            assertEquals(expected.keySet(), keys(pois.getLabelStorageName()));
            assertTrue(host.storedDataService(pois.getId()).getStorageInfo().isCompleted());
        }
        // The layer tiles written before the label cuts are still exactly as they were.
        assertEquals(expected, layerTiles(cut.getStorageName()));
        // run again it replaces its label tiles; with resume it keeps those that it finds
        for (boolean resume : new boolean[]{false, true}) {
            // The _id values before the run show whether the label records were rewritten or kept.
            Set<Object> before = ids(cut.getLabelStorageName());
            TileLayerCutTask again = new TileLayerCutTask("label", host.layer(cut.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.label);
            again.setResume(resume);
            host.runQueued("label", again);
            // Label records decode to the same points per tile as the layer tiles.
            assertEquals(expected, layerTiles(cut.getLabelStorageName()));
            // The count equals the number of expected tiles, so no run leaves duplicate records.
            assertEquals(expected.size(), ids(cut.getLabelStorageName()).size());
            // The ids match only with resume; without resume, each record is written again under a
            // new _id, so both sides are false.
            assertEquals(resume, before.equals(ids(cut.getLabelStorageName())));
            // The layer collection remains unchanged by either run.
            assertEquals(expected, layerTiles(cut.getStorageName()));
        }
    }

    static Set<Object> ids(String collection) {
        // A HashSet is enough, because only set equality and size are checked.
        Set<Object> ids = new HashSet<>();
        host.collection(collection).find(new Document("fdata1", new Document("$exists", true))).forEach(doc -> ids.add(doc.get("_id")));
        return ids;
    }

    @Test
    void areaLabelsOfPolygonsAreCutIntoTheLabelCollection() throws Exception {
        String squares = host.table("squares", "name varchar(20), geom geometry(Polygon,4326)");
        for (Object[] p : POINTS) {
            // Each square spans one degree around its point, so its centre is exactly the point of
            // the same name.
            double x = (Double) p[1] - 0.5;
            double y = (Double) p[2] - 0.5;
            TaskHost.sql("INSERT INTO " + squares + " (name, geom) VALUES ('" + p[0] + "', 'SRID=4326;POLYGON((" + x + " " + y + "," + (x + 1) + " " + y
                    + "," + (x + 1) + " " + (y + 1) + "," + x + " " + (y + 1) + "," + x + " " + y + "))')");
        }
        // The bbox 97.5,29.5,110.5,37.5 is the extent of the three squares.
        JSONObject json = host.dataServiceJson(host.id("area"), "squares", squares, "97.5,29.5,110.5,37.5", null, "gid", "name");
        // hasPolygonLabel is set in the JSON before registering, so the stored data service
        // carries it.
        json.put("advancedOptions", Map.of("hasPolygonLabel", true));
        IDataService area = host.register(json);
        grid = host.map(host.id("area_map"), area.getId()).getGridTree();
        // Layer tiles are cut before the area labels.
        host.runQueued("layer", new TileLayerCutTask("layer", host.layer(area.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.layer));

        // Area labels at levels 6 and 7.
        host.runQueued("labels", new AreaLabelCutTask("labels", host.layer(area.getId()), grid, host.tileStore, 6, 7));
        // one label tile per square and level, where its centre lies
        assertEquals(expectedPoints(grid, "squares", POINTS, 6, 7).keySet(), keys(area.getLabelStorageName()));
        // the layer's label cut puts each square's label where the point layer puts its centre
        host.runQueued("label", new TileLayerCutTask("label", host.layer(area.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.label));
        // pois() also resets the static grid to the map of centres, which the next cut uses.
        IDataService centres = pois("centres");
        host.runQueued("centres", new TileLayerCutTask("centres", host.layer(centres.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.layer));
        // Equal coordinate bytes per tile mean that each square's label lies where its point lies.
        assertEquals(coordinates(centres.getStorageName()), coordinates(area.getLabelStorageName()));
    }

    /** The varint coordinates of each tile record (one layer) in a collection, by x_y_level. */
    static Map<String, String> coordinates(String collection) {
        Map<String, String> tiles = new TreeMap<>();
        for (Document doc : host.collection(collection).find(new Document("fdata1", new Document("$exists", true)))) {
            // A record's layer block is a 4-byte header followed by three blocks that
            // TaskHost.block steps over; the remaining bytes are the coordinates.
            ByteBuffer b = ByteBuffer.wrap(((Binary) doc.get("fdata1")).getData());
            // past the header and the type, properties and index blocks
            b.position(4);
            for (int i = 0; i < 3; i++) {
                TaskHost.block(b);
            }
            byte[] coordinates = new byte[b.remaining()];
            b.get(coordinates);
            // Arrays.toString turns the bytes into text, so maps of byte contents compare by
            // value.
            tiles.put(doc.getInteger("fx") + "_" + doc.getInteger("fy") + "_" + doc.getInteger("flevel"), Arrays.toString(coordinates));
        }
        return tiles;
    }

    /** A polygon larger than a tile of the label level gets a label in each tile of that level it covers. */
    @Test
    void areaLabelsOfAPolygonLargerThanATileAreCutAtTheLabelLevel() throws Exception {
        String large = host.table("large", "name varchar(20), geom geometry(Polygon,4326)");
        // A 3 by 3 degree square that spans many level-9 tiles.
        TaskHost.sql("INSERT INTO " + large + " (name, geom) VALUES ('l', 'SRID=4326;POLYGON((100.3 30.3,103.3 30.3,103.3 33.3,100.3 33.3,100.3 30.3))')");
        JSONObject json = host.dataServiceJson(host.id("large"), "large", large, "100.3,30.3,103.3,33.3", null, "gid", "name");
        json.put("advancedOptions", Map.of("hasPolygonLabel", true));
        IDataService area = host.register(json);
        grid = host.map(host.id("large_map"), area.getId()).getGridTree();

        // Label level 9 only.
        host.runQueued("largeLabels", new AreaLabelCutTask("largeLabels", host.layer(area.getId()), grid, host.tileStore, 9, 9));
        Set<String> covered = new TreeSet<>();
        // A 0.01-degree sample that starts inside the edges, so that points on the border do not
        // add neighbouring tiles; the set is then every level-9 tile that the square covers.
        for (double lon = 100.31; lon < 103.3; lon += 0.01) {
            for (double lat = 30.31; lat < 33.3; lat += 0.01) {
                covered.add(TaskHost.tileOf(grid, 9, lon, lat));
            }
        }
        // One label tile per covered tile, with none left out and none extra.
        assertEquals(covered, keys(area.getLabelStorageName()));
    }

    @Test
    void areaLabelsOfAnEmptyTableAreCutWithoutTiles() throws Exception {
        String empty = host.table("nosquares", "name varchar(20), geom geometry(Polygon,4326)");
        JSONObject json = host.dataServiceJson(host.id("noarea"), "nosquares", empty, "97.5,29.5,110.5,37.5", null, "gid", "name");
        json.put("advancedOptions", Map.of("hasPolygonLabel", true));
        IDataService area = host.register(json);
        grid = host.map(host.id("noarea_map"), area.getId()).getGridTree();
        // An empty polygon table with labels enabled must finish without writing any label record.
        host.runQueued("labels", new AreaLabelCutTask("labels", host.layer(area.getId()), grid, host.tileStore, 6, 7));
        // Set.of() is empty, so any label record fails the test.
        assertEquals(Set.of(), keys(area.getLabelStorageName()));
    }

    @Test
    void aLayerUpdateEndsTheTilesItReplacesAndItsRollbackRestoresTheCut() throws Exception {
        String rolled = host.table("rolled", "name varchar(20), geom geometry(Point,4326)");
        // A copy of its own, as in the first update test, so that moving c leaves the shared table
        // unchanged.
        TaskHost.sql("INSERT INTO " + rolled + " (name, geom) SELECT name, geom FROM " + table + " ORDER BY gid");
        IDataService pois = host.dataService(host.id("rolled"), "pois", rolled, "98,30,110,37", null, "gid", "name");
        grid = host.map(host.id("rolled_map"), pois.getId()).getGridTree();
        host.runQueued("layer", new TileLayerCutTask("layer", host.layer(pois.getId()), grid, host.tileStore, 6, 7, LAYER_TYPE.layer));
        // The first cut is kept, so that the rollback can be compared against it.
        Map<String, TreeSet<String>> cut = layerTiles(pois.getStorageName());

        // c moves inside its tiles: c's level-6 tile and the level-7 tiles under it (b's and c's)
        // are replaced, and kept ended at the update's time
        TaskHost.sql("UPDATE " + rolled + " SET geom = 'SRID=4326;POINT(110.5 37.5)' WHERE name = 'c'");
        long time = 1700000000000L;
        List<String> region = List.of("POLYGON((110.2 36.8,110.8 36.8,110.8 37.8,110.2 37.8,110.2 36.8))");
        TileLayerUpdateTask update = new TileLayerUpdateTask("update", host.layer(pois.getId()), grid, LAYER_TYPE.layer, region, time);
        // With old tiles kept, each replaced record stays with _et__ set to the update's time.
        update.setRemoveOldTile(false);
        host.runQueued("update", update);
        Set<String> ended = new TreeSet<>();
        // Collects every record that the update ended, keyed x_y_level.
        host.collection(pois.getStorageName()).find(new Document("_et__", time))
                .forEach(doc -> ended.add(doc.getInteger("fx") + "_" + doc.getInteger("fy") + "_" + doc.getInteger("flevel")));
        // The ended tiles are exactly those of b and c at levels 6 and 7, and none of a's.
        assertEquals(expectedPoints(grid, "pois", new Object[][] {POINTS[1], POINTS[2]}, 6, 7).keySet(), ended);

        // The rollback gets the stored data service, the region per layer name and the same time
        // as the update.
        host.runQueued("rollback", new UpdateRollbackTask("rollback", host.storedDataService(pois.getId()), LAYER_TYPE.layer, grid, Map.of("pois", region), time, null));
        // After the rollback the tiles equal the first cut.
        assertEquals(cut, layerTiles(pois.getStorageName()));
        // No record versioned by the update's time remains.
        assertEquals(0, host.collection(pois.getStorageName()).countDocuments(new Document("_bt__", time)));
        // No record carries an end time of any kind.
        assertEquals(0, host.collection(pois.getStorageName()).countDocuments(new Document("_et__", new Document("$exists", true))));
    }
}
