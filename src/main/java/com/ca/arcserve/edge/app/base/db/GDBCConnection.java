package com.ca.arcserve.edge.app.base.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC connection to SQL Server, taken from whichever driver the classpath holds.
 */
public class GDBCConnection {
	private final Connection connection;

	private GDBCConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * url is server[\instance][:port]. An empty user means Windows authentication.
	 */
	public static GDBCConnection getGDBCConnection(String url, String user, String passwd) throws SQLException {
		String jdbcUrl = "jdbc:sqlserver://" + url + ";encrypt=false";
		if (user == null || user.isEmpty()) {
			return new GDBCConnection(DriverManager.getConnection(jdbcUrl + ";integratedSecurity=true"));
		}
		return new GDBCConnection(DriverManager.getConnection(jdbcUrl, user, passwd));
	}

	/**
	 * Runs the text and returns true when it yields a result set with at least one row.
	 */
	public boolean Execute(String sql) throws SQLException {
		boolean hasRow = false;
		try (Statement statement = connection.createStatement()) {
			// walk every result, so an error in a later statement of the text is thrown too
			for (boolean isResultSet = statement.execute(sql); isResultSet || statement.getUpdateCount() != -1; isResultSet = statement.getMoreResults()) {
				if (isResultSet) {
					try (ResultSet rs = statement.getResultSet()) {
						hasRow = hasRow || rs.next();
					}
				}
			}
		}
		return hasRow;
	}

	public Connection getRawConnection() {
		return connection;
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}
}
