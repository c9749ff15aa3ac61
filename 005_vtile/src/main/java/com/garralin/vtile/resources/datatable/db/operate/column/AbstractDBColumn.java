/*
 * Builds the default-value description for a database column, using the SQL dialect to classify
 * the declared default.
 */
package com.garralin.vtile.resources.datatable.db.operate.column;

import com.garralin.vtile.resources.datatable.operate.AbstractColumn;
import com.garralin.vtile.resources.datatable.operate.FieldDefaultValueBean;
import com.garralin.vtile.resources.dialect.IDialect;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;

public abstract class AbstractDBColumn extends AbstractColumn {

    public AbstractDBColumn(String columnName, Integer columnSize, Integer digits, String columnTypeName, Boolean nullable, String defaultValue, String remarks, IDialect dialect) {
        super(columnName, columnSize, digits, columnTypeName, nullable, defaultValue, remarks, dialect);
    }

    /**
     * Starts as a plain value; a serial column type switches it to serial, and a non-null type
     * from getColumnDefaultValueType overrides both, so a serial column whose dialect answer is
     * value ends up as value.
     */
    protected FieldDefaultValueBean getFieldDefaultValueByDefaultValue() {
        FieldDefaultValueBean fieldDefaultValue=new FieldDefaultValueBean();
        FieldDefaultValueBean.VALUE_TYPE type=FieldDefaultValueBean.VALUE_TYPE.value;
        ISQLDialect dialect= (ISQLDialect)this.dialect;
        if(dialect.isFieldSerial(columnTypeName)){
            type=FieldDefaultValueBean.VALUE_TYPE.serial;
        }
        FieldDefaultValueBean.VALUE_TYPE typeByDialect=dialect.getColumnDefaultValueType(columnTypeName,defaultValue);
        if(typeByDialect!=null){
            type=typeByDialect;
        }
        if(type==FieldDefaultValueBean.VALUE_TYPE.function){
        }
        // The raw default text is kept unchanged whatever type was chosen.
        fieldDefaultValue.setType(type);
        fieldDefaultValue.setValueStr(defaultValue);
        return fieldDefaultValue;
    }
}
