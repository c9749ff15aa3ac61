/*
 * Tests the area tiles of a polygon data service: area statistics read straight from the table,
 * feature tiles, the area-union pyramid built from them, and a save that fails. In servers, a
 * shared TaskHost builds one PostGIS table of three 1-degree parcels and registers a data service,
 * its layer and a map over it; cleanUp closes the host. Each test queues one task with
 * host.runQueued and then reads the MongoDB collections that the task wrote. buckets decodes each
 * stored bucket tree into sorted text, so that a whole pyramid can be compared with assertEquals;
 * key gives the level_x_y key that those records carry.
 */
package com.garralin.vtile.tiledispatch.task.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_service.tileInfo.IAreaTileInfo;
import com.garralin.vtile.model.data_service.tileInfo.IFeatureTileInfo;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.buffer.FeatureWriterBuffer;
import com.garralin.vtile.tiledispatch.consumer.saver.MongoTileSaver;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.FeatureTileDocumentEncoder;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.garralin.vtile.tiledispatch.task.TaskHost;
import com.garralin.vtile.transform.dataholder.bucket.BucketHolder;
import com.garralin.vtile.transform.service.impl.AreaStatisService;
import com.garralin.vtile.transform.tools.CTerranArea;

import io.protostuff.ProtostuffIOUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

/**
 * The area tiles of a polygon data service as the managing server builds them, each task queued
 * on TileDispatchTaskManager: area statistics straight from the table, and the area pyramid
 * (feature tiles at one level, then area union from them down to a lower level). Needs the
 * servers of scripts/services.sh; MongoDB is mongo-java-server in this JVM.
 */
class AreaTileTasksTest {

    /**
     * kind, given area, lon/lat of the lower left corner of a 1-degree square: the first two in
     * one level-7 tile, the third in the next; all three in one level-5 tile.
     */
    static final Object[][] PARCELS = {{"farm", 100, 96, 30}, {"forest", 200, 99, 30}, {"farm", 300, 104, 30}};

    /**
     * Set once in servers and shared by every test; layer, map and grid are all built from
     * parcels, so they must be set before any test runs.
     */
    static TaskHost host;
    static IDataService parcels;
    static ILayer layer;
    static IVectorService map;
    static IGridSystem grid;

    @BeforeAll
    static void servers() throws Exception {
        // Each test class gives TaskHost its own prefix: h_area_ here and h_lyr_ in the layer
        // tests.
        host = new TaskHost("h_area_");
        String table = host.table("parcels", "kind varchar(20), area numeric, geom geometry(Polygon,4326)");
        // Each parcel becomes a closed five-point ring from its lower left corner; for example,
        // farm at 96,30 gives POLYGON((96 30,97 30,97 31,96 31,96 30)).
        for (Object[] p : PARCELS) {
            int x = (Integer) p[2];
            int y = (Integer) p[3];
            TaskHost.sql("INSERT INTO " + table + " (kind, area, geom) VALUES ('" + p[0] + "', " + p[1] + ", 'SRID=4326;POLYGON((" + x + " " + y
                    + "," + (x + 1) + " " + y + "," + (x + 1) + " " + (y + 1) + "," + x + " " + (y + 1) + "," + x + " " + y + "))')");
        }
        // The bbox 96,30,105,31 just covers the three squares, because the last one spans 104 to
        // 105.
        parcels = host.dataService(host.id("ds"), "parcels", table, "96,30,105,31", null, "gid", "kind", "area");
        layer = host.layer(parcels.getId());
        map = host.map(host.id("map"), parcels.getId());
        grid = map.getGridTree();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        host.close();
    }

    /** level_x_y of the tile that holds a point. */
    static String key(int level, double lon, double lat) {
        // TaskHost.tileOf returns x_y_level, the form the layer tests compare with fx_fy_flevel,
        // and area records are keyed level first, so the parts are reordered: 3_4_6 becomes 6_3_4.
        String[] xyl = TaskHost.tileOf(grid, level, lon, lat).split("_");
        return level + "_" + xyl[0] + "_" + xyl[1];
    }

    /** Per tile key, the bucket tree as total;kind=number... with numbers rounded. */
    static Map<String, String> buckets(String collection, double unit) {
        Map<String, String> tiles = new TreeMap<>();
        // Only records that carry an fstatis tree are read, and any other document in the
        // collection is skipped.
        for (Document doc : host.collection(collection).find(new Document("fstatis", new Document("$exists", true)))) {
            BucketHolder root = BucketHolder.schema.newMessage();
            // The tree is decoded by protostuff into a fresh message made from the same schema, so
            // the bytes must have been written with BucketHolder.schema.
            ProtostuffIOUtil.mergeFrom(((Binary) doc.get("fstatis")).getData(), root, BucketHolder.schema);
            // With unit 1 the stored numbers stay as they are; with the spherical square size they
            // become hundredths of a square, so a 1-degree square reads 100.
            StringBuilder text = new StringBuilder().append(Math.round(root.getNumber() / unit));
            // Copying the buckets into a TreeMap sorts the kinds, so the text is the same on every
            // run, for example 300;farm=100;forest=200.
            new TreeMap<>(root.getBuckets()).forEach((kind, bucket) -> text.append(';').append(kind).append('=').append(Math.round(bucket.getNumber() / unit)));
            tiles.put(doc.getString("fkey"), text.toString());
        }
        return tiles;
    }

    @Test
    void areaStatisticsSumThePolygonAreasPerTileAndKind() throws Exception {
        // Cuts statistics for level 6 alone, split by kind; the expected values below come from
        // geometry, so the given area column plays no part here.
        host.runQueued("statis", new AreaStatisCutTask("statis", layer, grid, host.tileStore, 6, 6, new String[] {"kind"}));

        // areas in hundredths of a 1-degree square at 30..31 N on the sphere (about 1.065e10 m2)
        double square = Math.pow(6371008.8, 2) * Math.toRadians(1) * (Math.sin(Math.toRadians(31)) - Math.sin(Math.toRadians(30))) / 100;
        // At level 6 the squares at 96 and 99 share one tile, so that tile holds 200 hundredths,
        // one farm square and one forest square, while the square at 104 is alone in its tile.
        Map<String, String> expected = new TreeMap<>();
        expected.put(key(6, 96.5, 30.5), "200;farm=100;forest=100");
        expected.put(key(6, 104.5, 30.5), "100;farm=100");
        Map<String, String> found = buckets(parcels.getAreaStorageName(), square);
        // within 1 % of the spherical area
        assertEquals(expected.keySet(), found.keySet());
        // Splitting on ; and = turns 200;farm=100;forest=100 into tokens such as 200, farm, 100,
        // which are compared one by one.
        found.forEach((key, text) -> {
            String[] want = expected.get(key).split("[;=]");
            String[] got = text.split("[;=]");
            assertEquals(want.length, got.length, key);
            for (int i = 0; i < want.length; i++) {
                // A numeric token may differ by one hundredth, about 1 % of a square of roughly
                // 1.065e10 m²; a kind name must match exactly.
                assertTrue(want[i].matches("\\d+") ? Math.abs(Long.parseLong(want[i]) - Long.parseLong(got[i])) <= 1 : want[i].equals(got[i]), key + ": " + text);
            }
        });
        // The stored data service, re-read after the task, must show the area storage as completed
        // and named after the data service's area storage.
        IAreaTileInfo info = host.storedDataService(parcels.getId()).getAreaTileInfo();
        assertTrue(info.getStorageInfo().isCompleted());
        assertEquals(parcels.getAreaStorageName(), info.getStorageInfo().getStorageName());
    }

    /** A parcel with an empty geometry adds nothing and does not stop the feature tiles of the others. */
    @Test
    void featureTilesSkipAParcelWithAnEmptyGeometry() throws Exception {
        // A table of its own holds one empty polygon and one forest square, so that the shared
        // parcels stay untouched.
        String table = host.table("emptygeom", "kind varchar(20), area numeric, geom geometry(Polygon,4326)");
        TaskHost.sql("INSERT INTO " + table + " (kind, area, geom) VALUES ('farm', 100, 'SRID=4326;POLYGON EMPTY'),"
                + " ('forest', 200, 'SRID=4326;POLYGON((99 30,100 30,100 31,99 31,99 30))')");
        IDataService empty = host.dataService(host.id("emptygeom"), "parcels", table, "96,30,105,31", null, "gid", "kind", "area");
        host.runQueued("featuresEmpty", new FeatureTileCutTask("featuresEmpty", host.layer(empty.getId()), grid, host.tileStore, 7, new String[] {"kind"}, "area"));
        // Exactly one feature tile, the forest square's level-7 tile: the empty geometry made none
        // and did not stop the other row.
        assertEquals(1, host.collection(empty.getFeatureStorageName()).countDocuments(new Document("fkey", new Document("$exists", true))));
    }

    /**
     * Statistics over levels 8 to 10 give a region the areas of the parcels' parts in it, as
     * those of level 10 alone do; whole cells of levels 8 and 9 are read where they lie in it.
     */
    @Test
    void areaStatisticsOverALevelRangeGiveTheAreasOfThePartsInARegion() throws Exception {
        // Feature tiles at level 10 are cut first, because the statistics below are compared over
        // the same range down to level 10.
        host.runQueued("features10", new FeatureTileCutTask("features10", layer, grid, host.tileStore, 10, new String[] {"kind"}, null));
        // It first runs with begin 10, so only level 10 is read, and then with begin 8, where the
        // whole cells of levels 8 and 9 lie inside the region.
        for (int begin : new int[] {10, 8}) {
            host.runQueued("statis" + begin, new AreaStatisCutTask("statis" + begin, layer, grid, host.tileStore, begin, 10, new String[] {"kind"}));
            // A strip from 30.2 to 30.7 N crosses all three squares, so each kind gets only part
            // of its squares.
            assertAreas("POLYGON((95.5 30.2,105.5 30.2,105.5 30.7,95.5 30.7,95.5 30.2))");
        }
        // After the run from level 8, a region that holds all three squares whole must give their
        // full areas.
        assertAreas("POLYGON((95.3 29.3,105.7 29.3,105.7 31.7,95.3 31.7,95.3 29.3))");
    }

    /**
     * Expected areas come from JTS: the region is cut with each square, and CTerranArea measures
     * that part; the result is then compared with AreaStatisService over the map.
     */
    static void assertAreas(String region) throws Exception {
        WKTReader wkt = new WKTReader();
        Map<String, Double> expected = new TreeMap<>();
        for (Object[] p : PARCELS) {
            int x = (Integer) p[2];
            int y = (Integer) p[3];
            Geometry part = wkt.read(region).intersection(wkt.read("POLYGON((" + x + " " + y + "," + (x + 1) + " " + y + "," + (x + 1) + " "
                    + (y + 1) + "," + x + " " + (y + 1) + "," + x + " " + y + "))"));
            // The two farm squares add up under one key, so farm is expected to equal the sum of
            // its two parts.
            expected.merge((String) p[0], CTerranArea.CalculateTerranArea(part), Double::sum);
        }
        // The data service is looked up by its name, parcels, within the map; the result maps each
        // kind to its bucket.
        Map<String, BucketHolder> found = new AreaStatisService().getArea(map, "parcels", null, region, null).getBuckets();
        assertEquals(expected.keySet(), found.keySet());
        // The tolerance is relative, one millionth of each expected area, so small and large parts
        // are held to the same precision.
        expected.forEach((kind, area) -> assertEquals(area, found.get(kind).getNumber(), area * 1e-6, kind + " in " + region));
    }

    @Test
    void featureTilesOfAnEmptyTableAreCompletedWithoutTiles() throws Exception {
        // An empty table of the same shape gets a data service of its own, named empty.
        String table = host.table("empty", "kind varchar(20), area numeric, geom geometry(Polygon,4326)");
        IDataService empty = host.dataService(host.id("empty"), "empty", table, "96,30,105,31", null, "gid", "kind", "area");
        host.runQueued("empty", new FeatureTileCutTask("empty", host.layer(empty.getId()), grid, host.tileStore, 7, new String[] {"kind"}, "area"));
        // An empty table still ends with its feature storage marked completed and with no tile
        // records at all.
        assertTrue(host.storedDataService(empty.getId()).getFeatureTileInfo().getStorageInfo().isCompleted());
        assertEquals(0, host.collection(empty.getFeatureStorageName()).countDocuments(new Document("fkey", new Document("$exists", true))));
    }

    @Test
    void areaUnionBuildsThePyramidFromTheFeatureTiles() throws Exception {
        // Feature tiles at level 7, with area naming the column whose given values are summed,
        // instead of measured areas.
        host.runQueued("features", new FeatureTileCutTask("features", layer, grid, host.tileStore, 7, new String[] {"kind"}, "area"));
        IFeatureTileInfo features = host.storedDataService(parcels.getId()).getFeatureTileInfo();
        assertTrue(features.getStorageInfo().isCompleted());
        // The stored level is that of the feature cut, and the union below builds downward from
        // it.
        assertEquals(7, features.getLevel());
        // one feature tile per level-7 tile with parcels, keyed level_x_y
        assertEquals(2, host.collection(parcels.getFeatureStorageName()).countDocuments(new Document("fkey", new Document("$exists", true))));

        // The union builds the area pyramid from the level-7 feature tiles down to level 5.
        host.runQueued("union", new AreaUnionCutTask("union", host.layer(parcels.getId()), grid, host.tileStore, 5));
        // the given areas, split by kind, summed up the levels
        Map<String, String> expected = new TreeMap<>();
        // Numbers are the given areas with unit 1: the square at 96 holds 100 farm and the one at
        // 99 holds 200 forest, so that tile holds 300; the square at 104 holds 300 farm.
        expected.put(key(7, 96.5, 30.5), "300;farm=100;forest=200");
        expected.put(key(7, 104.5, 30.5), "300;farm=300");
        expected.put(key(6, 96.5, 30.5), "300;farm=100;forest=200");
        expected.put(key(6, 104.5, 30.5), "300;farm=300");
        // At level 5 all three squares fall into one tile: 300 + 300 = 600 in all, farm 100 + 300
        // = 400, and forest 200.
        expected.put(key(5, 96.5, 30.5), "600;farm=400;forest=200");
        // Exact map equality also fails if any tile key is missing or extra.
        assertEquals(expected, buckets(parcels.getAreaStorageName(), 1));
        IAreaTileInfo info = host.storedDataService(parcels.getId()).getAreaTileInfo();
        assertTrue(info.getStorageInfo().isCompleted());
        // The area storage spans from the union's lowest level, 5, up to the feature level, 7.
        assertEquals(5, info.getStorageInfo().getStartLevel());
        assertEquals(7, info.getStorageInfo().getEndLevel());
    }

    @Test
    void aFailedSaveOfFeatureTilesReachesTheFinalFlush() throws Exception {
        // Every save on this saver throws, so each write of the buffer fails.
        MongoTileSaver failing = new MongoTileSaver(host.mongoUri, host.id("failing")) {
            @Override
            public <T> void save(List<T> data, IDocumentEncoder<T> encoder) {
                throw new IllegalStateException("storage unavailable");
            }
        };
        // init must run before push; the buffer takes the failing saver, the feature encoder and
        // the shared grid.
        FeatureWriterBuffer buffer = new FeatureWriterBuffer(failing, new FeatureTileDocumentEncoder(), grid);
        buffer.init();
        Geometry square = new WKTReader().read("POLYGON((96 30,97 30,97 31,96 31,96 30))");
        // A record is the tile key, the attribute values, the geometry and the area value.
        buffer.push(List.<Object[]>of(new Object[]{key(7, 96.5, 30.5), new Object[]{"farm"}, square, 100.0}));
        // This waits up to a minute for the buffer's work to end, and the boolean result is not
        // checked.
        buffer.awaitTermination(1, TimeUnit.MINUTES);
        // The save error must come out at the final flushAll as a RuntimeException; ending without
        // an exception would fail the test.
        assertThrows(RuntimeException.class, buffer::flushAll);
    }
}
