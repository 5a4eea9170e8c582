/*
 * Builds the SQL text that `Store` uses: a positional insert or merge statement, and a `CREATE
 * TABLE` with `_obj` first and then one column per field.
 */
package com.github.zalmefen.store;

import java.lang.reflect.Field;
import java.util.List;

public class Temp {
	public static String insert(boolean hasKey, String tableName, int valueCount) {
		StringBuilder insert = new StringBuilder();
		// In H2, `MERGE` replaces the row that has the same primary key instead of failing.
		insert.append(hasKey ? "MERGE" : "INSERT");
		insert.append(" INTO ");
		insert.append(tableName);
		insert.append(" VALUES(");
		// First placeholder is the serialized object
		insert.append("?");
		// For example, `valueCount` 2 gives `VALUES(?,?,?)`.
		for (int i = 0; i < valueCount; ++i)
			insert.append(",?");
		insert.append(")");
		return insert.toString();
	}

	public static String table(String tableName, List<Field> fields, String[] primaryKey) {
		StringBuilder table = new StringBuilder();
		table.append("CREATE TABLE IF NOT EXISTS ");
		table.append(tableName);
		// `_obj` is the first column, so the first positional value lands there.
		table.append(" (_obj VARCHAR(8192)");
		for (Field f : fields) {
			table.append(",");
			table.append(f.getName());
			table.append(" ");
			table.append(Java2Sql.toSql(f.getType()));
		}
		// For example, Person with key `name` ends in `,name VARCHAR,age INT,PRIMARY KEY (name))`.
		if (primaryKey != null && primaryKey.length > 0) {
			table.append(",PRIMARY KEY (");
			table.append(primaryKey[0]);
			for (int i = 1; i < primaryKey.length; ++i) {
				table.append(",");
				table.append(primaryKey[i]);
			}
			table.append(")");
		}
		table.append(")");
		return table.toString();
	}

}
