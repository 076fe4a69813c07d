/*
 * Keeps the connection settings as java.util.Properties under the keys server, instance, port,
 * database, user and password. BaseSetupSQL fills them through the package-private set and writes
 * them with saveConfiguration. getInstance loads a saved file back for the getters. Each getter
 * returns null for an absent key, except getPort, which returns 0.
 */
package com.ca.arcserve.edge.app.base.db;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The DB configuration file: server, instance, port, database and login, as a properties file.
 */
public class Configuration {
	public static final String DBCONFIGURATION_FILE = "DBConfiguration.properties";

	private final Properties properties = new Properties();

	/**
	 * Reads the file; throws when it is missing or unreadable.
	 */
	public static Configuration getInstance(String path) throws IOException {
		Configuration configuration = new Configuration();
		try (InputStream in = new FileInputStream(path)) {
			configuration.properties.load(in);
		}
		return configuration;
	}

	/**
	 * Null values are dropped rather than stored, because Properties rejects null; the matching
	 * getter later reads such a key back as null.
	 */
	void set(String key, String value) {
		if (value != null)
			properties.setProperty(key, value);
	}

	public String getServerName() {
		return properties.getProperty("server");
	}

	public String getInstanceName() {
		return properties.getProperty("instance");
	}

	/**
	 * Returns 0 when the file names no port.
	 */
	public int getPort() {
		String port = properties.getProperty("port", "").trim();
		// A non-numeric port such as "14x" throws NumberFormatException here instead of returning
		// 0.
		return port.isEmpty() ? 0 : Integer.parseInt(port);
	}

	public String getDbUser() {
		return properties.getProperty("user");
	}

	public String getDbPassword() {
		return properties.getProperty("password");
	}

	public String getDatabaseName() {
		return properties.getProperty("database");
	}

	public void saveConfiguration(String path) throws IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			properties.store(out, "DB configuration");
		}
	}
}
