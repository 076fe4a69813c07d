/*
 * Checks before an update that the database named in the saved configuration file can be reached,
 * and reports the result as the process exit code. main calls checkDBConnection. That method reads
 * the configuration and builds a server\instance:port address. For a local server it tries to
 * start the SQL Server service, then it connects and queries sys.databases for the configured
 * database name. Each failing stage has its own negative code: -101 for an unreadable
 * configuration or a blank server name, -102 for a connection or query exception, and -103 when
 * the database is absent. 0 means success.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.db.GDBCConnection;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.net.InetAddress;

public class PreUpdatePatch {
	private static final int OK = 0;
	private static final int ERROR_PARSE_DB_CONFIG_FAIL = -101;
	private static final int ERROR_CONNECT_DB_FAIL = -102;
	private static final int ERROR_DB_NOT_EXIST = -103;

	public static void main(String[] args) {
		int ret = checkDBConnection();
		System.out.println("return code:" + ret);
		// The exit status carries the code, so a calling script can branch on it without parsing
		// the printed text.
		System.exit(ret);
	}

	public static int checkDBConnection() {
		// check DB configuration file
		String dbFile = CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement) + Configuration.DBCONFIGURATION_FILE;
		Configuration instance = null;
		try {
			instance = Configuration.getInstance(dbFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (instance == null) {
			System.out.println("cannot read Database configuration file : " + dbFile);
			return ERROR_PARSE_DB_CONFIG_FAIL;
		} else {
			String serverName = instance.getServerName();
			String instanceName = instance.getInstanceName();
			if (serverName == null || serverName.trim().isEmpty()) {
				System.out.println("cannot get database server name from database configuration file!");
				return ERROR_PARSE_DB_CONFIG_FAIL;
			} else {
				String serverInstance = "";
				// Example: server "db1", instance "SQLEXPRESS" and port 1433 give
				// "db1\SQLEXPRESS:1433", while a blank instance and port 0 give just "db1".
				if (instanceName == null || instanceName.trim().isEmpty()) {
					serverInstance = serverName.trim();
				} else {
					serverInstance = serverName.trim() + "\\" + instanceName.trim();
				}
				int port = instance.getPort();
				if (port > 0) {
					serverInstance = serverInstance + ":" + port;
				}

				// If the local host name cannot be resolved or the service cannot be started, the
				// error is only printed; the connection attempt below still runs and reports its
				// own failure.
				try {
					// make sure a local SQL Server instance is running before connecting
					if (serverName.equalsIgnoreCase("localhost") || serverName.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
						// the default instance runs as the service MSSQLSERVER
						startSQLServerService(instanceName == null || instanceName.trim().isEmpty() ? "MSSQLSERVER" : "MSSQL$" + instanceName);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				GDBCConnection con = null;
				try {
					con = GDBCConnection.getGDBCConnection(serverInstance, instance.getDbUser(), instance.getDbPassword());
					// Single quotes in the name are doubled so the name stays one string literal;
					// a false result from Execute is treated as no matching database.
					String s = "SELECT name FROM sys.databases WHERE name = '" + String.valueOf(instance.getDatabaseName()).replace("'", "''") + "';";
					if (!con.Execute(s)) {
						System.out.println("DB is not existed : " + instance.getDatabaseName());
						return ERROR_DB_NOT_EXIST;
					}

				} catch (Exception e) {
					e.printStackTrace();
					return ERROR_CONNECT_DB_FAIL;
				} finally {
					if (con != null) {
						con.close();
					}
				}

				System.out.println("Connection is OK!");
				return OK;
			}
		}

	}

	/**
	 * Runs "net start <serviceName>" and blocks until it ends; its exit status and output are
	 * never read, so a service that is already running or does not exist looks the same as a
	 * successful start.
	 */
	private static void startSQLServerService(String serviceName) {
		// start SQL Server service
		Process pro;
		try {
			String cmd = "net start " + serviceName;
			pro = Runtime.getRuntime().exec(cmd);
			pro.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
