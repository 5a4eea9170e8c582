/*
 * Hands out wrapped JDBC connections and takes them back for reuse. `get` pops an idle connection
 * or opens a new one through `DriverManager` when none is idle, and the wrapper's `close` pushes
 * itself back. The idle list is the only shared state and is locked on itself by both paths. The
 * wrapper also turns each `SQLException` into an unchecked `RuntimeException`.
 */
package com.github.zalmefen.store;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ConnectionPool {
	/**
	 * An inner, non-static class, so `close` can reach the enclosing pool's idle list.
	 */
	class Connection implements AutoCloseable {
		private final java.sql.Connection con;

		public Connection(java.sql.Connection con) {
			this.con = con;
		}

		// Returns the connection to the pool instead of closing it
		@Override
		public void close() {
			// `close` and `get` may run on different threads, so both lock the same list.
			synchronized (cons) {
				cons.add(this);
			}
		}

		public Statement createStatement() {
			try {
				return con.createStatement();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		public PreparedStatement prepareStatement(String sql) {
			try {
				return con.prepareStatement(sql);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private final String url;
	/**
	 * Idle connections; a connection enters only through `close`, and there is no cap on the size.
	 */
	private final List<Connection> cons = new ArrayList<>();

	public ConnectionPool(String url) {
		this.url = url;
	}

	public Connection get() {
		try {
			synchronized (cons) {
				// The new connection is opened while the lock is held, so other callers wait
				// meanwhile.
				if (cons.isEmpty())
					return new Connection(DriverManager.getConnection(url));

				// Takes the longest-idle connection first.
				return cons.remove(0);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
