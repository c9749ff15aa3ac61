/*
 * Builds JSON text in a StringBuilder the caller owns. Begin calls open an object or array,
 * setPropertyName and setPropertyWraper append each member, and propertyEnd or arrayNextElement
 * add a comma after it. objectEnd and arrayEnd remove that one trailing comma before closing.
 * Instances keep no state of their own, and the token characters are static fields shared by all
 * of them.
 */
package com.garralin.vtile.transform.writer.json;

import java.math.BigDecimal;

public class JsonWriterImpl implements JsonWriter {

    /**
     * These fields are static and not final, so reassigning one changes the output of every
     * JsonWriterImpl.
     */
    public static char marks = '"';
    public static char left_brace = '{';
    public static char right_brace = '}';
    public static char left_bracket = '[';
    public static char right_bracket = ']';
    public static char comma = ',';
    public static char colon = ':';


    @Override
    public void objectBegin(StringBuilder jsonBuffer) {
        jsonBuffer.append(left_brace);
    }

    @Override
    public void objectEnd(StringBuilder jsonBuffer) {
        // drop a trailing comma left by the last property
        char c = jsonBuffer.charAt(jsonBuffer.length() - 1);
        if (comma == c) {
            jsonBuffer.deleteCharAt(jsonBuffer.length() - 1);
        }
        // Only one trailing comma is removed, so {"a":1, becomes {"a":1}, and an empty { becomes
        // {}.
        jsonBuffer.append(right_brace);
    }

    @Override
    public void arrayBegin(StringBuilder jsonBuffer) {
        jsonBuffer.append(left_bracket);
    }

    @Override
    public void arrayEnd(StringBuilder jsonBuffer) {
        // drop a trailing comma left by the last element
        char c = jsonBuffer.charAt(jsonBuffer.length() - 1);
        if (comma == c) {
            jsonBuffer.deleteCharAt(jsonBuffer.length() - 1);
        }
        jsonBuffer.append(right_bracket);
    }

    @Override
    public void arrayNextElement(StringBuilder jsonBuffer) {
        // This appends a bare comma, so callers may put one after every element and rely on
        // arrayEnd to drop the last.
        jsonBuffer.append(comma);
    }

    @Override
    public void propertyEnd(StringBuilder jsonBuffer) {
        jsonBuffer.append(comma);
    }

    @Override
    public void setPropertyName(String name, StringBuilder jsonBuffer) {
        // The name is put between quote marks as given, so id becomes "id": and a value call must
        // follow.
        jsonBuffer.append(marks).append(name).append(marks).append(colon);
    }

    @Override
    public void setPropertyWraper(Object wraper, String value, StringBuilder jsonBuffer) {

        // wraper is compared with Class objects, so callers pass a class such as Long.class:
        // Long.class with "42" writes 42, while String.class writes "42".
        if (wraper.equals(Integer.class)) {
            jsonBuffer.append(value);
            return;
        }
        if (wraper.equals(Long.class)) {
            jsonBuffer.append(value);
            return;
        }
        if (wraper.equals(Boolean.class)) {
            jsonBuffer.append(value);
            return;
        }
        if (wraper.equals(Float.class)) {
            jsonBuffer.append(value);
            return;
        }
        if (wraper.equals(Double.class)) {
            jsonBuffer.append(value);
            return;
        }
        if (wraper.equals(BigDecimal.class)) {
            jsonBuffer.append(value);
            return;
        }

        if (wraper.equals(Short.class)) {
            jsonBuffer.append(value);
            return;
        }
        // Any other class, String included, gets its value wrapped in double quotes.
        jsonBuffer.append(marks).append(value).append(marks);
    }

    @Override
    public void setMarks(StringBuilder jsonBuffer) {
        // Appends one quote mark, so a string value can be opened and closed around text appended
        // by separate calls.
        jsonBuffer.append(marks);
    }


    @Override
    public void setPropertyWraper(StringBuilder value, StringBuilder jsonBuffer) {
        // Appends the builder's contents with no quoting, whatever they hold.
        jsonBuffer.append(value);
    }
}
