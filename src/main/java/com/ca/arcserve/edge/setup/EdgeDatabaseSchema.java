/*
 * Maps the schema XML onto plain classes through JAXB field access. The root holds EdgeTable
 * elements, each carrying Column elements, an optional PrimaryKey and any number of ForeignKey
 * elements, with all values held as attributes. EdgeDatabaseManagement also fills EdgeTable and
 * Column from JDBC metadata to describe a live table, setting only name, type and size.
 */
package com.ca.arcserve.edge.setup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The table schema file, edge_tables_schema.xml, as JAXB reads it.
 */
@XmlRootElement(name = "EdgeDatabaseSchema")
@XmlAccessorType(XmlAccessType.FIELD)
public class EdgeDatabaseSchema {
	/**
	 * The element name is EdgeTable, not the field name; the list starts empty, so a schema
	 * without tables yields an empty list rather than null.
	 */
	@XmlElement(name = "EdgeTable")
	protected List<EdgeTable> edgeTable = new ArrayList<EdgeTable>();

	public List<EdgeTable> getEdgeTable() {
		return edgeTable;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EdgeTable {
		@XmlAttribute
		protected String name;
		@XmlElement(name = "Column")
		protected List<Column> column = new ArrayList<Column>();
		/**
		 * Stays null when the table has no PrimaryKey element; the tests then expect a null
		 * primary key script.
		 */
		@XmlElement(name = "PrimaryKey")
		protected PrimaryKey primaryKey;
		@XmlElement(name = "ForeignKey")
		protected List<ForeignKey> foreignKey = new ArrayList<ForeignKey>();

		public String getName() {
			return name;
		}

		public List<Column> getColumn() {
			return column;
		}

		public PrimaryKey getPrimaryKey() {
			return primaryKey;
		}

		public List<ForeignKey> getForeignKey() {
			return foreignKey;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Column {
			@XmlAttribute
			protected String name;
			@XmlAttribute
			protected String type;
			/**
			 * Boxed Long, so a column without a size attribute stays null; readTable stores
			 * COLUMN_SIZE here.
			 */
			@XmlAttribute
			protected Long size;
			/** "seed,increment" */
			@XmlAttribute
			protected String identity;
			/**
			 * Named _default because default is a Java keyword, while the XML attribute keeps the
			 * name default.
			 */
			@XmlAttribute(name = "default")
			protected String _default;
			@XmlAttribute
			protected String constraint;

			public String getName() {
				return name;
			}

			public String getType() {
				return type;
			}

			public Long getSize() {
				return size;
			}

			public String getIdentity() {
				return identity;
			}

			public String getDefault() {
				return _default;
			}

			public String getConstraint() {
				return constraint;
			}
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class PrimaryKey {
			/** for example "A, B" */
			@XmlAttribute
			protected String columns;

			public String getColumns() {
				return columns;
			}
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class ForeignKey {
			/**
			 * The tests expect column, referencs and on to produce, for example, "FOREIGN KEY
			 * (uid) REFERENCES U(uid) ON DELETE CASCADE".
			 */
			@XmlAttribute
			protected String column;
			/** the referenced table and columns, for example "T(A)" */
			@XmlAttribute
			protected String referencs;
			/** for example "DELETE CASCADE" */
			@XmlAttribute
			protected String on;

			public String getColumn() {
				return column;
			}

			public String getOn() {
				return on;
			}
		}
	}
}
