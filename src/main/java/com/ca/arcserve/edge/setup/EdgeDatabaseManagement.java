/*
 * Brings the tables of the connected database into line with an XML schema resource. JAXB reads
 * the wanted tables, and JDBC metadata supplies each table's current columns. An IScriptGenerator
 * for the chosen database type turns the differences into DDL, which runs one statement at a time.
 * The class is a process-wide singleton: connection, database type and schema file must all be set
 * before upgradeEdgeDatabase, and these settings persist between calls.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.Column;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;

/**
 * Creates or upgrades the tables of the current database from the table schema file.
 */
public class EdgeDatabaseManagement {
	private static final EdgeDatabaseManagement instance = new EdgeDatabaseManagement();

	private Connection connection;
	private EdgeSupportedDatabaseType databaseType;
	private String schemaFile;

	public static EdgeDatabaseManagement getInstance() {
		return instance;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setDatabaseType(EdgeSupportedDatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	public void setSchemaFile(String schemaFile) {
		this.schemaFile = schemaFile;
	}

	/**
	 * Creates each absent table with its primary key and adds what an existing one lacks. Foreign
	 * keys are added, once all tables exist, only to the tables made in this run.
	 */
	public void upgradeEdgeDatabase() throws Exception {
		EdgeDatabaseSchema schema;
		// getResourceAsStream resolves schemaFile relative to this class's package unless the name
		// begins with a slash.
		try (InputStream in = EdgeDatabaseManagement.class.getResourceAsStream(schemaFile)) {
			schema = JAXB.unmarshal(in, EdgeDatabaseSchema.class);
		}
		IScriptGenerator generator = new ScriptGeneratorFactory().createScriptGenerator(databaseType);
		List<EdgeTable> createdTables = new ArrayList<EdgeTable>();
		for (EdgeTable table : schema.getEdgeTable()) {
			EdgeTable oldTable = readTable(table.getName());
			if (oldTable == null) {
				execute(generator.createTableScript(table));
				execute(generator.createTablePrimaryKeyScript(table));
				createdTables.add(table);
			} else {
				for (String script : generator.alertTableScript(table, oldTable))
					execute(script);
			}
		}
		// Foreign keys wait for this second pass so that a key may reference a table listed later
		// in the schema; a null list from the generator means the table has no foreign keys.
		for (EdgeTable table : createdTables) {
			List<String> scripts = generator.createTableForeignKeyScript(table);
			if (scripts != null) {
				for (String script : scripts)
					execute(script);
			}
		}
	}

	/**
	 * Returns the table's current columns (name, type, size), or null when there is no such table.
	 */
	private EdgeTable readTable(String tableName) throws SQLException {
		EdgeTable table = null;
		// The connection's own catalog and schema are passed so that tables of other schemas don't
		// match; the table name is a LIKE pattern, so an underscore in it matches any character.
		try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), connection.getSchema(), tableName, null)) {
			while (rs.next()) {
				if (table == null) {
					table = new EdgeTable();
					table.name = tableName;
				}
				Column column = new Column();
				column.name = rs.getString("COLUMN_NAME");
				column.type = rs.getString("TYPE_NAME");
				column.size = rs.getLong("COLUMN_SIZE");
				table.column.add(column);
			}
		}
		return table;
	}

	/**
	 * A null script, which the tests show the generator returns for a null or column-less table,
	 * is skipped; every other script is printed before it runs.
	 */
	private void execute(String script) throws SQLException {
		if (script == null)
			return;
		System.out.println(script);
		try (Statement statement = connection.createStatement()) {
			statement.execute(script);
		}
	}
}
