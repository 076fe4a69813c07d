/*
 * Creates, upgrades and records the product database on SQL Server, along with a second database
 * named arcserveMaster. The public createDB variants wrap createDB_withept, turning any exception
 * into -1 and success into 0. Their flags choose whether the product database is created or
 * upgraded, whether the configuration file is written and whether existing databases are dropped
 * first. The product database is built by applying the XML table schema through
 * EdgeDatabaseManagement and then a fixed list of SQL resource files in order. createDBOnlyUpgrade
 * instead takes its connection settings from the saved configuration file.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.app.base.db.BaseSetupSQL;
import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.db.GDBCConnection;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SetupSQL {
	private static final String WSO2_DB_NAME = "arcserveMaster";

	private SetupSQL() {
	}

	/**
	 * Returns 1 when the database already exists, 0 when the connection works but the database is
	 * absent, and -1 on any exception; the three-argument form checks arcserveUDP.
	 */
	public static int checkConnection(String url, String user, String passwd) {
		return checkConnection(url, user, passwd, "arcserveUDP");
	}

	public static int checkConnection(String url, String user, String passwd, String dbName) {
		GDBCConnection con = null;
		try {
			con = GDBCConnection.getGDBCConnection(url, user, passwd);
			String s = "SELECT name FROM sys.databases WHERE name = '" + String.valueOf(dbName).replace("'", "''") + "';";
			if (con.Execute(s)) {
				System.out.println("DB is existed!");
				return 1;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return -1;
		} finally {
			if (con != null)
				con.close();
		}

		System.out.println("Connection is OK!");
		return 0;
	}

	/**
	 * Writes the connection settings to the configuration file in the CentralManagement
	 * configuration folder through BaseSetupSQL; the printed lines are diagnostics only.
	 */
	private static void SaveConfiguration(BaseSetupSQL sql, String url, String dbName, String user, String password)
			throws Exception {
		System.out.println("EdgeApplicationType.CentralManagement = " + EdgeApplicationType.CentralManagement);
		System.out.println("Configuration.DBCONFIGURATION_FILE = " + Configuration.DBCONFIGURATION_FILE);
		System.out.println("CMfilePath folder = " + CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement));
		System.out.println("CommonUtil " + CommonUtil.class);
		String CMfilePath = CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement) + Configuration.DBCONFIGURATION_FILE;
		System.out.println("CMfilePath = " + CMfilePath);

		sql.SaveConfiguration(url, user, password, dbName, CMfilePath);
	}

	public static void createDB_withept(String url, String user, String passwd) throws Exception {
		createDB_withept(url, user, passwd, true, "arcserveUDP");
	}

	/**
	 * The files run in array order after the table schema is applied on every create or upgrade,
	 * so an object a file needs must come from the schema or from an earlier entry in the list.
	 */
	private static String[] sqlFiles = { "/resources/storeprocedures/hbbu_views.sql",
			"/resources/storeprocedures/vsb_views.sql",
			"/resources/drop_asedge_procedures_views.sql",
			"/resources/storeprocedures/create_rps_app_views.sql",
			"/resources/create_asedge_indexs.sql",
			"/resources/create_asedge_procedures_views.sql",
			"/resources/storeprocedures/PolicyManagement.sql",
			"/resources/storeprocedures/AutoDiscovery.sql",
			"/resources/storeprocedures/ActivityLog.sql",
			"/resources/storeprocedures/JobHistory.sql",
			"/resources/storeprocedures/create_rps_app_procedures_views.sql",
			"/resources/storeprocedures/RHARemoteNodesManagement.sql",
			"/resources/storeprocedures/ASBUIntegration.sql",
			"/resources/storeprocedures/node.sql",
			"/resources/storeprocedures/vmproxy.sql",
			"/resources/storeprocedures/DestinationManagement.sql",
			"/resources/storeprocedures/productdeploy.sql",
			"/resources/storeprocedures/ConsoleGateway.sql",
			"/resources/storeprocedures/infrastructure.sql",
			"/resources/storeprocedures/ActionCenter.sql",
			"/resources/storeprocedures/reporting/ReportViews.sql",
			"/resources/storeprocedures/reporting/ReportingCommon.sql",
			"/resources/storeprocedures/reporting/SRMForReport.sql",
			"/resources/storeprocedures/reporting/NodeStatusReport.sql",
			"/resources/storeprocedures/reporting/VirtualizationProtectionReport.sql",
			"/resources/storeprocedures/reporting/BackupSizeTrendReport.sql",
			"/resources/storeprocedures/reporting/DataDistributionReport.sql",
			"/resources/storeprocedures/reporting/ArchiveJobReport.sql",
			"/resources/storeprocedures/reporting/VolTrendReport.sql",
			"/resources/storeprocedures/reporting/ApplicationTrendReport.sql",
			"/resources/storeprocedures/reporting/MemUtilizationReport.sql",
			"/resources/storeprocedures/reporting/NetworkUtilizationReport.sql",
			"/resources/storeprocedures/reporting/CpuUtilizationReport.sql",
			"/resources/storeprocedures/reporting/ManagedCapacityReport.sql",
			"/resources/storeprocedures/reporting/RPSJobStatusReport.sql",
			"/resources/storeprocedures/reporting/AlertReport.sql",
			"/resources/storeprocedures/vsb_procedures.sql",
			"/resources/insert_values.sql",
			"/resources/create_rha_procedures.sql",
			"/resources/storeprocedures/msp/Customer.sql",
			"/resources/storeprocedures/license.sql",
			"/resources/storeprocedures/migration.sql"
			};
	private static String edgeTablesSchemaFile = "/resources/edge_tables_schema.xml";

	private static void DropDatabase(GDBCConnection con, String DBName) throws Exception {
		// Clears the backup history, forces single-user mode with immediate rollback to cut off
		// other sessions, and switches to master so this connection is not using the database,
		// then drops it.
		String sqlStr = "EXEC msdb.dbo.sp_delete_database_backuphistory @database_name = N'" + DBName + "'; "
				+ "ALTER DATABASE " + DBName + " SET SINGLE_USER WITH ROLLBACK IMMEDIATE; "
				+ "USE master; "
				+ "DROP DATABASE " + DBName;

		con.Execute(sqlStr);
	}

	public static void createDB_withept(String url, String user, String passwd, boolean saveFlag, String dbName)
			throws Exception {
		createDB_withept(url, user, passwd, saveFlag, dbName, true, false);
	}

	/**
	 * createFlag false skips all work on the product database. saveFlag writes the configuration
	 * file. overwrite drops and recreates both databases. insert_values.sql runs when the product
	 * database is created, whether it was absent or overwritten. The WSO2
	 * step runs whatever createFlag is. Exceptions propagate, and the connection is closed in
	 * finally.
	 */
	public static void createDB_withept(String url, String user, String passwd, boolean saveFlag, String dbName,
			boolean createFlag, boolean overwrite) throws Exception {
		GDBCConnection con = null;
		BaseSetupSQL sql = new BaseSetupSQL();

		try {
			if (createFlag) {
				con = GDBCConnection.getGDBCConnection(url, user, passwd);

				String s = "SELECT name FROM sys.databases WHERE name = '" + String.valueOf(dbName).replace("'", "''") + "';";
				boolean dbIsExisted = con.Execute(s);

				// Example: an existing database with overwrite is dropped and created again; an
				// existing one without overwrite is only selected; an absent one is created
				// whatever overwrite is.
				if (dbIsExisted && overwrite) {
					System.out.println("'overwrite' is enabled, drop old database!\n");
					DropDatabase(con, dbName);
				} 
				
				if (dbIsExisted && !overwrite) {
					// use db, then make it as active db
					sql.useDB(con, dbName);
				} else {
					// create the database
					sql.runSQLToCreateDB(con, dbName);
				}

				// The schema upgrade runs on every path, on the same connection, after the
				// database has been selected or created.
				EdgeDatabaseManagement dbMgr = EdgeDatabaseManagement.getInstance();
				dbMgr.setConnection(con.getRawConnection());
				dbMgr.setDatabaseType(EdgeSupportedDatabaseType.SQLServer);
				dbMgr.setSchemaFile(edgeTablesSchemaFile);
				dbMgr.upgradeEdgeDatabase();

				for (String sqlFile : sqlFiles) {
					// insert_values.sql only runs when the database is new: absent or overwritten.
					if (overwrite || !dbIsExisted || !sqlFile.contains("insert_values.sql")) {
						sql.runSQLFile(con, sqlFile);
					}
				}
			}

			System.out.println("saveFlag = " + saveFlag);
			if (saveFlag) {
				// save database and instance info to the configuration file.
				try {
					SaveConfiguration(sql, url, dbName, user, passwd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Create WSO2 DB
			createWSO2DB(url, overwrite, user, passwd);

		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * Opens its own connection, separate from the product one. The connection is made before the
	 * try, so a failed connect propagates with nothing to close. An existing arcserveMaster is
	 * dropped only when overwrite is set. The database is created and its two resource files run
	 * only when it is absent, so an existing one without overwrite is left untouched.
	 */
	private static void createWSO2DB(String url, boolean overwrite, String user, String passwd) throws Exception {
		GDBCConnection con = null;
		boolean wso2DBIsExisted = false;
		con = GDBCConnection.getGDBCConnection(url, user, passwd);
		try {
			BaseSetupSQL sql = new BaseSetupSQL();

			String wso2DBExistQuerySql = "SELECT name FROM sys.databases WHERE name = '" + WSO2_DB_NAME + "';";

			wso2DBIsExisted = con.Execute(wso2DBExistQuerySql);

			if (overwrite && wso2DBIsExisted) {
				DropDatabase(con, WSO2_DB_NAME);
				wso2DBIsExisted = false;
			}

			if (!wso2DBIsExisted) {
				sql.runSQLToCreateDB(con, WSO2_DB_NAME);
				sql.runSQLFile(con, "/resources/wso2_create_tables.sql");
				sql.runSQLFile(con, "/resources/wso2_init_data.sql");
			}
		} finally {
			if (con != null)
				con.close();
		}
	}

	public static int createDB(String url, String user, String passwd) {
		return createDB(url, user, passwd, "arcserveUDP");

	}

	/**
	 * Even with the product database skipped, the arcserveMaster step still runs and may create
	 * that database.
	 */
	public static int createDBOnlySaveConfig(String url, String user, String passwd) {
		// only save the configuration file, do not create or upgrade the database

		return createDB(url, user, passwd, "arcserveUDP", true, false, false);

	}

	public static int createDBWithOverWrite(String url, String user, String passwd) {
		// drop old database, then create new database (including data)

		return createDB(url, user, passwd, "arcserveUDP", true, true, true);
	}

	public static int createDBUpgradeWithSaveConfig(String url, String user, String passwd) {
		// first upgrade, then save configuration file
		return createDB(url, user, passwd, "arcserveUDP", true, true, false);
	}

	public static int createDBOnlyUpgrade() {
		String CMfilePath = CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement) + Configuration.DBCONFIGURATION_FILE;
		return createDBOnlyUpgrade(CMfilePath);
	}
	
	/**
	 * The address is built as server, then \instance, then :port. createDB is called with saveFlag
	 * false, and the file is then rewritten here from the loaded settings only after the upgrade
	 * returns 0. An unreadable file gives -1, and its exception is discarded.
	 */
	public static int createDBOnlyUpgrade(String CMfilePath) {
		Configuration instance = null;
		try {
			instance = Configuration.getInstance(CMfilePath);
		} catch (Exception e) {

		}
		if (instance == null) {
			System.out.println("Error, cannot read Database configuration file!");
			return -1;
		} else {

			String serverName = instance.getServerName();
			String instanceName = instance.getInstanceName();
			if (serverName == null || serverName.trim().isEmpty()) {
				System.out.println("Error, cannot get database server name from database configuration file!");
				return -1;
			}

			String serverInstance = "";
			if (instanceName == null || instanceName.trim().isEmpty()) {
				serverInstance = serverName.trim();
			} else {
				serverInstance = serverName.trim() + "\\" + instanceName.trim();
			}

			int port = instance.getPort();
			if (port > 0) {
				serverInstance = serverInstance + ":" + port;
			}
			// just upgrade the database, then save the configuration file.
			int result = createDB(serverInstance, instance.getDbUser(), instance.getDbPassword(), instance.getDatabaseName(), false, true, false);
			if (result != 0) {
				return result;
			}

			try {
				instance.saveConfiguration(CMfilePath);
				return 0;

			} catch (Exception e) {
				System.out.println("Error, failed to save database configuration file!");
				System.out.println(e.getMessage());
				return -1;
			}

		}
	}

	/**
	 * Renames the path to "<absolute path>.bak.<yyyyMMddHHmmss>" and returns the rename result, or
	 * true when the path does not exist.
	 */
	private static boolean backup_DB(String sourceDBDir) {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		File f = new File(sourceDBDir);
		if (f.exists()) {
			String targetName = f.getAbsolutePath() + ".bak." + sdf.format(d);
			File tar = new File(targetName);
			return f.renameTo(tar);
		}
		return true;
	}

	public static int createDB(String url, String user, String passwd, String dbName) {
		return createDB(url, user, passwd, dbName, true, true, false);
	}

	/**
	 * Any exception from the create chain becomes -1 after its message is printed; only a run that
	 * completes prints "Success!" and returns 0.
	 */
	public static int createDB(String url, String user, String passwd, String dbName, boolean saveFlag,
			boolean createFlag, boolean overwrite) {
		try {
			createDB_withept(url, user, passwd, saveFlag, dbName, createFlag, overwrite);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return -1;
		}
		System.out.println("Success!");
		return 0;
	}

	public static void main(String[] args) throws Exception {
		// Runs the default create with upgrade against the named instance ARCSERVE_APP on the
		// local host, with an empty user and password.
		String url = "localhost\\ARCSERVE_APP";

		createDB(url, "", "");

	}
}
