package com.github.zalmefen.store;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Utils {
	// Binds the value to the 1-based parameter index of the statement
	public static void set(PreparedStatement ps, int index, Object value) {
		try {
			ps.setObject(index, value);
		} catch (SQLException e) {
			// Wraps the checked exception so callers need not declare SQLException.
			throw new RuntimeException(e);
		}
	}

}
