/*
 * Writes varint tiles the way the cutter does and reads them back. addFeature drives a
 * VarintWriter through its feature and path calls, and layers are then joined either by a second
 * VarintWriter's addLayer or by VarintBuilder. VarintReader slices each layer back out by name.
 * readLayer parses a layer's length-prefixed header, property and index blocks, then its raw
 * coordinate bytes; split cuts a feature at VarintWriter.spacingBytes, and decodePath turns signed
 * varint deltas into coordinates divided by PRECISION.
 */
package com.garralin.vtile.transform.tools.varint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garralin.vtile.commons.util.DoubleBuilderL;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.transform.tools.varint.model.LayerContentModel;
import com.garralin.vtile.transform.writer.VarintWriter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xerial.snappy.Snappy;

/**
 * The varint tile format: layers written as the cutter writes them (one VarintWriter per layer,
 * joined by a VarintWriter without geoType, or by VarintBuilder) and read back with VarintReader
 * and DecodingVarint. Coordinates are in conf/varint.properties precision (10).
 */
public class VarintTileRoundTripTest {

    /**
     * Bytes skipped before a layer's first block in readLayer, and the header length handed to
     * VarintReader and VarintBuilder.
     */
    static final int HEADER_SIZE = 4;
    /**
     * decodePath divides each summed integer by this, so a stored 105 reads back as 10.5;
     * addFeature passes the same value to addCoordinates.
     */
    static final double PRECISION = 10;

    @Test
    void cutterTileReadsBackToTheSameLayersPropertiesAndCoordinates() throws Exception {
        VarintWriter roads = new VarintWriter();
        // Negative and several-byte deltas; the second path of the first feature follows a separator.
        addFeature(roads, Constants.GEO_TYPE.LINESTRING, new Object[] { "Main St", 3, null },
                new double[] { 10.5, 20.0, 5.5, 250.5, 300.0, 18.5 }, new double[] { 1.0, 1.0, 0.0, 0.5 });
        addFeature(roads, Constants.GEO_TYPE.LINESTRING, new Object[] { "Side", 1, "x" },
                new double[] { 0.5, 0.5, 0.0, 0.0 });
        // A feature without coordinates leaves nothing behind.
        addFeature(roads, Constants.GEO_TYPE.LINESTRING, new Object[] { "none", 0, "y" });
        byte[] roadsLayer = roads.getData();

        VarintWriter pois = new VarintWriter();
        pois.beginFeature();
        // Written without beginPath, so the point reads back as a single path of two values; 10
        // here matches PRECISION.
        pois.addCoordinates(128.5, 3.0, 10);
        pois.setPropertysPart(pois.createPropertysPart(Constants.GEO_TYPE.POINT, new String[] { "name" }, new Object[] { "well" }));
        pois.endFeature();
        byte[] poisLayer = pois.getData();

        // This writer gets no features of its own, only whole layers, so its bytes form the tile
        // that wraps both layers.
        VarintWriter tile = new VarintWriter();
        tile.addLayer("roads", roadsLayer);
        tile.addLayer("pois", poisLayer);
        byte[] tileBytes = tile.getData();

        VarintReader reader = new VarintReader(ByteBuffer.wrap(tileBytes), HEADER_SIZE, Map.of("roads", 3, "pois", 1));
        // The reader returns a layer's bytes exactly as addLayer took them, which is why
        // byte-for-byte equality holds.
        assertArrayEquals(roadsLayer, reader.getLayerBuffer("roads").array());
        assertArrayEquals(poisLayer, reader.getLayerBuffer("pois").array());
        // A name that is not in the tile gives null rather than an exception.
        assertNull(reader.getLayerBuffer("rivers"));

        Layer r = readLayer(reader.getLayerBuffer("roads").array());
        assertEquals("gType:LINESTRING", r.headPro);
        // The null third value of Main St reads back as an empty string and the numbers as text;
        // the values of the feature without coordinates are absent.
        assertEquals(List.of("Main St", "3", "", "Side", "1", "x"), r.properties);
        assertEquals(2, r.features.size());
        // Traced as deltas at precision 10: (105, 200), then (5.5-10.5, 250.5-20) = (-50, 2305),
        // then (2945, -2320); the same signed deltas appear in the ZigZag check below.
        assertArrayEquals(new double[] { 10.5, 20.0, 5.5, 250.5, 300.0, 18.5 }, r.features.get(0).get(0));
        assertArrayEquals(new double[] { 1.0, 1.0, 0.0, 0.5 }, r.features.get(0).get(1));
        assertEquals(1, r.features.get(1).size());
        assertArrayEquals(new double[] { 0.5, 0.5, 0.0, 0.0 }, r.features.get(1).get(0));

        Layer p = readLayer(reader.getLayerBuffer("pois").array());
        assertEquals("gType:POINT", p.headPro);
        assertEquals(List.of("well"), p.properties);
        assertArrayEquals(new double[] { 128.5, 3.0 }, p.features.get(0).get(0));

        // What the update merge does: a layer taken from an old tile goes into a new tile unchanged.
        VarintWriter merged = new VarintWriter();
        // The layer array taken from the reader goes into addLayer unchanged, with no decoding in
        // between.
        merged.addLayer("pois", reader.getLayerBuffer("pois").array());
        VarintReader mergedReader = new VarintReader(ByteBuffer.wrap(merged.getData()), HEADER_SIZE, Map.of("pois", 1));
        assertArrayEquals(poisLayer, mergedReader.getLayerBuffer("pois").array());
        assertNull(mergedReader.getLayerBuffer("roads"));

        // ZigZag keeps every signed value, extremes included, through one varint.
        for (int v : new int[] { Integer.MIN_VALUE, Integer.MAX_VALUE, -1, 1, -50, 2305, -2320, 0 }) {
            // Round-tripping through EncodingVarint and DecodingVarint also covers the sign
            // handling that decodePath relies on.
            assertEquals(v, DecodingVarint.varintToInt(EncodingVarint.int2Variant(v)), "value " + v);
        }
        // Negatives take the odd codes and positives the even ones, so values of small magnitude
        // stay small whatever their sign.
        assertEquals(1, ZigZagUtil.encoding(-1));
        assertEquals(2, ZigZagUtil.encoding(1));
    }

    @Test
    void builderTileOfLayerPartsReadsBack() throws Exception {
        // Supplies the layer's parts directly: compressed header text, one property array per
        // feature and one varint coordinate buffer per feature, in feature order.
        LayerContentModel areas = new LayerContentModel();
        areas.setLayerHeaderProBuffer(ByteBuffer.wrap(Snappy.compress("gType:POLYGON".getBytes(StandardCharsets.UTF_8))));
        areas.setFeatureArray(List.of(new String[] { "park", "7" }, new String[] { "", "lake" }));
        // Deltas from 0, giving (20, 30) (25, 30) (20, 20) and (-3, 4) (-1, 4).
        areas.setCoordinateBufferArray(List.of(EncodingVarint.IntArray2Variant(new int[] { 200, 300, 50, 0, -50, -100 }),
                EncodingVarint.IntArray2Variant(new int[] { -30, 40, 20, 0 })));

        VarintWriter roads = new VarintWriter();
        addFeature(roads, Constants.GEO_TYPE.LINESTRING, new Object[] { "Main St" }, new double[] { 1.5, 2.5, 3.5, 4.5 });
        byte[] roadsLayer = roads.getData();

        VarintBuilder builder = new VarintBuilder(HEADER_SIZE);
        builder.addLayerByLayerContentModel("areas", areas);
        builder.addLayerBuffer("roads", ByteBuffer.wrap(roadsLayer));
        // A layer with no bytes at all; the reader reports it as null, just like a layer that was
        // never added.
        builder.addLayerBuffer("empty", ByteBuffer.allocate(0));
        ByteBuffer tile = builder.getVectorBuffer();

        VarintReader reader = new VarintReader(tile, HEADER_SIZE, Map.of("areas", 2, "roads", 1));
        assertArrayEquals(roadsLayer, reader.getLayerBuffer("roads").array());
        assertNull(reader.getLayerBuffer("empty"));

        Layer a = readLayer(reader.getLayerBuffer("areas").array());
        assertEquals("gType:POLYGON", a.headPro);
        assertEquals(List.of("park", "7", "", "lake"), a.properties);
        assertEquals(2, a.features.size());
        assertArrayEquals(new double[] { 20.0, 30.0, 25.0, 30.0, 20.0, 20.0 }, a.features.get(0).get(0));
        assertArrayEquals(new double[] { -3.0, 4.0, -1.0, 4.0 }, a.features.get(1).get(0));
    }

    @Test
    void readerTakesAnEmptyTileAndRefusesOtherBytes() {
        // A writer with neither features nor layers still yields bytes the reader accepts, and
        // every lookup on them is null.
        VarintReader empty = new VarintReader(ByteBuffer.wrap(new VarintWriter().getData()), HEADER_SIZE, Map.of("roads", 1));
        assertNull(empty.getLayerBuffer("roads"));

        VarintWriter roads = new VarintWriter();
        addFeature(roads, Constants.GEO_TYPE.LINESTRING, new Object[] { "Main St" }, new double[] { 1.5, 2.5, 3.5, 4.5 });
        byte[] layer = roads.getData();
        // A single layer's bytes are not a tile, so the constructor rejects them instead of
        // returning an empty reader.
        assertThrows(IllegalArgumentException.class, () -> new VarintReader(ByteBuffer.wrap(layer), HEADER_SIZE, Map.of()));

        VarintWriter tile = new VarintWriter();
        tile.addLayer("roads", layer);
        // Cut to 40 bytes, the stored lengths run past the end of the data, and the constructor
        // throws.
        byte[] cut = Arrays.copyOf(tile.getData(), 40);
        assertThrows(IllegalArgumentException.class, () -> new VarintReader(ByteBuffer.wrap(cut), HEADER_SIZE, Map.of()));
    }

    /** One feature as the cutter writes it: coordinates path by path, then its properties. */
    static void addFeature(VarintWriter writer, Constants.GEO_TYPE type, Object[] values, double[]... paths) {
        // The order matters: the feature opens, each path's coordinates sit between beginPath and
        // endPath, and the properties are set only after the coordinates, before endFeature.
        writer.beginFeature();
        for (double[] path : paths) {
            writer.beginPath();
            writer.addCoordinates(new DoubleBuilderL().append(path), PRECISION);
            writer.endPath();
        }
        String[] fields = new String[values.length];
        // Every field is named "f"; the reads in these tests compare only the values.
        Arrays.fill(fields, "f");
        writer.setPropertysPart(writer.createPropertysPart(type, fields, values));
        writer.endFeature();
    }

    public static class Layer {
        public String headPro;
        public List<String> properties;
        /** Per feature, per path, x y x y ... */
        public List<List<double[]>> features = new ArrayList<>();
    }

    /** Reads a layer: header, gType, "#@" properties, varint (offset, length) index, coordinates. */
    public static Layer readLayer(byte[] bytes) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // The header is skipped rather than parsed.
        b.position(HEADER_SIZE);
        Layer layer = new Layer();
        // Each block is an int length followed by that many bytes; block consumes both, which
        // leaves b at the next block.
        layer.headPro = new String(Snappy.uncompress(block(b)), StandardCharsets.UTF_8);
        // The values of all features come back as one flat list, for example two per road feature.
        layer.properties = Arrays.asList(new String(Snappy.uncompress(block(b)), StandardCharsets.UTF_8).split(VarintWriter.featureSpace));
        // The index holds an (offset, length) pair per feature into the coordinate bytes that
        // follow.
        int[] index = DecodingVarint.Varint2IntArray(block(b));
        byte[] coordinates = new byte[b.remaining()];
        b.get(coordinates);
        for (int i = 0; i < index.length / 2; i++) {
            byte[] feature = Arrays.copyOfRange(coordinates, index[i * 2], index[i * 2] + index[i * 2 + 1]);
            List<double[]> paths = new ArrayList<>();
            // Each piece between separators is one path; a feature without a separator yields
            // exactly one path.
            for (byte[] path : split(feature, VarintWriter.spacingBytes)) {
                paths.add(decodePath(path));
            }
            layer.features.add(paths);
        }
        return layer;
    }

    static byte[] block(ByteBuffer b) {
        byte[] block = new byte[b.getInt()];
        b.get(block);
        return block;
    }

    /**
     * Scans for the separator at each position. On a match the piece before it is kept, and the
     * scan resumes just past the separator, since the loop's increment follows setting i to
     * start-1. The tail is always added, so input without the separator gives one part, and a
     * separator at the very end gives an empty last part.
     */
    static List<byte[]> split(byte[] bytes, byte[] separator) {
        List<byte[]> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i + separator.length <= bytes.length; i++) {
            if (Arrays.equals(bytes, i, i + separator.length, separator, 0, separator.length)) {
                parts.add(Arrays.copyOfRange(bytes, start, i));
                start = i + separator.length;
                i = start - 1;
            }
        }
        parts.add(Arrays.copyOfRange(bytes, start, bytes.length));
        return parts;
    }

    /** A value starts at each byte with the high bit clear; values are deltas from the previous point. */
    static double[] decodePath(byte[] path) {
        List<Integer> values = new ArrayList<>();
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte x : path) {
            // When a byte with the high bit clear arrives and bytes are pending, the pending bytes
            // are decoded as one value before the new byte starts the next.
            if ((x & 0x80) == 0 && value.size() > 0) {
                values.add(DecodingVarint.varintToInt(value.toByteArray()));
                value.reset();
            }
            value.write(x);
        }
        // The bytes still pending after the loop form the final value.
        values.add(DecodingVarint.varintToInt(value.toByteArray()));
        double[] points = new double[values.size()];
        int x = 0;
        int y = 0;
        // x and y are running sums of the deltas: 200, 300 then 50, 0 give (20, 30) and (25, 30).
        // An odd trailing value is left as 0.0 in the last slot.
        for (int i = 0; i + 1 < values.size(); i += 2) {
            x += values.get(i);
            y += values.get(i + 1);
            points[i] = x / PRECISION;
            points[i + 1] = y / PRECISION;
        }
        return points;
    }
}
