package com.garralin.vtile.resources.dialect;

import com.garralin.vtile.resources.datatable.operate.ColumnBean;

/**
 * How a dialect writes the columns of a create-table statement: FIELD is the definition of one
 * column, TABLE_BUILD collects the definitions of the table.
 */
public interface ICreateTableFieldRefDialect<TABLE_BUILD, FIELD> {

    /**
     * The definition of the column, for example "\"name\" varchar(50) not null".
     */
    FIELD createField(ColumnBean column);

    /**
     * Adds a column definition to the table under construction.
     */
    void addField(TABLE_BUILD tableBuild, FIELD field);

    /**
     * A default value as a SQL literal with doubled quotes: a complete quoted literal or a number
     * is kept, anything else is quoted. For example, "it's" gives "'it''s'".
     */
    static String literal(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")
                && text.substring(1, text.length() - 1).replace("''", "").indexOf('\'') < 0) {
            return text;
        }
        try {
            new java.math.BigDecimal(text);
            return text;
        } catch (NumberFormatException e) {
            return "'" + value.replace("'", "''") + "'";
        }
    }
}
