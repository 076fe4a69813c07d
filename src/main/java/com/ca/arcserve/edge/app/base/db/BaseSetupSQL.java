/*
 * Runs the setup's database steps over a caller-supplied GDBCConnection and writes the connection
 * settings file. SaveConfiguration splits a server[\instance][:port] string into separate keys.
 * runSQLToCreateDB creates a database and then calls useDB, so scripts run afterwards land in the
 * new database. runSQLFile streams a classpath script and sends it through Execute one batch at a
 * time. The methods share no state, so the connection must already point at the intended database
 * before runSQLFile.
 */
package com.ca.arcserve.edge.app.base.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Database steps of the setup: create or use a database, run an SQL resource, save the
 * configuration file.
 */
public class BaseSetupSQL {

	/**
	 * url is server[\instance][:port], as given to GDBCConnection.
	 */
	public void SaveConfiguration(String url, String user, String password, String dbName, String filePath) throws IOException {
		Configuration configuration = new Configuration();
		String server = url;
		// The port is cut from the last colon before the instance is split off, so a colon never
		// ends up in the instance: "localhost\TEST:1433" gives port "1433", then instance "TEST"
		// and server "localhost".
		int portPos = server.lastIndexOf(':');
		if (portPos >= 0) {
			configuration.set("port", server.substring(portPos + 1));
			server = server.substring(0, portPos);
		}
		int instancePos = server.indexOf('\\');
		if (instancePos >= 0) {
			configuration.set("instance", server.substring(instancePos + 1));
			server = server.substring(0, instancePos);
		}
		configuration.set("server", server);
		configuration.set("database", dbName);
		// set skips null values, so a null user or password leaves that key out of the file
		// instead of failing.
		configuration.set("user", user);
		configuration.set("password", password);
		// Creates any missing parent folders so that saveConfiguration can open the file; if
		// creation fails, the failure surfaces as the IOException from saving.
		new File(filePath).getAbsoluteFile().getParentFile().mkdirs();
		configuration.saveConfiguration(filePath);
	}

	public void useDB(GDBCConnection con, String dbName) throws SQLException {
		con.Execute("USE [" + dbName + "]");
	}

	public void runSQLToCreateDB(GDBCConnection con, String dbName) throws SQLException {
		con.Execute("CREATE DATABASE [" + dbName + "]");
		useDB(con, dbName);
	}

	/**
	 * Runs a classpath resource batch by batch; a line that holds only GO ends a batch.
	 */
	public void runSQLFile(GDBCConnection con, String resource) throws IOException, SQLException {
		InputStream in = BaseSetupSQL.class.getResourceAsStream(resource);
		if (in == null)
			throw new FileNotFoundException("SQL file not found: " + resource);
		StringBuilder batch = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// The line is trimmed and compared without case, so " go " ends a batch, but GO
				// followed by other text on the same line stays in the SQL.
				if (line.trim().equalsIgnoreCase("GO")) {
					runBatch(con, batch);
				} else {
					batch.append(line).append('\n');
				}
			}
		}
		// Sends whatever follows the last GO, so a file with no GO at all runs as a single batch.
		runBatch(con, batch);
	}

	private static void runBatch(GDBCConnection con, StringBuilder batch) throws SQLException {
		// A whitespace-only batch, such as the one between two adjacent GO lines, is not sent; the
		// builder is cleared in both cases so the next batch starts empty.
		if (!batch.toString().trim().isEmpty())
			con.Execute(batch.toString());
		batch.setLength(0);
	}
}
