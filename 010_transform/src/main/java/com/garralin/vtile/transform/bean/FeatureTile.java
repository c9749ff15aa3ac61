/*
 * Decodes a binary feature tile into a list of GeoFeature objects and an R-tree over their boxes,
 * then answers spatial queries against that tree. After a fixed 4-byte header come four
 * int-length-prefixed blocks in this order: a UTF-8 type string, Snappy-compressed properties, a
 * varint index of (offset, length) pairs, and a serialized R-tree. The bytes after those blocks
 * hold one record per feature: four doubles for the bbox, then the geometry bytes. R-tree entry
 * values are positions in the feature list, so search maps each hit back to its GeoFeature.
 */
package com.garralin.vtile.transform.bean;

import com.garralin.vtile.spatial.geofeature.GeoFeature;
import com.garralin.vtile.transform.tools.varint.DecodingVarint;
import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.InternalStructure;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.Serializer;
import com.github.davidmoten.rtree.Serializers;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.xerial.snappy.Snappy;

import rx.Observable;
import rx.functions.Func2;

public class FeatureTile {
    //定义的头部标识的长度
    private  int headerLength = 4;

    private static String encoding = "utf8";
    /**
     * Separator between property values inside the decompressed text; values from all features are
     * concatenated in feature order.
     */
    private static String featureSpace="#@";
    RTree<Integer, Rectangle> rTree;
    List<GeoFeature> features;

    public FeatureTile(byte[] content) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(content);
        byteBuffer.position(headerLength);

        int typeLength = byteBuffer.getInt();
        byte[] typeBytes = new byte[typeLength];
        byteBuffer.get(typeBytes);
        String typeStr = new String(typeBytes, encoding);

        int featureLength = byteBuffer.getInt();
        byte[] snappyBytes = new byte[featureLength];
        byteBuffer.get(snappyBytes);

        int indexLength = byteBuffer.getInt();
        byte[] indexBytes = new byte[indexLength];
        byteBuffer.get(indexBytes);

        int rtreeLength = byteBuffer.getInt();
        byte[] rtreeBytes = new byte[rtreeLength];
        byteBuffer.get(rtreeBytes);

        int[] array = DecodingVarint.Varint2IntArray(indexBytes);
        // The index holds two ints per feature, so 6 varints mean 3 features. With none, the
        // constructor returns early and rTree and features stay null.
        int featureNums = array.length / 2;
        if(featureNums==0){
            return;
        }

        Serializer<Integer, Rectangle> serializer = Serializers.flatBuffers().javaIo();
        ByteArrayInputStream bin = new ByteArrayInputStream(rtreeBytes);
        rTree = serializer.read(bin, rtreeLength, InternalStructure.DEFAULT);

        byte[] featureBytes = Snappy.uncompress(snappyBytes);
        String[] props = new String(featureBytes, encoding).split(featureSpace);
        // Each feature gets the same number of properties, e.g. 12 values over 3 features gives 4
        // fields per feature.
        int fieldNums = props.length / featureNums;

        List<GeoFeature> geoFeatures = new ArrayList<>(featureNums);
        // The slice begins right after the R-tree block, so each index offset is measured from the
        // start of the geometry records.
        ByteBuffer geoBuffer=byteBuffer.slice();
        for (int i = 0; i < featureNums; i++) {
            int offset = array[i * 2];
            int length = array[i * 2 + 1];
            geoBuffer.position(offset);

            double[] bbox=new double[]{geoBuffer.getDouble(),geoBuffer.getDouble(),
                    geoBuffer.getDouble(),geoBuffer.getDouble()};
            // The stored length covers the 32-byte bbox (four doubles), so only the remainder is
            // geometry.
            byte[] bf = new byte[length - 32];
            geoBuffer.get(bf);

            geoFeatures.add(new GeoFeature(
                    ArrayUtils.subarray(props, i * fieldNums, (i + 1) * fieldNums),
                    bf,
                    bbox));
        }
        features=geoFeatures;
    }

    public List<GeoFeature> search(RtreeJtsGeometry geometry){
        // Covers a tile whose index was empty.
        if (rTree == null) {
            return new ArrayList<>();
        }
        // Entries are filtered by exact JTS intersection between the query geometry and each entry
        // rectangle, not just by bounding box overlap.
        Observable<Entry<Integer, Rectangle>> search = rTree.search(geometry, new Func2<Rectangle, RtreeJtsGeometry, Boolean>() {
            @Override
            public Boolean call(Rectangle rectangle, RtreeJtsGeometry geometry) {
                return geometry.intersects(rectangle);
            }
        });
        Iterator<Entry<Integer, Rectangle>> iterator = search.toBlocking().getIterator();
        List<GeoFeature> result = new ArrayList<>();
        while (iterator.hasNext()) {
            Entry<Integer, Rectangle> next = iterator.next();
            // The entry value is the feature's position in the order it was decoded.
            result.add(features.get(next.value()));
        }
        return result;
    }

    public List<GeoFeature> getFeatures() {
        return features;
    }
}
