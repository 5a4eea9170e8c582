/*
 * Maps a Java field type to the SQL column type used in `CREATE TABLE`.
 */
package com.github.zalmefen.store;

import java.util.HashMap;
import java.util.Map;

public class Java2Sql {
	private static final Map<Class<?>, String> JAVA_2_SQL;

	static {
		// Primitive and boxed forms map to the same SQL type.
		JAVA_2_SQL = new HashMap<>();

		JAVA_2_SQL.put(boolean.class, "BOOLEAN");
		JAVA_2_SQL.put(Boolean.class, "BOOLEAN");

		JAVA_2_SQL.put(int.class, "INT");
		JAVA_2_SQL.put(Integer.class, "INT");

		JAVA_2_SQL.put(long.class, "BIGINT");
		JAVA_2_SQL.put(Long.class, "BIGINT");

		JAVA_2_SQL.put(double.class, "DOUBLE");
		JAVA_2_SQL.put(Double.class, "DOUBLE");

		JAVA_2_SQL.put(String.class, "VARCHAR");
	}

	public static String toSql(Class<?> c) {
		// Any other class is refused, for example `java.util.Date`, which stops the store from
		// being built.
		if (!JAVA_2_SQL.containsKey(c))
			throw new IllegalArgumentException(c + " is not supported");

		return JAVA_2_SQL.get(c);
	}

}
