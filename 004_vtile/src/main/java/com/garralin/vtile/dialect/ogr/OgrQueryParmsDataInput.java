package com.garralin.vtile.dialect.ogr;

import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.dialect.IResourcesDataInput;
import com.garralin.vtile.type.Type;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Writes query parameter values as SQL literals, for OGR queries, which take no bound
 * parameters: each value's literal is put into the list at the parameter's index, to replace the
 * ? of that parameter. Text is single-quoted with its quotes doubled; numbers are checked to be
 * numbers, so no value can change the statement. null gives null.
 */
public class OgrQueryParmsDataInput implements IResourcesDataInput<List<String>, Integer> {

    public static final OgrQueryParmsDataInput INSTANCE = new OgrQueryParmsDataInput();

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return Constants.DATA_SOURCE_TYPE.fgdb;
    }

    /**
     * The literal of the value at the index, written through the method of the type's kind. Throws
     * unchecked, since a query builds its statement with it.
     */
    @Override
    public void input(List<String> input, Type type, Object value, Integer indexOrLabelName) {
        try {
            IResourcesDataInput.super.input(input, type, value, indexOrLabelName);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * OGR has no boolean literal: booleans are the integers 1 and 0.
     */
    @Override
    public void columnBoolean(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        if (value == null) {
            put(input, null, indexOrLabelName);
            return;
        }
        boolean bool = value instanceof Boolean ? (Boolean) value
                : Boolean.parseBoolean(value.toString().trim()) || "1".equals(value.toString().trim());
        put(input, bool ? "1" : "0", indexOrLabelName);
    }

    @Override
    public void columnBigDecimal(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        putNumber(input, value, indexOrLabelName);
    }

    @Override
    public void columnBytes(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        throw new RuntimeException("暂时不支持");
    }

    @Override
    public void columnDouble(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        putNumber(input, value, indexOrLabelName);
    }

    /**
     * A geometry is passed to OGR as the spatial filter of the query, never as a literal.
     */
    @Override
    public void columnGeometry(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        throw new RuntimeException("暂时不支持");
    }

    @Override
    public void columnInteger(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        putNumber(input, value, indexOrLabelName);
    }

    @Override
    public void columnLong(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        putNumber(input, value, indexOrLabelName);
    }

    @Override
    public void columnString(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        put(input, value == null ? null : quote(value.toString()), indexOrLabelName);
    }

    /**
     * A date is written as 'yyyy-MM-dd HH:mm:ss' (local time); other values as their text.
     */
    @Override
    public void columnTimestamp(List<String> input, Object value, Integer indexOrLabelName) throws Exception {
        if (value == null) {
            put(input, null, indexOrLabelName);
            return;
        }
        String text = value instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) value) : value.toString();
        put(input, quote(text), indexOrLabelName);
    }

    private void putNumber(List<String> input, Object value, Integer index) {
        if (value == null) {
            put(input, null, index);
            return;
        }
        // parsing rejects anything that is not a number
        BigDecimal number = new BigDecimal(value.toString().trim());
        put(input, number.toPlainString(), index);
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    private static void put(List<String> input, String literal, Integer index) {
        input.add(index, literal == null ? "null" : literal);
    }
}
