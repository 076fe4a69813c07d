/*
 * Lets one schema file produce different type names and default expressions for each database.
 */
package com.ca.arcserve.edge.setup;

/**
 * Turns the schema file's common type names and default-value keywords into one database's text.
 */
public interface IDataTypeMap {
	String commonTypeToRawType(String commonType);

	String convertDefaultValue(String defValue);
}
