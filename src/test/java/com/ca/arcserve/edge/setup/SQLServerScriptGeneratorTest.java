/*
 * Checks the exact DDL text that the SQL Server generator produces for tables, primary keys,
 * foreign keys and column changes. Each test parses small schema XML fragments with JAXB, the same
 * way the setup reads the schema file. Because the tests compare whole strings, any change in
 * spacing or case of the generated SQL breaks them.
 */
package com.ca.arcserve.edge.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class SQLServerScriptGeneratorTest {
	private final IScriptGenerator generator = new ScriptGeneratorFactory().createScriptGenerator(EdgeSupportedDatabaseType.SQLServer);

	/** Reads tables from schema XML, as EdgeDatabaseManagement reads the schema file. */
	private static List<EdgeTable> tables(String xml) {
		// Wraps the fragment in the root element so JAXB can map it; element and attribute names
		// must match EdgeDatabaseSchema's annotations exactly.
		return JAXB.unmarshal(new StringReader("<EdgeDatabaseSchema>" + xml + "</EdgeDatabaseSchema>"), EdgeDatabaseSchema.class).getEdgeTable();
	}

	@Test
	public void createScripts() {
		List<EdgeTable> tables = tables("<EdgeTable name='T'>"
				+ "<Column name='id' type='int' identity='1,1' constraint='NOT NULL'/>"
				+ "<Column name='name' type='STRING' size='64'/>"
				+ "<Column name='uid' type='SQL_UNIQUEIDENTIFIER' default='get_new_id'/>"
				+ "<Column name='at' type='DATETIME' default='GET_CURRENT_TIME'/>"
				+ "<Column name='n' type='BIGINT' default='5'/>"
				+ "<PrimaryKey columns='id, name'/>"
				+ "<ForeignKey column='uid' referencs='U(uid)' on='DELETE CASCADE'/>"
				+ "<ForeignKey column='n' referencs='V(n)' on='UPDATE NO ACTION'/>"
				+ "</EdgeTable>");
		EdgeTable table = tables.get(0);
		// Type names are upper-cased (int becomes INT); STRING with size 64 becomes NVARCHAR(64);
		// the SQL_ prefix is dropped; get_new_id and GET_CURRENT_TIME become NEWID() and
		// GETUTCDATE() whatever their case; the numeric default 5 passes through; identity "1,1"
		// becomes IDENTITY(1,1); and the constraint comes last.
		assertEquals("CREATE TABLE T( \n[id] INT IDENTITY(1,1) NOT NULL ,\n[name] NVARCHAR(64) ,\n[uid] UNIQUEIDENTIFIER DEFAULT NEWID() ,\n"
				+ "[at] DATETIME DEFAULT GETUTCDATE() ,\n[n] BIGINT DEFAULT 5 \n)", generator.createTableScript(table));
		// "id, name" is split at the comma, trimmed and bracketed, and the constraint is named PK_
		// followed by the table name.
		assertEquals("ALTER TABLE T ADD CONSTRAINT PK_T PRIMARY KEY ([id],[name])", generator.createTablePrimaryKeyScript(table));
		List<String> foreignKeys = generator.createTableForeignKeyScript(table);
		assertEquals(2, foreignKeys.size());
		// The constraint name is FK_T_ followed by 36 word characters and varies between calls, so
		// only its shape is matched; note the two spaces before CONSTRAINT.
		assertTrue(foreignKeys.get(0), foreignKeys.get(0).matches("ALTER TABLE T WITH CHECK ADD  CONSTRAINT FK_T_\\w{36} FOREIGN KEY \\(uid\\) REFERENCES U\\(uid\\) ON DELETE CASCADE"));
		assertTrue(foreignKeys.get(1), foreignKeys.get(1).endsWith(" FOREIGN KEY (n) REFERENCES V(n) ON UPDATE NO ACTION"));
	}

	@Test
	public void nullAndEmptyCasesGiveNull() {
		EdgeTable empty = tables("<EdgeTable name='E'/>").get(0);
		assertNull(generator.createTableScript(null));
		assertNull(generator.createTableScript(empty));
		assertNull(generator.createTablePrimaryKeyScript(null));
		assertNull(generator.createTablePrimaryKeyScript(empty));
		assertNull(generator.createTableForeignKeyScript(null));
		assertNull(generator.createTableForeignKeyScript(empty));
		assertNull(new ScriptGeneratorFactory().createScriptGenerator(null));
	}

	@Test
	public void alterScriptsAddAndWidenColumns() {
		List<EdgeTable> tables = tables("<EdgeTable name='T'>"
				+ "<Column name='id' type='INT'/>"
				+ "<Column name='name' type='STRING' size='128'/>"
				+ "<Column name='code' type='SQL_VARCHAR(50)'/>"
				+ "<Column name='label' type='SQL_VARCHAR(30)'/>"
				+ "<Column name='status' type='INT' default='0'/>"
				+ "<Column name='at' type='DATETIME' default='GET_CURRENT_TIME' constraint='NOT NULL'/>"
				+ "</EdgeTable><EdgeTable name='T'>"
				+ "<Column name='ID' type='int identity' size='10'/>"
				+ "<Column name='name' type='nvarchar' size='64'/>"
				+ "<Column name='code' type='varchar' size='20'/>"
				+ "<Column name='label' type='varchar' size='30'/>"
				+ "</EdgeTable>");
		// The first table is the wanted one, the second the live one. id is left alone although
		// its live type reads "int identity" and the name differs in case. name widens from 64 to
		// 128, code from 20 to 50, and label, already 30, stays unchanged. The two missing columns
		// are added, and the one with a default and no NOT NULL gets "with values".
		assertEquals(Arrays.asList("ALTER TABLE T ALTER COLUMN [name] NVARCHAR(128)",
				"ALTER TABLE T ALTER COLUMN [code] VARCHAR(50)",
				"ALTER TABLE T ADD [status] INT DEFAULT 0 with values ",
				"ALTER TABLE T ADD [at] DATETIME DEFAULT GETUTCDATE() NOT NULL "),
				generator.alertTableScript(tables.get(0), tables.get(1)));
	}
}
