/*
 * EdgeDatabaseManagement runs what these methods return; per the tests, the create methods return
 * null for a null or column-less table.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;

import java.util.List;

/**
 * Builds one database's DDL text from the table schema.
 */
public interface IScriptGenerator {
	String createTableScript(EdgeTable table);

	String createTablePrimaryKeyScript(EdgeTable table);

	List<String> alertTableScript(EdgeTable newTable, EdgeTable oldTable);

	List<String> createTableForeignKeyScript(EdgeTable table);
}
