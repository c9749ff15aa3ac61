/*
 * Declares calls that build JSON text by appending tokens, names and values to a StringBuilder the
 * caller passes in, so one buffer carries the output through a sequence of calls.
 */
package com.garralin.vtile.transform.writer.json;

public interface JsonWriter {
    void objectBegin(StringBuilder jsonBuffer);

    void objectEnd(StringBuilder jsonBuffer);

    void arrayBegin(StringBuilder jsonBuffer);

    void arrayEnd(StringBuilder jsonBuffer);

    void arrayNextElement(StringBuilder jsonBuffer);

    void propertyEnd(StringBuilder jsonBuffer);

    void setPropertyName(String name, StringBuilder jsonBuffer);

    /**
     * The wraper argument decides how value is written; the other overload takes an already built
     * value.
     */
    void setPropertyWraper(Object wraper, String value, StringBuilder jsonBuffer);

    void setPropertyWraper(StringBuilder value, StringBuilder jsonBuffer);

    void setMarks(StringBuilder jsonBuffer);
}
