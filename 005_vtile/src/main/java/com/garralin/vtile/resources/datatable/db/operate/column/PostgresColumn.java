package com.garralin.vtile.resources.datatable.db.operate.column;

import com.garralin.vtile.commons.util.Functions;
import com.garralin.vtile.resources.datatable.db.operate.PostgresTableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.type.TypeBigDecimal;
import com.garralin.vtile.type.TypeDouble;
import com.garralin.vtile.type.TypeInteger;

/**
 * Maps a PostgreSQL column's declared type to an internal value type and flags geometry columns,
 * reporting hex WKB as the spatial format.
 */
public class PostgresColumn extends AbstractDBColumn implements IColumn {

    protected PostgresTableOperator postgresTableOperator;

    public PostgresColumn(String columnName, int columnSize, int digits, String columnTypeName, boolean nullable, String defaultValue, String remarks, ISQLDialect sqlDialect) {
        super(columnName, columnSize, digits, columnTypeName, nullable, defaultValue, remarks, sqlDialect);
    }

    protected void initAttType() {
        // Numeric columns follow the same rules as the Oracle column: a size of 0 or over 10 gives
        // BigDecimal, a scale of 0 gives Integer, and a positive scale gives Double.
        if (Functions.hasMask(columnTypeName, "NUMBER") || Functions.hasMask(columnTypeName, "NUMERIC")) {
            if (columnSize == 0 || columnSize > 10) {
                type = TypeBigDecimal.INSTANCE;
            } else if (columnSize <= 10 && digits.equals(0)) {
                type = TypeInteger.INSTANCE;
            } else if (digits > 0) {
                type = TypeDouble.INSTANCE;
            } else {
                type = TypeInteger.INSTANCE;
            }
        }else{
            // Every non-numeric type is resolved by the dialect from its type name.
            type=dialect.getTypeByName(columnTypeName);
        }
        // A type name matching GEOMETRY marks the column spatial, whichever value type was chosen
        // above.
        if (Functions.hasMask(columnTypeName, "GEOMETRY")) {
            isSpatial = true;
        }
    }

    public Constants.SPATIAL_TYPE getSpatialType() {
        return Constants.SPATIAL_TYPE.hexwkb;
    }
}
