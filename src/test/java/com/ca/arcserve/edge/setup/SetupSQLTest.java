package com.ca.arcserve.edge.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.ca.arcserve.edge.app.base.db.Configuration;
import com.ca.arcserve.edge.app.base.util.CommonUtil;
import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SetupSQL's and PreUpdatePatch's jobs on the SQL Server stand-in in stubs/, each test in a folder
 * of its own.
 */
public class SetupSQLTest {
	private static final String URL = "localhost\\TEST";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void useOwnFolder() {
		// System properties are global to the JVM, so each test resets both before anything reads
		// them; configFile depends on the first one.
		System.setProperty(CommonUtil.INSTALL_FOLDER_PROPERTY, folder.getRoot().getPath());
		System.setProperty("sqlserver.standin.folder", folder.getRoot().getPath());
	}

	private static String configFile() {
		return CommonUtil.getConfigurationFolder(EdgeApplicationType.CentralManagement) + Configuration.DBCONFIGURATION_FILE;
	}

	/** Runs the statement and returns the first column of its first row, or null. */
	private static Object query(String sql, Object... params) throws SQLException {
		// Opens its own connection per call, with no user or password, so queries never share a
		// session with the code under test; names like arcserveUDP.EdgeHost qualify a table by its
		// database.
		try (Connection con = DriverManager.getConnection("jdbc:sqlserver://" + URL); PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			// execute returns false for an update, so INSERT and ALTER calls return null and only
			// queries yield a value.
			if (!st.execute())
				return null;
			try (ResultSet rs = st.getResultSet()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	@Test
	public void createDBMakesBothDatabasesAndSavesTheConfiguration() throws Exception {
		assertEquals(0, SetupSQL.createDB(URL + ":1433", "sa", "secret"));

		Configuration configuration = Configuration.getInstance(configFile());
		assertEquals("localhost", configuration.getServerName());
		assertEquals("TEST", configuration.getInstanceName());
		assertEquals(1433, configuration.getPort());
		assertEquals("arcserveUDP", configuration.getDatabaseName());
		assertEquals("sa", configuration.getDbUser());

		// a new database gets the rows of insert_values.sql
		assertEquals(1L, query("SELECT COUNT(*) FROM arcserveUDP.EdgeHost WHERE rhostname = ?", "localhost"));
		assertEquals(1L, query("SELECT COUNT(*) FROM arcserveUDP.EdgeJobHistory"));
		// The inserts give only a name or a host id, so the checks below rely on the schema to
		// supply the id 2 after seeded row 1, a lastupdated time, a jobuuid and a status default
		// of 0.
		query("INSERT INTO arcserveUDP.EdgeHost (rhostname) VALUES (?)", "h1");
		query("INSERT INTO arcserveUDP.EdgeJobHistory (hostid) VALUES (?)", 2);
		assertNotNull(query("SELECT lastupdated FROM arcserveUDP.EdgeHost WHERE rhostid = 2"));
		assertNotNull(query("SELECT jobuuid FROM arcserveUDP.EdgeJobHistory WHERE id = 2"));
		assertEquals(0, query("SELECT status FROM arcserveUDP.EdgeJobHistory WHERE id = 2"));
		// rhostid 1 is already held by the seeded row, and hostid 99 matches no host, so both
		// inserts must raise SQLException.
		assertThrows(SQLException.class, () -> query("INSERT INTO arcserveUDP.EdgeHost (rhostid, rhostname) VALUES (?, ?)", 1, "h2"));
		assertThrows(SQLException.class, () -> query("INSERT INTO arcserveUDP.EdgeJobHistory (hostid) VALUES (?)", 99));
		// arcserveMaster is the second database createDB makes, seeded with two UM_DOMAIN rows.
		assertEquals(2L, query("SELECT COUNT(*) FROM arcserveMaster.UM_DOMAIN"));
	}

	@Test
	public void upgradeRestoresAColumnAndWidensAnother() throws Exception {
		assertEquals(0, SetupSQL.createDB(URL, "", ""));
		query("INSERT INTO arcserveUDP.EdgeHost (rhostname) VALUES (?)", "h1");
		query("INSERT INTO arcserveUDP.EdgeJobHistory (hostid) VALUES (?)", 1);
		// Dropping status and narrowing rhostname to 20 characters give the upgrade something to
		// repair.
		query("ALTER TABLE arcserveUDP.EdgeJobHistory DROP COLUMN status");
		query("ALTER TABLE arcserveUDP.EdgeHost ALTER COLUMN [rhostname] NVARCHAR(20)");

		assertEquals(0, SetupSQL.createDBUpgradeWithSaveConfig(URL, "", ""));
		// The re-added column reads 0 for a row inserted before the upgrade, so existing rows must
		// be filled with the default.
		assertEquals(0, query("SELECT status FROM arcserveUDP.EdgeJobHistory WHERE id = 1"));
		// A 128-character name cannot fit the narrowed 20-character column, so this insert
		// succeeds only if the column was widened again; with the seeded row and h1 it makes the
		// three rows counted below.
		query("INSERT INTO arcserveUDP.EdgeHost (rhostname) VALUES (?)", "h".repeat(128));
		// an existing database does not get the rows of insert_values.sql again
		assertEquals(3L, query("SELECT COUNT(*) FROM arcserveUDP.EdgeHost"));
	}

	@Test
	public void overwriteMakesBothDatabasesAnew() throws Exception {
		assertEquals(0, SetupSQL.createDB(URL, "", ""));
		query("INSERT INTO arcserveUDP.EdgeHost (rhostname) VALUES (?)", "mine");
		query("INSERT INTO arcserveMaster.UM_DOMAIN (UM_DOMAIN_NAME) VALUES (?)", "mine");

		// Overwrite recreates both databases, so the rows named mine vanish and only the seeded
		// rows remain.
		assertEquals(0, SetupSQL.createDBWithOverWrite(URL, "", ""));
		assertEquals(0L, query("SELECT COUNT(*) FROM arcserveUDP.EdgeHost WHERE rhostname = ?", "mine"));
		assertEquals(1L, query("SELECT COUNT(*) FROM arcserveUDP.EdgeHost WHERE rhostname = ?", "localhost"));
		assertEquals(1L, query("SELECT COUNT(*) FROM arcserveUDP.EdgeJobHistory"));
		assertEquals(2L, query("SELECT COUNT(*) FROM arcserveMaster.UM_DOMAIN"));
	}

	@Test
	public void onlySaveConfigMakesNoProductDatabase() throws Exception {
		assertEquals(0, SetupSQL.createDBOnlySaveConfig(URL, "u", "p"));
		assertEquals("u", Configuration.getInstance(configFile()).getDbUser());
		assertEquals(0L, query("SELECT COUNT(*) FROM sys.databases WHERE name = ?", "arcserveUDP"));
	}

	@Test
	public void onlyUpgradeWorksFromTheConfigurationFile() throws Exception {
		// A missing file and a file without a server key both give -1 rather than an exception.
		assertEquals(-1, SetupSQL.createDBOnlyUpgrade(new File(folder.getRoot(), "missing").getPath()));
		File noServer = folder.newFile();
		Files.writeString(noServer.toPath(), "database=arcserveUDP\n");
		assertEquals(-1, SetupSQL.createDBOnlyUpgrade(noServer.getPath()));

		assertEquals(0, SetupSQL.createDB(URL, "", ""));
		query("ALTER TABLE arcserveUDP.EdgeJobHistory DROP COLUMN status");
		// The no-argument form reads the file that createDB saved in this test's install folder.
		assertEquals(0, SetupSQL.createDBOnlyUpgrade());
		assertEquals(0, query("SELECT status FROM arcserveUDP.EdgeJobHistory WHERE id = 1"));
	}

	@Test
	public void checkConnectionTellsWhetherTheDatabaseExists() {
		assertEquals(0, SetupSQL.createDB(URL, "", ""));
		// 1 means the database exists, 0 means the server is reachable but the named database is
		// absent, and -1 means the server cannot be reached.
		assertEquals(1, SetupSQL.checkConnection(URL, "", ""));
		assertEquals(0, SetupSQL.checkConnection(URL, "", "", "absent"));
		assertEquals(-1, SetupSQL.checkConnection("otherhost\\TEST", "", ""));
	}

	@Test
	public void preUpdatePatchChecksTheConfiguredDatabase() {
		// -101 means no configuration file yet, -103 means the file names a database that does not
		// exist, 0 follows createDB, and -102 means the saved server is unreachable.
		assertEquals(-101, PreUpdatePatch.checkDBConnection());
		SetupSQL.createDBOnlySaveConfig(URL, "", "");
		assertEquals(-103, PreUpdatePatch.checkDBConnection());
		SetupSQL.createDB(URL, "", "");
		assertEquals(0, PreUpdatePatch.checkDBConnection());
		// the file is saved before the WSO2 step fails on the unreachable server
		SetupSQL.createDBOnlySaveConfig("otherhost\\TEST", "", "");
		assertEquals(-102, PreUpdatePatch.checkDBConnection());
	}
}
