/*
 * Writes a tile as JSON text into one StringBuilder, sb. The tile is an array of features, and
 * each feature is an array whose paths are built in _pathJSONTmp and gathered in _objectJSONTmp
 * before being appended to sb. A property part, made by createPropertysPart from the geometry type
 * name and a nested value array, is put in front of a feature's paths by setPropertysPart. The
 * feature and path builders are reused: featureNext clears the feature buffer and endPath clears
 * the path buffer. beginServerTile, addLayer and endServerTile wrap layers as named properties of
 * one object, and getData returns the text as UTF-8.
 */
package com.garralin.vtile.transform.writer;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.commons.util.StringUtility;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.transform.tools.TypeTool;
import com.garralin.vtile.transform.writer.json.JsonWriter;
import com.garralin.vtile.transform.writer.json.JsonWriterImpl;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class JsonWriterVersion1_0 implements Writer {
    protected StringBuilder sb = new StringBuilder();
    protected StringBuilder _objectJSONTmp = new StringBuilder();
    protected StringBuilder _pathJSONTmp = new StringBuilder();
    protected JsonWriter jsonWriter = new JsonWriterImpl();
    protected Integer accuracy = 1;

    @Override
    public void beginTile() {
        jsonWriter.arrayBegin(sb);
    }

    @Override
    public void endTile() {
        jsonWriter.arrayEnd(sb);
    }

    @Override
    public void featureNext() {
        // Adds a separator to sb only when the feature held in _objectJSONTmp had content, so
        // skipped features leave no extra separator; the buffer is then cleared.
        if (!isObjectJSONTmpEmpty()) {
            jsonWriter.arrayNextElement(sb);
        }

        _objectJSONTmp.delete(0, _objectJSONTmp.length());
    }

    @Override
    public void beginFeature() {
        jsonWriter.arrayBegin(_objectJSONTmp);
    }

    protected Boolean isObjectJSONTmpEmpty() {
        // True when the feature text ends in an array opened and closed with nothing between,
        // meaning no path was added; needs at least two characters.
        if (_objectJSONTmp.charAt(_objectJSONTmp.length() - 1) == ']'
                && (_objectJSONTmp.charAt(_objectJSONTmp.length() - 2) == '[')) {
            return true;
        } else {
            return false;
        }
    }

    protected Boolean isPathJSONTmpEmpty() {
        // A path with no coordinates closes as []; such paths are not added to the feature.
        if (_pathJSONTmp.toString().equals("[]")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void endFeature() {
        // A feature with no paths is not appended to sb.
        if (!isObjectJSONTmpEmpty()) {
            jsonWriter.arrayEnd(_objectJSONTmp);
            sb.append(_objectJSONTmp);
        }
    }

    @Override
    public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {

    }

    @Override
    public void beginPath() {
        jsonWriter.arrayBegin(_pathJSONTmp);
    }

    @Override
    public void endPath() {
        jsonWriter.arrayEnd(_pathJSONTmp);

        if (!isPathJSONTmpEmpty()) {
            // Each non-empty path is followed by JsonWriterImpl.comma in the feature text.
            _objectJSONTmp.append(_pathJSONTmp).append(JsonWriterImpl.comma);
        }

        _pathJSONTmp.delete(0, _pathJSONTmp.length());
    }

    @Override
    public void addFull(Boolean clockwise) {

    }


    @Override
    public StringBuilder createPropertysPart(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {
        // Builds an array holding the geometry type name between JsonWriterImpl.marks, then the
        // value array from setPropertys.
        StringBuilder sb = new StringBuilder();

        jsonWriter.arrayBegin(sb);
        sb.append(JsonWriterImpl.marks)
                .append(geoType.name())
                .append(JsonWriterImpl.marks);

        jsonWriter.arrayNextElement(sb);
        setPropertys(sb, propertyFields, propertyObject);
        jsonWriter.arrayEnd(sb);
        return sb;
    }

    @Override
    public void setPropertysPart(Object part) {
        // Closes the feature, then inserts an array opening, the property part and a separator in
        // front of it, so the part becomes the feature's first element. Features with no paths get
        // no property part.
        if (!isObjectJSONTmpEmpty()) {
            StringBuilder partBuilder = (StringBuilder) part;
            jsonWriter.arrayEnd(_objectJSONTmp);
            StringBuilder head = new StringBuilder();
            jsonWriter.arrayBegin(head);
            head.append(partBuilder);
            jsonWriter.arrayNextElement(head);
            _objectJSONTmp = _objectJSONTmp.insert(0, head);
        }
    }

    @Override
    public void addCoordinates(DoubleBuilder points, double times) {
        int size = points.size();
        for (int i = 0; i < size / 2; i++) {
            double x = points.get(i * 2);
            double y = points.get(i * 2 + 1);
            // Each pair is appended as x,y, with Java's default double text; times is not used and
            // an unpaired last value is dropped.
            _pathJSONTmp.append(x).append(',').append(y).append(',');
        }
    }


    @Override
    public void addCoordinates(double[] points, double times) {
        int size = points.length;

        for (int i = 0; i < size / 2; i++) {
            double x = points[i * 2];
            double y = points[i * 2 + 1];
            _pathJSONTmp.append(x).append(',').append(y).append(',');
        }
    }

    @Override
    public void addCoordinates(double x, double y, double times) {

        _pathJSONTmp.append(x).append(',').append(y).append(',');
    }


    @Override
    public byte[] getData() {
        try {
            // Returns whatever sb holds, a tile array or the server-tile object, as UTF-8; null
            // only if the encoding is rejected.
            return sb.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Integer getAccuracy() {
        return this.accuracy;
    }

    @Override
    public void setGeoType(Constants.GEO_TYPE geoType) {

    }

    @Override
    public Constants.GEO_TYPE getGeoType() {
        return null;
    }

    @Override
    public void beginServerTile() {
        jsonWriter.objectBegin(sb);
    }

    @Override
    public void addLayer(String id, byte[] bytes) {
        jsonWriter.setPropertyName(id, sb);
        // The bytes are decoded as UTF-8, matching the encoding used by getData.
        jsonWriter.setPropertyWraper(new StringBuilder(new String(bytes, StandardCharsets.UTF_8)), sb);
        jsonWriter.propertyEnd(sb);
    }

    @Override
    public void endServerTile() {
        jsonWriter.objectEnd(sb);
    }

    @Override
    public void setExceed(boolean exceed) {
    }

    /**
     * Writes the values as one array with one element per propertyFields entry, read by the same
     * index from propertyObject. A null value becomes an empty JSON string; numbers and dates are
     * appended as TypeTool reports them, and strings pass through StringUtility.changeHtm and are
     * wrapped in JsonWriterImpl.marks.
     */
    protected void setPropertys(StringBuilder sbproperty, String[] propertyFields, Object[] propertyObject) {
        if (propertyFields == null || propertyFields.length == 0) {
            return;
        }
        jsonWriter.arrayBegin(sbproperty);

        for (int i = 0; i < propertyFields.length; i++) {
            Object value = propertyObject[i];
            if (value == null) {
                sbproperty.append("\"\"");
                jsonWriter.arrayNextElement(sbproperty);
                continue;
            }

            Object[] info = TypeTool.getTypeAndValue(value);
            // A value whose type TypeTool does not report becomes an empty string, like a null
            // value, so later values stay aligned with propertyFields. A reported type other than number,
            // string or date gets a separator but no value.
            if (info != null) {
                String type = (String) info[0];
                if ("number".equals(type)) {
                    sbproperty.append(info[1]);
                }
                if ("string".equals(type)) {
                    String valueJsonStr = StringUtility.changeHtm(String.valueOf(info[1]));
                    sbproperty.append(JsonWriterImpl.marks).append(valueJsonStr).append(JsonWriterImpl.marks);
                }
                if ("date".equals(type)) {
                    sbproperty.append(info[1]);
                }
                jsonWriter.arrayNextElement(sbproperty);
            } else {
                sbproperty.append("\"\"");
                jsonWriter.arrayNextElement(sbproperty);
            }
        }
        jsonWriter.arrayEnd(sbproperty);
    }

}
