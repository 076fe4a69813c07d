/*
 * Returns the SQL Server script generator for SQLServer and null for every other database type.
 */
package com.ca.arcserve.edge.setup;

public class ScriptGeneratorFactory {
	public IScriptGenerator createScriptGenerator(EdgeSupportedDatabaseType type) {
		if (type == EdgeSupportedDatabaseType.SQLServer) {
			return new SQLServerScriptGenerator();
		}
		return null;
	}
}
