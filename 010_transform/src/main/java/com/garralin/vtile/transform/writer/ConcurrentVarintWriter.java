/*
 * Builds a binary vector-tile layer from features written at the same time by several threads.
 * Each thread, found by its id, gets its own property string, growable coordinate byte buffer,
 * list of (offset, length) pairs and running offset. So beginFeature, addCoordinates,
 * setPropertysPart and endFeature can run on different threads without sharing builders. getData
 * joins all threads' pieces into one byte array: a header, a Snappy-compressed geometry type,
 * Snappy-compressed properties, a varint offset index and the raw coordinate bytes. getAndMerge
 * does the same but places the new features after those of an earlier layer parsed from a buffer,
 * and clear drops all per-thread state.
 */
package com.garralin.vtile.transform.writer;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.commons.util.IntBuilder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.transform.tools.DynamicByteBuffer;
import com.garralin.vtile.transform.tools.PropertyUtil;
import com.garralin.vtile.transform.tools.varint.DecodingVarint;
import com.garralin.vtile.transform.tools.varint.EncodingVarint;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

public class ConcurrentVarintWriter implements Writer {
    Logger logger = LoggerFactory.getLogger(ConcurrentVarintWriter.class);
    protected Integer accuracy = 1;
    /**
     * Each of these maps is keyed by Thread.getId() and filled lazily by its accessor below, so a
     * thread only ever touches its own entries while writing features.
     */
    private Map<Long, StringBuilder> featureMap;
    private Map<Long, DynamicByteBuffer> coordinatesBufferMap;
    /**
     * Flat list of pairs per thread: for each finished feature, its start offset in that thread's
     * coordinate buffer followed by its byte length.
     */
    private Map<Long, IntBuilder> offsetIndexMap;
    /**
     * Position in the thread's coordinate buffer where the current feature's bytes begin;
     * endFeature moves it to the buffer's end.
     */
    private Map<Long, Integer> offsetMap;
    /**
     * True from beginFeature until coordinates are added; while true, setPropertysPart and
     * endFeature do nothing for that thread's feature.
     */
    private Map<Long, Boolean> isNullMap;
    private Constants.GEO_TYPE geoType;
    /**
     * These are static, so all instances share one separator, one precision and one header array.
     * getData writes the flag byte into its own copy of headerArr, so instances do not share it.
     */
    private static byte[] spacingBytes;
    private static byte[] headerArr;
    private static Properties pro;
    private static int precision;
    /**
     * Written as the first header byte by getData: 1 when set, 0 otherwise.
     */
    private Boolean exceed = false;
    //切片内不修改的要素个数
    private int unModifiedNum = 0;
    //输出的大小
    private int lastSize = 0;
    //还未写入切片的个数
    private int unFlushNum = 0;

    /**
     * Separator between property values inside a feature, and also appended after each feature's
     * property part.
     */
    private static String featureSpace = "#@";
    private static String encoding = "utf-8";

    static {
        //读取坐标精度、坐标之间的分隔符以及头部长度
        pro = PropertyUtil.readProperties("conf/varint.properties");
        // Coordinates are multiplied by this factor and truncated to int before varint encoding.
        precision = Integer.valueOf(pro.getProperty("precision"));

        // spacingArr is a comma-separated list of byte values; the resulting bytes are written
        // between coordinate runs.
        String[] spacingArr = pro.getProperty("spacingArr").split(",");
        spacingBytes = new byte[spacingArr.length];
        for (int i = 0; i < spacingArr.length; i++) {
            spacingBytes[i] = Byte.valueOf(spacingArr[i]);
        }

        int headerSize = Integer.valueOf(pro.getProperty("headerSize"));
        headerArr = new byte[headerSize];
        Random random = new Random();
        for (int i = 0; i < headerSize; i++) {
            // nextInt(70) + 1 gives each header byte a random value from 1 to 70, chosen once when
            // the class loads.
            headerArr[i] = Byte.valueOf((random.nextInt(70) + 1) + "");
        }
    }

    public ConcurrentVarintWriter() {
        this.coordinatesBufferMap = new ConcurrentHashMap<>(1);
        this.featureMap = new ConcurrentHashMap<>(1);
        this.offsetIndexMap = new ConcurrentHashMap<>(1);
        this.offsetMap = new ConcurrentHashMap<>(1);
        this.isNullMap = new ConcurrentHashMap<>(1);

    }

    @Override
    public void beginTile() {
    }

    @Override
    public void endTile() {

    }

    @Override
    public void featureNext() {

    }

    @Override
    public void beginFeature() {
        // Marks the feature empty until an addCoordinates call clears the flag; this must run on
        // the thread before endFeature or setPropertysPart, which unbox this thread's flag.
        setNull(true);
    }

    @Override
    public void endFeature() {
        if (isNull()) {
            return;
        }
        IntBuilder offsetIndex = getOffsetIndex();
        Integer offset = getOffset();
        DynamicByteBuffer coordinatesBuffer = getCoordinatesBuffer();
        // Bytes written for this feature since the last recorded offset, including the separators
        // addCoordinates adds.
        int length = coordinatesBuffer.position() - offset;

        if (length == 0) {
            return;
        }
        //offset
        offsetIndex.add(offset);
        //length
        offsetIndex.add(length);

        // The next feature on this thread starts where this one ended; for example offset 40 and
        // length 18 move the offset to 58.
        setOffset(coordinatesBuffer.position());
    }

    @Override
    public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {
        // Only the geometry type is kept; the property arrays are not used here.
        this.geoType = geoType;
    }

    @Override
    public void beginPath() {
    }

    @Override
    public void endPath() {
    }

    @Override
    public void addFull(Boolean clockwise) {

    }


    @Override
    public StringBuilder createPropertysPart(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {
        this.geoType = geoType;
        StringBuilder sb = new StringBuilder();
        // Joins the values with featureSpace through setPropertys; the result is meant to be
        // passed to setPropertysPart.
        setPropertys(sb, propertyFields, propertyObject);
        return sb;
    }

    @Override
    public void setPropertysPart(Object part) {
        if (isNull()) {
            return;
        }
        // Part and separator go to this thread's string, so the string holds one part per feature,
        // each ending in featureSpace.
        getFeature().append(part).append(featureSpace);
    }


    @Override
    public void addCoordinates(DoubleBuilder points, double times) {
        int size = points.size();
        if (size == 0) {
            return;
        }
        // Adding any coordinates marks the feature non-empty, letting endFeature and
        // setPropertysPart act on it.
        setNull(false);
        DynamicByteBuffer coordinatesBuffer = getCoordinatesBuffer();
        Integer offset = getOffset();
        // When this feature already has bytes, a separator comes first so consecutive runs of the
        // same feature stay apart.
        if (coordinatesBuffer.position() != offset) {
            coordinatesBuffer.put(spacingBytes);
        }

        int x;
        int y;
        int oldX = 0;
        int oldY = 0;
        // Delta encoding: the first pair is absolute, since the old values start at 0 on each
        // call, and each later pair is the difference from the previous one. If precision were
        // 100, points (1.5, 2.0) and (1.75, 2.0) become ints (150, 200) and (175, 200) and are
        // written as 150, 200, 25, 0. Integer division drops an unpaired last value.
        for (int i = 0; i < size / 2; i++) {
            x = (int) (points.get(i * 2) * precision);
            y = (int) (points.get(i * 2 + 1) * precision);
            coordinatesBuffer.put(EncodingVarint.int2Variant(x - oldX));

            coordinatesBuffer.put(EncodingVarint.int2Variant(y - oldY));

            oldX = x;
            oldY = y;
        }
        // Every run ends with the separator, whatever came before it.
        coordinatesBuffer.put(spacingBytes);
    }


    @Override
    public void addCoordinates(double[] points, double times) {
        int size = points.length;
        if (size == 0) {
            return;
        }
        setNull(false);
        DynamicByteBuffer coordinatesBuffer = getCoordinatesBuffer();
        Integer offset = getOffset();
        if (coordinatesBuffer.position() != offset) {
            coordinatesBuffer.put(spacingBytes);
        }

        int x;
        int y;
        int oldX = 0;
        int oldY = 0;
        for (int i = 0; i < size / 2; i++) {
            x = (int) (points[i * 2] * precision);
            y = (int) (points[i * 2 + 1] * precision);
            coordinatesBuffer.put(EncodingVarint.int2Variant(x - oldX));

            coordinatesBuffer.put(EncodingVarint.int2Variant(y - oldY));

            oldX = x;
            oldY = y;
        }
        coordinatesBuffer.put(spacingBytes);
    }

    @Override
    public void addCoordinates(double x, double y, double times) {
        setNull(false);
        DynamicByteBuffer coordinatesBuffer = getCoordinatesBuffer();
        Integer offset = getOffset();
        if (coordinatesBuffer.position() != offset) {
            coordinatesBuffer.put(spacingBytes);
        }
        // A single point is written as absolute scaled values with no delta, closed by a
        // separator.
        int xi = (int) (x * precision);
        int yi = (int) (y * precision);
        coordinatesBuffer.put(EncodingVarint.int2Variant(xi));

        coordinatesBuffer.put(EncodingVarint.int2Variant(yi));
        coordinatesBuffer.put(spacingBytes);
    }


    @Override
    public byte[] getData() {
        // Only threads that stored a property part appear in featureMap, so with none there is no
        // layer to write.
        if (featureMap.isEmpty()) {
            return null;
        }

        // header[0] carries the exceed flag; the remaining bytes are the random values from the
        // static block.
        byte[] header = headerArr.clone();
        if (isExceed()) {
            header[0] = 1;
        } else {
            header[0] = 0;
        }

        //合并步骤，需要合并利用到Snappy
        try {
            //转换属性、转换坐标
            StringBuilder feature;
            IntBuilder offsetIndex;
            DynamicByteBuffer coordinatesBuffer;

            // The first thread's builders are copied before they are extended, so this call
            // leaves the threads' stored state as it was. This loop and the copy loop below both
            // walk featureMap's keys. They must visit the threads in the same order so that the
            // rebased offsets match the order in which coordinates are copied.
            Iterator<Long> threadIterator = featureMap.keySet().iterator();
            //合并属性简单的字符串连接
            Long firstThread = threadIterator.next();
            // The first thread's pairs are copied unchanged, since its coordinates come first in
            // the output.
            feature = new StringBuilder(featureMap.get(firstThread));
            IntBuilder firstOffsetIndex = offsetIndexMap.get(firstThread);
            offsetIndex = new IntBuilder();
            for (int i = 0; i < firstOffsetIndex.size(); i++) {
                offsetIndex.add(firstOffsetIndex.get(i));
            }
            // Running base for later threads' offsets: the first thread's offset, where its last
            // finished feature ended.
            Integer offset = offsetMap.get(firstThread);
            // Bytes written by all threads, used to size the coordinate section.
            int coordinatesBytesNum = coordinatesBufferMap.values().stream().mapToInt(coordinatesBuffer1 -> coordinatesBuffer1.position()).sum();
            while (threadIterator.hasNext()) {
                Long threadId = threadIterator.next();
                StringBuilder nextFeature = featureMap.get(threadId);
                feature.append(nextFeature);

                IntBuilder nextOffsetIndex = offsetIndexMap.get(threadId);
                Integer nextOffset = offsetMap.get(threadId);
                int offsetSize = nextOffsetIndex.size() / 2;
                // Each later thread's offsets are shifted by the base; if the first thread ended
                // at 40, a pair (0, 12) from the second becomes (40, 12).
                for (int i = 0; i < offsetSize; i++) {
                    offsetIndex.add(nextOffsetIndex.get(i * 2) + offset);
                    offsetIndex.add(nextOffsetIndex.get(i * 2 + 1));
                }

                // The base grows by this thread's own end offset, ready for the following thread.
                offset += nextOffset;
            }
            // No property text from any thread means there is nothing to write.
            if (feature.length() == 0) {
                return null;
            }
            feature.substring(0, feature.length() - featureSpace.length());

            ByteBuffer offsetIndexBuffer = ByteBuffer.allocate(offsetIndex.size() * 4);
            for (int i = 0; i < offsetIndex.size(); i++) {
                // Each index value becomes a varint, written into the offsetIndex.size() * 4 bytes
                // allocated above.
                offsetIndexBuffer.put(EncodingVarint.int2Variant(offsetIndex.get(i)));
            }
            // After flip the limit is the number of varint bytes written, which indexLength
            // records.
            offsetIndexBuffer.flip();

            byte[] snappyBytes = Snappy.compress(feature.toString().getBytes(encoding));
            int featureLength = snappyBytes.length;
            // The geometry type is stored as the text gType: plus the enum name, compressed apart
            // from the properties.
            String headPro = "gType:" + geoType.name();
            byte[] headProByte = Snappy.compress(headPro.getBytes(encoding));

            int indexLength = offsetIndexBuffer.limit();

            // 12 covers the three 4-byte length fields written by putInt before the type, the
            // properties and the index.
            int total = 12 + headerArr.length + headProByte.length + snappyBytes.length + offsetIndexBuffer.limit() + coordinatesBytesNum;
            ByteBuffer layerBuffer = ByteBuffer.allocate(total);

            // Layout: header, then the type, properties and index each preceded by its length,
            // then the coordinate bytes.
            layerBuffer.put(header);
            layerBuffer.putInt(headProByte.length);
            layerBuffer.put(headProByte);

            layerBuffer.putInt(featureLength);
            layerBuffer.put(snappyBytes);

            //现在可以把offsetIndex的长度也字节数组的长度也计算出来了
            layerBuffer.putInt(indexLength);
            layerBuffer.put(offsetIndexBuffer);

            //拷贝坐标部分
            threadIterator = featureMap.keySet().iterator();
            while (threadIterator.hasNext()) {
                Long threadId = threadIterator.next();
                coordinatesBuffer = coordinatesBufferMap.get(threadId);
                coordinatesBuffer.flip();
                layerBuffer.put(coordinatesBuffer.getByteArray());
            }
            // array() returns the whole backing array of total bytes, so the flip does not change
            // what is returned.
            layerBuffer.flip();
            return layerBuffer.array();
        } catch (Exception e) {
            // Any failure prints the stack trace and the method then returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses a layer laid out as getData writes it, then appends this writer's features and
     * returns a new layer with the old features first. It returns the input's backing array
     * unchanged when no thread stored a property part, and the plain getData result when the old
     * index holds no pairs. Failures are logged and rethrown as RuntimeException.
     */
    public byte[] getAndMerge(ByteBuffer byteBuffer) {

        if (featureMap.size() == 0) {
            return byteBuffer.array();
        }

        ByteBuffer layerBuffer = null;
        try {
            //转换属性、转换坐标
            StringBuilder feature;
            byte[] featureBytes;
            int[] array;
            IntBuilder offsetIndex;
            byte[] indexBytes;

            DynamicByteBuffer coordinatesBuffer;

            // Skips a header of headerArr.length bytes, so the input must have been written with
            // the same header size.
            byteBuffer.position(headerArr.length);
            int featureLength;
            // The old geometry type is read only to move past it; the new layer stores this
            // writer's geoType.
            int typeLength = byteBuffer.getInt();
            byte[] typeBytes = new byte[typeLength];
            byteBuffer.get(typeBytes);

            featureLength = byteBuffer.getInt();
            byte[] snappyBytes = new byte[featureLength];
            byteBuffer.get(snappyBytes);
            // Old properties are decompressed so the new text can be appended before compressing
            // everything again.
            featureBytes = Snappy.uncompress(snappyBytes);

            int indexLength = byteBuffer.getInt();
            indexBytes = new byte[indexLength];
            byteBuffer.get(indexBytes);

            //属性和坐标位置信息
            array = DecodingVarint.Varint2IntArray(indexBytes);
            int featureNums = array.length / 2;
            if (featureNums == 0) {
                return getData();
            }
            // Everything after the index is the old coordinate section; the slice spans it up to
            // the input's limit.
            ByteBuffer geoBuffer = byteBuffer.slice();

            //保存每个线程的属性以及offset
            Iterator<Long> threadIterator = featureMap.keySet().iterator();
            //合并属性简单的字符串连接
            feature = new StringBuilder();

            int oldOffsetSize = array.length;
            int offsetIndexSize = offsetIndexMap.values().stream().mapToInt(offsetIndex1 -> offsetIndex1.size()).sum();
            offsetIndex = new IntBuilder(offsetIndexSize);
            // New offsets start after the old coordinates: with 100 old bytes, a first thread's
            // pair (0, 20) becomes (100, 20), and if that thread ended at 30 the next thread
            // starts at 130.
            Integer offset = geoBuffer.limit();
            while (threadIterator.hasNext()) {
                Long threadId = threadIterator.next();
                StringBuilder nextFeature = featureMap.get(threadId);
                feature.append(nextFeature);

                IntBuilder offsetIndex1 = offsetIndexMap.get(threadId);
                Integer nextOffset = offsetMap.get(threadId);
                int offsetSize = offsetIndex1.size() / 2;
                for (int i = 0; i < offsetSize; i++) {
                    offsetIndex.add(offsetIndex1.get(i * 2) + offset);
                    offsetIndex.add(offsetIndex1.get(i * 2 + 1));
                }

                offset += nextOffset;

            }
            if (feature.length() == 0) {
                return null;
            }

            ByteBuffer offsetIndexBuffer = ByteBuffer.allocate((array.length + offsetIndex.size()) * 4);
            // Old pairs are re-encoded first and keep their offsets, since the old coordinates
            // stay at the front.
            for (int i = 0; i < oldOffsetSize; i++) {
                offsetIndexBuffer.put(EncodingVarint.int2Variant(array[i]));
            }


            for (int i = 0; i < offsetIndex.size(); i++) {
                offsetIndexBuffer.put(EncodingVarint.int2Variant(offsetIndex.get(i)));
            }
            offsetIndexBuffer.flip();

            // Old and new property text are joined raw and compressed together into one Snappy
            // block.
            byte[] newFeatureBytes = feature.toString().getBytes(encoding);

            ByteBuffer concatFeatureBuffer = ByteBuffer.allocate(featureBytes.length + newFeatureBytes.length);
            concatFeatureBuffer.put(featureBytes);
            concatFeatureBuffer.put(newFeatureBytes);

            byte[] concatSnappyBytes = Snappy.compress(concatFeatureBuffer.array());
            int allFeatureLength = concatSnappyBytes.length;
            String headPro = "gType:" + geoType.name();
            byte[] headProByte = Snappy.compress(headPro.getBytes(encoding));

            indexLength = offsetIndexBuffer.limit();

            // The coordinate section is the old bytes plus each thread buffer's limit.
            int coordinatesBytesNum = geoBuffer.limit() + coordinatesBufferMap.values().stream().mapToInt(coordinatesBuffer1 -> coordinatesBuffer1.limit()).sum();
            int total = 12 + headerArr.length + headProByte.length + allFeatureLength + offsetIndexBuffer.limit() + coordinatesBytesNum;
            layerBuffer = ByteBuffer.allocate(total);

            layerBuffer.put(headerArr);
            layerBuffer.putInt(headProByte.length);
            layerBuffer.put(headProByte);

            layerBuffer.putInt(allFeatureLength);
            layerBuffer.put(concatSnappyBytes);

            //现在可以把offsetIndex的长度也字节数组的长度也计算出来了
            layerBuffer.putInt(indexLength);
            layerBuffer.put(offsetIndexBuffer);

            // Old coordinates go first, then each thread's buffer in featureMap key order,
            // matching the offset loop above.
            layerBuffer.put(geoBuffer);


            //拷贝坐标部分
            threadIterator = featureMap.keySet().iterator();
            while (threadIterator.hasNext()) {
                Long threadId = threadIterator.next();
                coordinatesBuffer = coordinatesBufferMap.get(threadId);
                coordinatesBuffer.flip();
                layerBuffer.put(coordinatesBuffer.getByteArray());

            }
            layerBuffer.flip();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return layerBuffer.array();
    }


    protected void setPropertys(StringBuilder sbproperty, String[] propertyFields, Object[] propertyObject) {
        if (propertyFields == null || propertyFields.length == 0) {
            return;
        }
        Object o = null;
        String value = null;
        for (int i = 0; i < propertyObject.length; i++) {
            o = propertyObject[i];
            if (o != null) {
                if (o instanceof Date) {
                    value = ((Date) o).getTime() + "";
                } else {
                    value = o.toString();
                }
            } else {
                value = null;
            }
            if (value == null || value.length() == 0) {
                sbproperty.append(featureSpace);
                continue;
            }


            sbproperty.append(featureSpace).append(value);
        }

        //删除第一个featureSpace
        sbproperty.delete(0, featureSpace.length());
    }

    /**
     * Returns this thread's property string, creating and storing an empty one on first use; the
     * accessors below work the same way for their own maps.
     */
    public StringBuilder getFeature() {
        Long threadId = Thread.currentThread().getId();
        StringBuilder feature = featureMap.get(threadId);
        if (feature == null) {
            feature = new StringBuilder();
            featureMap.put(threadId, feature);
        }
        return feature;
    }

    public DynamicByteBuffer getCoordinatesBuffer() {
        Long threadId = Thread.currentThread().getId();
        DynamicByteBuffer coordinatesBuffer = coordinatesBufferMap.get(threadId);
        if (coordinatesBuffer == null) {
            coordinatesBuffer = new DynamicByteBuffer();
            coordinatesBufferMap.put(threadId, coordinatesBuffer);
        }
        return coordinatesBuffer;
    }

    public IntBuilder getOffsetIndex() {
        Long threadId = Thread.currentThread().getId();
        IntBuilder offsetIndex = offsetIndexMap.get(threadId);
        if (offsetIndex == null) {
            offsetIndex = new IntBuilder();
            offsetIndexMap.put(threadId, offsetIndex);
        }
        return offsetIndex;
    }

    public Integer getOffset() {
        Long threadId = Thread.currentThread().getId();
        Integer offset = offsetMap.get(threadId);
        // A thread's offset starts at 0 the first time it is read, and that 0 is stored.
        if (offset == null) {
            offset = 0;
            offsetMap.put(threadId, offset);
        }
        return offset;
    }

    public void setOffset(Integer offset) {
        Long threadId = Thread.currentThread().getId();
        offsetMap.put(threadId, offset);
    }

    public Boolean isNull() {
        Long threadId = Thread.currentThread().getId();
        // Gives null if setNull has never run on this thread.
        return isNullMap.get(threadId);
    }

    public void setNull(Boolean isNull) {
        Long threadId = Thread.currentThread().getId();
        isNullMap.put(threadId, isNull);
    }

    /**
     * Drops every thread's features, coordinates and offsets; geoType, exceed and the counters
     * below are kept.
     */
    public void clear() {
        coordinatesBufferMap.clear();
        featureMap.clear();
        offsetIndexMap.clear();
        offsetMap.clear();
        isNullMap.clear();
    }

    @Override
    public Integer getAccuracy() {
        return this.accuracy;
    }

    @Override
    public void setGeoType(Constants.GEO_TYPE geoType) {
        this.geoType = geoType;
    }

    @Override
    public Constants.GEO_TYPE getGeoType() {
        return geoType;
    }

    @Override
    public void beginServerTile() {

    }

    @Override
    public void addLayer(String id, byte[] bytes) {

    }

    @Override
    public void endServerTile() {

    }

    private boolean isExceed() {
        return exceed;
    }

    @Override
    public void setExceed(boolean exceed) {
        this.exceed = exceed;
    }

    public int getCoordinatesSize() {
        // Total coordinate bytes written so far across all threads, summed from buffer positions.
        return coordinatesBufferMap.values().stream().mapToInt(buffer -> buffer.position()).sum();
    }

    public int getUnModifiedNum() {
        return unModifiedNum;
    }

    public void setUnModifiedNum(int unModifiedNum) {
        this.unModifiedNum = unModifiedNum;
    }

    public int getLastSize() {
        return lastSize;
    }

    public void setLastSize(int lastSize) {
        this.lastSize = lastSize;
    }

    public int getUnFlushNum() {
        return unFlushNum;
    }

    public void setUnFlushNum(int unFlushNum) {
        this.unFlushNum = unFlushNum;
    }
}
