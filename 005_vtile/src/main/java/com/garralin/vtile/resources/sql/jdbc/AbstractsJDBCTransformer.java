/*
 * Turns a JDBC result set into objects of type T through a ResultSetMapping that subclasses
 * supply. Rows can be read all at once into a list, or lazily through an IScroll. Both ways first
 * build an ordered map from column label to Type out of the result metadata, so the mapping sees
 * the columns in select order.
 */
package com.garralin.vtile.resources.sql.jdbc;

import com.garralin.vtile.exception.UException;
import com.garralin.vtile.resources.datatable.dao.DataAccessException;
import com.garralin.vtile.resources.datatable.dao.IScroll;
import com.garralin.vtile.resources.dialect.IDialect;
import com.garralin.vtile.resources.dialect.sql.ISQLDialect;
import com.garralin.vtile.resources.sql.ResultSetMapping;
import com.garralin.vtile.type.Type;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractsJDBCTransformer<T>  {

    /**
     * For each column, the type is looked up by database type name, first in the caller's map and
     * then through the dialect. A "geometry" column with no override therefore gets the dialect's
     * geometry type. A null caller map is treated as empty. A repeated label replaces the earlier
     * type but keeps the earlier position.
     */
    protected LinkedHashMap<String, Type> createTypeMap(ResultSet rs, Map<String, Type> typeMap,IDialect dialect) throws DataAccessException {
        // get the column names; column indices are 1 based
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            if (typeMap == null) {
                typeMap = new HashMap<>();
            }
            LinkedHashMap<String, Type> newTypeMap = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                String typeName = rsmd.getColumnTypeName(i);
                String name = rsmd.getColumnLabel(i);
                Type type = typeMap.get(typeName);
                if (type == null) {
                    type = dialect.getTypeByName(typeName);
                }
                newTypeMap.put(name, type);
            }
            return newTypeMap;
        } catch (SQLException e) {
            UException.printStackTrace(e);
            throw new DataAccessException(e);
        }
    }

    protected abstract ResultSetMapping<T, ResultSet> getMapping();

    /**
     * Reads every row into a list; the result set itself is not closed here.
     */
    public List<T> extractData(ISQLDialect dialect, ResultSet rs, Map<String, Type> typeMap) throws DataAccessException {
        try {
            List<T> iList = new ArrayList<>();
            ResultSetMapping<T, ResultSet> mapping = getMapping();
            LinkedHashMap<String, Type> newTypeMap =createTypeMap(rs,typeMap,dialect);
            while (rs.next()) {
                T t = mapping.mapping(rs, newTypeMap, dialect);
                iList.add(t);
            }
            return iList;
        } catch (SQLException e) {
            UException.printStackTrace(e);
            throw new DataAccessException(e);
        }
    }

    /**
     * hasNext moves the cursor forward, so it must be called exactly once before each next.
     * Calling it twice skips a row, and calling next first reads before the first row.
     */
    public IScroll<T> extractDataScroll(ISQLDialect dialect, ResultSet rs , Map<String, Type> typeMap, JDBCScrollStatement scrollStatement) throws DataAccessException {
        ResultSetMapping<T, ResultSet> mapping = getMapping();
        LinkedHashMap<String, Type> newTypeMap =createTypeMap(rs,typeMap,dialect);
        IScroll<T> scroll = new IScroll<T>() {
            public boolean hasNext() {
                try {
                    return rs.next();
                } catch (SQLException e) {
                    UException.printStackTrace(e);
                    throw new DataAccessException(e);
                }
            }

            public T next() {
                T t = mapping.mapping(rs, newTypeMap, dialect);
                return t;
            }

            // Closes the result set and the statement, then releases the connection under
            // AbstractsJDBCCell's rules, so a thread-bound connection stays open.
            public void close() throws SQLException {
                rs.close();
                AbstractsJDBCCell.closeStatement(scrollStatement.getPs());
                AbstractsJDBCCell.releaseConnection(scrollStatement.getCon(), scrollStatement.getDbDataSource());
            }
        };
        return scroll;
    }
}
