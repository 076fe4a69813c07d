/*
 * Selects which database's script generator EdgeDatabaseManagement asks the factory for.
 */
package com.ca.arcserve.edge.setup;

public enum EdgeSupportedDatabaseType {
	SQLServer
}
