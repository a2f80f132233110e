/*
 * Describes one table for DatabaseHelper: its name, plus column names and SQL types paired by
 * index.
 */
package com.renravia.worldwalking.data;

public abstract class DatabaseObject {
	public abstract String getTableName();
	public abstract String[] getTableColumns();
	public abstract String[] getTableTypes();
}
