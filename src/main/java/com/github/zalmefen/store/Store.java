/*
 * Persists objects of one class in an H2 table named after the class's simple name. Each row holds
 * the object as Gson JSON in `_obj`, plus one column per `@Index` field. The constructor builds
 * the SQL text, then creates the table and its indexes. `put` binds the JSON and then the field
 * values. `get` and `del` append a caller's WHERE fragment and bind its `?` parameters in argument
 * order.
 */
package com.github.zalmefen.store;

import com.google.gson.Gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.h2.Driver;

public class Store<T> {
	@Target({ ElementType.TYPE })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Key {
		String[] value();
	}

	/**
	 * Marks a field that gets its own column and index; its type must be known to `Java2Sql`.
	 */
	@Target({ ElementType.FIELD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Index {
	}

	private static final Gson GSON = new Gson();
	private static final Logger LOGGER = Logger.getLogger(Store.class.getCanonicalName());

	private final ConnectionPool pool;
	private final Class<T> clazz;
	/**
	 * This one list fixes both the column order in the table and the bind order in the insert.
	 */
	private final List<Field> indexableFields;
	private final String tableName;
	private final String insert;
	private final String delete;

	public static <T> Store<T> create(Class<T> c) {
		return new Store<T>(c);
	}

	private static List<Field> getIndexableFields(Class<?> c) {
		List<Field> indexedFields = new ArrayList<>();
		Field[] declaredFields = c.getDeclaredFields();
		// Needed so that `field.get` in `getInsertStmt` can read private and final fields.
		AccessibleObject.setAccessible(declaredFields, true);
		for (Field field : declaredFields)
			if (field.isAnnotationPresent(Index.class))
				indexedFields.add(field);

		return indexedFields;
	}

	private Store(Class<T> c) {

		clazz = c;

		// Loads the H2 driver
		@SuppressWarnings("unused")
		Driver driver = new Driver();

		indexableFields = getIndexableFields(c);
		tableName = clazz.getSimpleName();

		// A `@Key` class gets `MERGE`, otherwise `INSERT`; for example, Person with two index
		// fields gives `MERGE INTO Person VALUES(?,?,?)`.
		insert = Temp.insert(clazz.isAnnotationPresent(Key.class), tableName, indexableFields.size());
		delete = "DELETE FROM " + tableName + " WHERE ";
		// Each store opens its own pool on the same file database.
		pool = new ConnectionPool("jdbc:h2:./db/store");

		// The table must exist before the indexes can be created on it.
		createTable();
		createIndexes();
	}

	/**
	 * `where` follows `WHERE ` verbatim; `"true"` deletes every row.
	 */
	public void del(String where, Object... args) {
		try (ConnectionPool.Connection con = pool.get()) {
			getDelete(con, where, args).executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public List<T> get() {
		return get("true");
	}

	public List<T> get(String where, Object... args) {
		try (ConnectionPool.Connection con = pool.get()) {
			List<T> ts = new ArrayList<>();
			// Column 1 is `_obj`, which Gson turns back into the object.
			ResultSet rs = getSelect(con, where, args).executeQuery();
			while (rs.next())
				ts.add(GSON.fromJson(rs.getString(1), clazz));

			return ts;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void put(T t) {
		try (ConnectionPool.Connection con = pool.get()) {
			getInsertStmt(con, t).executeUpdate();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int size() {
		try (ConnectionPool.Connection con = pool.get()) {
			String sql = "SELECT COUNT(_obj) FROM " + tableName;
			ResultSet rs = con.createStatement().executeQuery(sql);
			// `COUNT` always yields exactly one row, so the `next` call never comes up empty.
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void createIndex(ConnectionPool.Connection con, Field field) {
		try {
			con.prepareStatement(getCreateIndex(field)).execute();
		} catch (SQLException e) {
			throw new RuntimeException();
		}
	}

	private void createIndexes() {
		try (ConnectionPool.Connection con = pool.get()) {
			for (Field field : indexableFields)
				createIndex(con, field);
		}
	}

	private void createTable() {
		try (ConnectionPool.Connection con = pool.get()) {
			String table = Temp.table(tableName, indexableFields, getPrimaryKey(clazz));
			LOGGER.info(table);
			con.createStatement().execute(table);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private String getCreateIndex(Field field) {
		// The index is named after the field; `IF NOT EXISTS` skips creation when that name
		// already exists.
		String createIndex = "CREATE INDEX IF NOT EXISTS " + field.getName() + " ON " + tableName + "("
				+ field.getName() + ")";
		LOGGER.info(createIndex);
		return createIndex;
	}

	private PreparedStatement getDelete(ConnectionPool.Connection con, String cond, Object... args) {
		PreparedStatement ps = con.prepareStatement(delete + cond);
		// JDBC parameters are numbered from 1.
		int paramIndex = 1;
		for (Object v : args)
			Utils.set(ps, paramIndex++, v);

		LOGGER.info(ps.toString());
		return ps;
	}

	private PreparedStatement getInsertStmt(ConnectionPool.Connection con, T t)
			throws IllegalAccessException, SQLException {
		PreparedStatement ps = con.prepareStatement(insert);
		int i = 1;
		// Index 1 is the JSON, and the fields follow from 2, matching the leading placeholder that
		// `Temp.insert` writes.
		ps.setString(i, GSON.toJson(t));
		for (Field field : indexableFields) {
			++i;
			Utils.set(ps, i, field.get(t));
		}

		LOGGER.info(ps.toString());
		return ps;
	}

	private String[] getPrimaryKey(Class<T> c) {
		if (c.isAnnotationPresent(Key.class))
			return c.getAnnotation(Key.class).value();

		// Null makes `Temp.table` leave out the PRIMARY KEY clause.
		return null;
	}

	private PreparedStatement getSelect(ConnectionPool.Connection con, String cond, Object... args) {
		PreparedStatement ps = con
				.prepareStatement("SELECT _obj FROM " + tableName + " WHERE " + cond);
		int paramIndex = 1;
		for (Object v : args)
			Utils.set(ps, paramIndex++, v);

		return ps;
	}

}
