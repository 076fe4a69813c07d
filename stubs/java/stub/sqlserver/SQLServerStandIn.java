package stub.sqlserver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for a SQL Server instance on this machine, for tests and tries where no SQL Server can
 * run. It is a JDBC driver for jdbc:sqlserver:// URLs that hands the work to an embedded H2
 * database: one H2 file for each instance (server\instance; MSSQLSERVER when none is named), in the
 * folder that the system property sqlserver.standin.folder names (default: sqlserver-standin in the
 * working directory). Each SQL Server database is an H2 schema. It serves localhost, 127.0.0.1, "."
 * and this host's name only; any other server is refused as unreachable. It checks no logins: user,
 * password and integratedSecurity are ignored. Only the T-SQL that the setup sends and H2 lacks is
 * rewritten; all else passes through as sent.
 */
public class SQLServerStandIn implements Driver {
	private static final String PREFIX = "jdbc:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new SQLServerStandIn());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String host = url.substring(PREFIX.length()).split(";")[0];
		String server = host.split("[\\\\:]")[0];
		String instance = host.contains("\\") ? host.split("\\\\")[1].split(":")[0] : "MSSQLSERVER";
		if (!isThisMachine(server))
			throw new SQLException("The TCP/IP connection to the host " + server + " has failed.", "08S01");
		File file = new File(System.getProperty("sqlserver.standin.folder", "sqlserver-standin"), instance);
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + file.getAbsolutePath()
				+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", new Properties());
		try (Statement statement = h2.createStatement()) {
			statement.execute("CREATE SCHEMA IF NOT EXISTS master; CREATE SCHEMA IF NOT EXISTS sys; "
					+ "CREATE VIEW IF NOT EXISTS sys.databases AS SELECT SCHEMA_NAME AS name FROM INFORMATION_SCHEMA.SCHEMATA");
		}
		return (Connection) wrap(Connection.class, h2);
	}

	private static boolean isThisMachine(String server) {
		try {
			return server.equalsIgnoreCase("localhost") || server.equals("127.0.0.1") || server.equals(".")
					|| server.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Passes every call on to target; SQL given to execute* or prepare* is rewritten first, and
	 * statements that are returned are wrapped the same way.
	 */
	private static Object wrap(Class<?> type, Object target) {
		return Proxy.newProxyInstance(SQLServerStandIn.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("execute") || name.startsWith("prepare")))
				args[0] = toH2((String) args[0]);
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement ? wrap(method.getReturnType(), result) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	private static String toH2(String sql) {
		return sql.replaceAll("(?i)\\bEXEC\\s+msdb\\.dbo\\.sp_delete_database_backuphistory[^;]*", "")
				.replaceAll("(?i)\\bALTER\\s+DATABASE\\s[^;]*SET\\s+SINGLE_USER\\s+WITH\\s+ROLLBACK\\s+IMMEDIATE", "")
				.replaceAll("(?i)\\bCREATE\\s+DATABASE\\b", "CREATE SCHEMA")
				.replaceAll("(?i)\\bDROP\\s+DATABASE\\s+([^;\\s]+)", "DROP SCHEMA $1 CASCADE")
				.replaceAll("(?i)\\bWITH\\s+CHECK\\s+ADD\\b", "ADD")
				.replaceAll("(?i)\\bWITH\\s+VALUES\\b", "")
				.replaceAll("(?i)\\bALTER\\s+COLUMN\\s+(\\[[^\\]]+\\])", "ALTER COLUMN $1 SET DATA TYPE")
				.replaceAll("(?i)\\bGETUTCDATE\\(\\)", "CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)");
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Returns no property descriptions, unlike the SQL Server JDBC driver, which lists its
		// connection properties.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
