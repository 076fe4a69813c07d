/*
 * Turns table descriptions from the database schema into SQL Server DDL text: CREATE TABLE, a
 * named primary key, ALTER statements that bring an existing table up to a new definition, and
 * foreign key constraints. Column types and default tokens pass through an SQLserverDataTypeMap
 * before they are written. The methods only build statement strings and run nothing. The
 * create-table, primary-key and foreign-key methods return null for a null table or one with
 * nothing to script.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.Column;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.ForeignKey;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

public class SQLServerScriptGenerator implements IScriptGenerator {
	private IDataTypeMap sqlTypeMap = new SQLserverDataTypeMap();

	@Override
	public String createTableScript(EdgeTable table) {
		// Returns null rather than an empty statement when the table has no columns.
		if (table == null || table.getColumn().size() == 0)
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(table.getName() + "( \n");

		List<Column> columns = table.getColumn();
		for (Column column : columns) {
			StringBuilder columnString = new StringBuilder();
			// Square brackets quote the column name, so names that are reserved words or contain
			// spaces still parse.
			columnString.append("[" + column.getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			columnString.append(" ");
			String rawType = sqlTypeMap.commonTypeToRawType(column.getType());
			columnString.append(rawType);
			if (column.getSize() != null)
				columnString.append("(" + column.getSize() + ")");
			columnString.append(" ");
			if (column.getIdentity() != null) {
				// The identity is a "seed,increment" string, so "1,1" becomes IDENTITY(1,1); a
				// non-integer part throws NumberFormatException and a missing increment throws
				// ArrayIndexOutOfBoundsException.
				String[] seedAndIncrement = column.getIdentity().split(",");
				Integer seed = Integer.valueOf(seedAndIncrement[0]);
				Integer increment = Integer.valueOf(seedAndIncrement[1]);
				Formatter f = new Formatter();
				f.format("IDENTITY(%d,%d)", seed, increment);
				columnString.append(f.toString());
				columnString.append(" ");
			}
			if (column.getDefault() != null) {
				// Named tokens such as GET_CURRENT_TIME become SQL functions; any other default is
				// written verbatim.
				String defValue = sqlTypeMap.convertDefaultValue(column.getDefault());
				columnString.append("DEFAULT " + defValue); //$NON-NLS-1$
				columnString.append(" ");
			}
			if (column.getConstraint() != null) {
				columnString.append(column.getConstraint());
				columnString.append(" ");
			}
			columnString.append(",\n");
			sb.append(columnString.toString());
		}
		// drop the comma after the last column
		int lastCommaPos = sb.lastIndexOf(","); //$NON-NLS-1$
		// Every column ends with ",\n", so the last comma in the builder is always the one after
		// the final column; for example "[Id] INT ,\n" becomes "[Id] INT \n" before the closing
		// parenthesis.
		sb.deleteCharAt(lastCommaPos);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String createTablePrimaryKeyScript(EdgeTable table) {
		if (table == null || table.getPrimaryKey() == null)
			return null;
		StringBuilder primaryKeysb = new StringBuilder();
		if (table.getPrimaryKey() != null) {
			primaryKeysb.append("ALTER TABLE ");
			primaryKeysb.append(table.getName());
			primaryKeysb.append(" ADD CONSTRAINT ");
			// The constraint name is PK_ plus the table name, so running this twice on the same
			// table collides on the name.
			primaryKeysb.append("PK_" + table.getName());
			primaryKeysb.append(" PRIMARY KEY (");
			// Spaces are removed and each comma becomes "],[", so "Id, Name" becomes
			// "[Id],[Name]".
			primaryKeysb.append("[" + table.getPrimaryKey().getColumns().replace(" ", "").replace(",", "],[") + "]");
			primaryKeysb.append(")");
			return primaryKeysb.toString();
		}
		return null;
	}

	@Override
	public List<String> alertTableScript(EdgeTable newTable, EdgeTable oldTable) {
		List<String> alertScripts = new ArrayList<String>();
		List<Column> newTableColumns = newTable.getColumn();
		for (Column newTableColumn : newTableColumns) {
			boolean isNewColumn = true;
			String newColumnType = sqlTypeMap.commonTypeToRawType(newTableColumn.getType());
			for (Column oldTableColumn : oldTable.getColumn()) {
				if (newTableColumn.getName().equalsIgnoreCase(oldTableColumn.getName())) {
					isNewColumn = false;

					// without a size tag, take the size from the raw type, e.g. TYPE(n)
					Long newTableColumnSize = newTableColumn.getSize();
					// Example: common type "SQL_VARCHAR(50)" maps to "VARCHAR(50)", which gives
					// type "VARCHAR" and size 50. A MAX type such as "NVARCHAR(MAX)" is left whole
					// with no size. If the size text does not parse, the message is printed, the
					// size stays null and the type is still cut at "(".
					if (newTableColumnSize == null && newColumnType.contains("(")) {
						int poss = newColumnType.indexOf('(');
						int pose = newColumnType.indexOf(')');
						if (!newColumnType.toUpperCase().contains("MAX")) {
							try {
								newTableColumnSize = Long.valueOf(newColumnType.substring(poss + 1, pose));
							} catch (NumberFormatException e) {
								System.out.println(e.getMessage());
							}
							newColumnType = newColumnType.substring(0, poss);
						}
					}
					Long oldTableColumnSize = oldTableColumn.getSize();

					// The old column's type text is checked for containing the new raw type,
					// ignoring case, so an old "NVARCHAR(100)" matches a new "NVARCHAR".
					boolean isTypeDiff = !oldTableColumn.getType().toUpperCase().contains(newColumnType.toUpperCase());
					// Sizes count as different only when both are known, and both are narrowed to
					// short before they are compared.
					boolean isSizeDiff = newTableColumnSize != null && oldTableColumnSize != null
							&& newTableColumnSize.shortValue() != oldTableColumnSize.shortValue();
					if (isTypeDiff || isSizeDiff) {
						StringBuilder sb = new StringBuilder();
						sb.append("ALTER TABLE " + newTable.getName());
						sb.append(" ALTER COLUMN [" + newTableColumn.getName() + "]");
						sb.append(" " + newColumnType);
						if (newTableColumn.getSize() != null) {
							sb.append("(" + newTableColumn.getSize() + ")");
						} else if (newTableColumnSize != null) {
							sb.append("(" + newTableColumnSize + ")");
						}
						alertScripts.add(sb.toString());
						// Once an ALTER is emitted for this column, the search of the old columns
						// stops.
						break;
					}
				}
			}

			if (isNewColumn) {
				StringBuilder sb = new StringBuilder();
				sb.append("ALTER TABLE " + newTable.getName());
				sb.append(" ADD [" + newTableColumn.getName() + "]");
				sb.append(" " + newColumnType);
				if (newTableColumn.getSize() != null) {
					sb.append("(" + newTableColumn.getSize() + ")");
				}
				sb.append(" ");
				if (newTableColumn.getDefault() != null) {
					String defValue = sqlTypeMap.convertDefaultValue(newTableColumn.getDefault());
					sb.append("DEFAULT " + defValue); //$NON-NLS-1$
					sb.append(" ");
					if (newTableColumn.getConstraint() == null) {
						// With no constraint text after it, WITH VALUES makes SQL Server store the
						// default in rows that already exist instead of leaving them null.
						sb.append("with values ");
					}
				}
				if (newTableColumn.getConstraint() != null) {
					sb.append(newTableColumn.getConstraint());
					sb.append(" ");
				}
				alertScripts.add(sb.toString());
			}
		}
		return alertScripts;
	}

	@Override
	public List<String> createTableForeignKeyScript(EdgeTable table) {
		if (table == null || table.getForeignKey().size() == 0)
			return null;
		List<String> alertScripts = new ArrayList<String>();
		List<EdgeTable.ForeignKey> foreignKeyList = table.getForeignKey();
		for (ForeignKey fk : foreignKeyList) {
			// The random UUID, with its dashes turned into underscores, makes each constraint name
			// unique, but the names differ every time the script is generated.
			UUID uuid = UUID.randomUUID();
			StringBuilder foreignKeysb = new StringBuilder();
			foreignKeysb.append("ALTER TABLE " + table.getName());
			foreignKeysb.append(" WITH CHECK ADD  CONSTRAINT FK_" + table.getName() + "_" + uuid.toString().replace('-', '_'));
			foreignKeysb.append(" FOREIGN KEY (" + fk.getColumn() + ")");
			foreignKeysb.append(" REFERENCES " + fk.referencs);
			foreignKeysb.append(" ON " + fk.getOn());
			alertScripts.add(foreignKeysb.toString());
		}
		return alertScripts;
	}

}
