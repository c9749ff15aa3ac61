/*
 * Column model for Derby tables that keeps the Postgres column behaviour but types numeric columns
 * by size and scale and marks geometry columns as spatial; every other type name is resolved
 * through the dialect.
 */
package com.garralin.vtile.resources.datatablebuilder.column;

import com.garralin.vtile.commons.util.Functions;
import com.garralin.vtile.resources.datatable.db.operate.column.PostgresColumn;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.type.TypeBigDecimal;
import com.garralin.vtile.type.TypeDouble;
import com.garralin.vtile.type.TypeInteger;

public class DerbyColumn extends PostgresColumn implements IColumn {

    public DerbyColumn(String columnName, int columnSize, int digits, String columnTypeName, boolean nullable, String defaultValue, String remarks, ISQLDialect sqlDialect) {
        super(columnName, columnSize, digits, columnTypeName, nullable, defaultValue,remarks, sqlDialect);
    }

    @Override
    protected void initAttType(){
        // For a NUMERIC column, size 8 with scale 0 gives TypeInteger and size 8 with scale 2
        // gives TypeDouble; a negative scale also gives TypeInteger, and size 0 or over 10, such
        // as 12, gives TypeBigDecimal.
        if(Functions.hasMask(columnTypeName,"NUMBER")||Functions.hasMask(columnTypeName,"NUMERIC")){
            if(columnSize!=0 && columnSize <=10){
                if(columnSize <=10 && digits.equals(0)){
                    type = TypeInteger.INSTANCE;
                } else if(digits > 0){
                    type = TypeDouble.INSTANCE;
                }
                else{
                    type = TypeInteger.INSTANCE;
                }
            } else {
                type = TypeBigDecimal.INSTANCE;
            }
        } else {
            type = dialect.getTypeByName(columnTypeName);
        }
        // This check is separate from the type choice above, so the spatial flag is set whatever
        // type was picked.
        if(Functions.hasMask(columnTypeName,"GEOMETRY")){
            isSpatial = true;
        }
    }

}
