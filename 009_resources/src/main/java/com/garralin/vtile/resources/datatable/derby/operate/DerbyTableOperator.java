/*
 * Registers the derby table operator, which inherits all table handling from the Postgres operator
 * and swaps only the column factory, so column metadata becomes DerbyColumn objects bound to the
 * operator's dialect.
 */
package com.garralin.vtile.resources.datatable.derby.operate;

import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.datatable.db.operate.IDBTableOperator;
import com.garralin.vtile.resources.datatable.db.operate.PostgresTableOperator;
import com.garralin.vtile.resources.datatable.operate.ATableOperator;
import com.garralin.vtile.resources.datatable.operate.IColumn;
import com.garralin.vtile.resources.datatablebuilder.column.DerbyColumn;

@ATableOperator(name = "derby",type = Constants.DATA_SOURCE_TYPE.derby)
public class DerbyTableOperator extends PostgresTableOperator implements IDBTableOperator {


    @Override
    protected IColumn createColumn(String columnName, Integer columnSize, Integer digits,
                                   String columnTypeName, Boolean nullable, String defaultValue, String remarks){
        // The size, digits and nullable arguments unbox into int and boolean parameters, so a null
        // in any of them throws NullPointerException.
        return new DerbyColumn(columnName, columnSize, digits, columnTypeName, nullable, defaultValue, remarks, dialect);
    }
}
