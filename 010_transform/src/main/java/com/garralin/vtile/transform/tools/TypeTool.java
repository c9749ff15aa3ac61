/*
 * Tags a value as number, string or date and returns the tag with the value in a two-element
 * array: numbers and strings as their toString text, dates as epoch milliseconds, anything else as
 * null.
 */
package com.garralin.vtile.transform.tools;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import oracle.sql.CHAR;

public class TypeTool {
    public static Object[] getTypeAndValue(Object value){
        if(value == null){
            return null;
        }
        Class<?> c = value.getClass();
        // Matching is by exact class, so subclasses and types not listed, such as BigInteger, fall
        // through to null.
        if(c.equals(BigDecimal.class) || c.equals(Integer.class) || c.equals(Double.class) || c.equals(Short.class)
            || c.equals(Float.class) || c.equals(Long.class)){
            return new Object[]{"number",value.toString()};
        }else if(c.equals(String.class) || c.equals(CHAR.class)){
            return  new Object[]{"string",value.toString()};
        }else if(c.equals(Date.class) || c.equals(Timestamp.class) || c.equals(java.util.Date.class)){
            java.util.Date d = (java.util.Date) value;
            return new Object[]{"date",d.getTime()};
        }
        return null;
    }
}
