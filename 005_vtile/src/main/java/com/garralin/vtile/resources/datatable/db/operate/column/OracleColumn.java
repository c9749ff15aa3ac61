/*
 * Maps an Oracle column's declared type to an internal value type and marks geometry columns as
 * spatial, reporting the SDO spatial type.
 */
package com.garralin.vtile.resources.datatable.db.operate.column;

import com.garralin.vtile.commons.util.Functions;
import com.garralin.vtile.resources.datatable.db.operate.OracleTableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.type.TypeBigDecimal;
import com.garralin.vtile.type.TypeDouble;
import com.garralin.vtile.type.TypeInteger;

public class OracleColumn extends AbstractDBColumn implements IColumn {

    protected OracleTableOperator oracleTableBuilder;

    public OracleColumn(String columnName, int columnSize, int digits, String columnTypeName, boolean nullable, String defaultValue, String remarks, ISQLDialect sqlDialect) {
        super(columnName, columnSize, digits, columnTypeName, nullable, defaultValue, remarks, sqlDialect);
    }

    protected void initAttType() {
        // NUMBER and NUMERIC are split by precision and scale: NUMBER(12,0) or an unsized NUMBER
        // gives BigDecimal, NUMBER(8,0) gives Integer, NUMBER(8,2) gives Double.
        if (Functions.hasMask(columnTypeName, "NUMBER") || Functions.hasMask(columnTypeName, "NUMERIC")) {
            if (columnSize == 0 || columnSize > 10) {
                type = TypeBigDecimal.INSTANCE;
            } else if (columnSize <= 10 && digits.equals(0)) {
                type = TypeInteger.INSTANCE;
            } else if (digits > 0) {
                type = TypeDouble.INSTANCE;
            } else {
                // Only a scale below zero reaches here, such as NUMBER(5,-2), which is treated as
                // an integer.
                type = TypeInteger.INSTANCE;
            }
        }else{
            type=dialect.getTypeByName(columnTypeName);
        }
        // This check is separate from the numeric branch; the flag it sets is what
        // OracleTableOperator reads to mark an index spatial.
        if (Functions.hasMask(columnTypeName, "GEOMETRY")) {
            isSpatial = true;
        }
    }

    public Constants.SPATIAL_TYPE getSpatialType() {
        return Constants.SPATIAL_TYPE.sdo;
    }
}
