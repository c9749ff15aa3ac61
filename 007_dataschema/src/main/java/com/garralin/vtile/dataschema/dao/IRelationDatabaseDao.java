/*
 * Declares the table-level operations a relational data source DAO must offer: dropping tables and
 * views, existence and view checks, primary key and column lookups, a connectivity check and a
 * check on a view's vid column.
 */
package com.garralin.vtile.dataschema.dao;

import com.garralin.vtile.dataschema.bean.TableColumn;

import java.sql.SQLException;
import java.util.List;

public interface IRelationDatabaseDao {
	void dropTable(String pgTableName) throws SQLException;

	void dropView(String pgViewName) throws SQLException;

	Boolean exists(String name) throws SQLException;

	String getPk(String tableName) throws SQLException;

	List<TableColumn> getFields(String tableName) throws SQLException;

	List<TableColumn> getFieldsWithCommit(String tableName) throws SQLException;

	List<String> getFieldNames(String tableName)  throws SQLException;

	void isValidate() throws Exception;

	boolean isView(String tableName) throws SQLException;

	void checkViewVid(String viewName) throws SQLException;
	
}
