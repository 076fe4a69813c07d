/*
 * Maps schema type names and default-value tokens to SQL Server text, using two lookup tables
 * filled in the constructor. Lookups upper-case the input first, so keys match in any case.
 */
package com.ca.arcserve.edge.setup;

import java.util.Hashtable;

public class SQLserverDataTypeMap implements IDataTypeMap {

	public static final String SQL_PREFIX = "SQL_";

	private Hashtable<String, String> dataTypeCollection = new Hashtable<String, String>();
	private Hashtable<String, String> defValueCollection = new Hashtable<String, String>();

	public SQLserverDataTypeMap() {
		dataTypeCollection.put("INT", "INT");
		dataTypeCollection.put("STRING", "NVARCHAR");
		dataTypeCollection.put("BIGINT", "BIGINT");
		dataTypeCollection.put("DATETIME", "DATETIME");
		dataTypeCollection.put("XML", "NVARCHAR(MAX)");

		defValueCollection.put("GET_CURRENT_TIME", "GETUTCDATE()");
		defValueCollection.put("GET_NEW_ID", "NEWID()");
	}

	@Override
	public String commonTypeToRawType(String commonType) {
		// Known names map directly. A name containing "SQL_" is passed through minus its first
		// four characters, so "SQL_VARCHAR(50)" gives "VARCHAR(50)". Any other name gives null,
		// and a null argument throws NullPointerException.
		if (dataTypeCollection.containsKey(commonType.toUpperCase())) {
			return dataTypeCollection.get(commonType.toUpperCase());
		} else if (commonType.toUpperCase().contains(SQL_PREFIX)) {
			return commonType.substring(SQL_PREFIX.length());
		}
		return null;
	}

	@Override
	public String convertDefaultValue(String defValue) {
		// A default with no entry in the table is returned unchanged.
		if (defValueCollection.containsKey(defValue.toUpperCase())) {
			return defValueCollection.get(defValue.toUpperCase());
		} else {
			return defValue;
		}
	}

}
