/*
 * Exercises `Store` against the file database `./db/store` and tests `ConnectionPool` reuse and
 * locking. Tables persist between runs, so most tests first clear theirs with `del("true")`.
 */
package com.github.zalmefen.store;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Assert;
import org.junit.Test;

public class StoreTest {
	@Store.Key("name")
	static class Person {
		@Store.Index
		final String name;
		@Store.Index
		final int age;

		public Person(String name, int age) {
			this.name = name;
			this.age = age;
		}
	}

	@Test
	public void test() {
		// This table is not cleared, but Person is keyed on `name`, so repeat runs merge and leave
		// exactly one Alice.
		Store<Person> store = Store.create(Person.class);
		store.put(new Person("Alice", 32));
		store.put(new Person("Bob", 32));

		List<Person> matches = store.get("name = ?", "Alice");
		Assert.assertEquals(1, matches.size());
	}

	static class Dated {
		@Store.Index
		Date when;
	}

	@Test(expected = IllegalArgumentException.class)
	public void createRefusesUnmappedType() {
		// `Date` has no mapping in `Java2Sql`, so table creation throws.
		Store.create(Dated.class);
	}

	@Store.Key("id")
	static class Keyed {
		@Store.Index
		final int id;
		final String note;

		public Keyed(int id, String note) {
			this.id = id;
			this.note = note;
		}
	}

	static class Unkeyed {
		@Store.Index
		final int id;

		public Unkeyed(int id) {
			this.id = id;
		}
	}

	@Test
	public void putMergesOnKeyAndInsertsWithout() {
		Store<Keyed> keyed = Store.create(Keyed.class);
		keyed.del("true");
		keyed.put(new Keyed(1, "old"));
		// The same key 1 makes the second `put` replace the first, leaving `note` "new".
		keyed.put(new Keyed(1, "new"));
		List<Keyed> all = keyed.get();
		Assert.assertEquals(1, all.size());
		Assert.assertEquals("new", all.get(0).note);

		Store<Unkeyed> unkeyed = Store.create(Unkeyed.class);
		unkeyed.del("true");
		unkeyed.put(new Unkeyed(1));
		// Without a key both rows are inserted, giving 2.
		unkeyed.put(new Unkeyed(1));
		Assert.assertEquals(2, unkeyed.get().size());
	}

	static class Pet {
		@Store.Index
		final String kind;
		@Store.Index
		final long age;
		final String note;

		public Pet(String kind, long age, String note) {
			this.kind = kind;
			this.age = age;
			this.note = note;
		}
	}

	@Test
	public void getReturnsAllOrMatches() {
		Store<Pet> store = Store.create(Pet.class);
		store.del("true");
		store.put(new Pet("cat", 3, "a"));
		store.put(new Pet("cat", 4, "b"));
		store.put(new Pet("dog", 3, "c"));

		Assert.assertEquals(3, store.get().size());
		// `3L` binds to the BIGINT column; the arguments fill the `?` marks in order, so only the
		// cat aged 3 matches.
		List<Pet> matches = store.get("kind = ? AND age = ?", "cat", 3L);
		Assert.assertEquals(1, matches.size());
		Assert.assertEquals("a", matches.get(0).note);
	}

	static class Task {
		@Store.Index
		final boolean done;

		public Task(boolean done) {
			this.done = done;
		}
	}

	@Test
	public void delRemovesOnlyMatches() {
		Store<Task> store = Store.create(Task.class);
		store.del("true");
		store.put(new Task(true));
		store.put(new Task(false));
		// Binds `true` against the BOOLEAN column, leaving only the false task.
		store.del("done = ?", true);
		List<Task> left = store.get();
		Assert.assertEquals(1, left.size());
		Assert.assertFalse(left.get(0).done);
	}

	static class Score {
		@Store.Index
		final double points;

		public Score(double points) {
			this.points = points;
		}
	}

	@Test
	public void sizeCountsObjects() {
		Store<Score> store = Store.create(Score.class);
		store.del("true");
		Assert.assertEquals(0, store.size());
		store.put(new Score(1.5));
		store.put(new Score(2.5));
		Assert.assertEquals(2, store.size());
	}

	@Test
	public void poolHandsClosedConnectionOutAgain() {
		ConnectionPool pool = new ConnectionPool("jdbc:h2:./db/store");
		ConnectionPool.Connection con = pool.get();
		con.close();
		// A closed connection is the next one handed out, as the very same object.
		Assert.assertSame(con, pool.get());
	}

	@Test(timeout = 10000)
	public void poolGivesLastConnectionToOneOfTwoThreads() throws Exception {
		// An in-memory database, so this test leaves nothing on disk.
		ConnectionPool pool = new ConnectionPool("jdbc:h2:mem:");
		// Leaves exactly one idle connection in the pool.
		pool.get().close();
		// Reads the private list through reflection, to hold the lock the pool itself uses.
		Field cons = ConnectionPool.class.getDeclaredField("cons");
		cons.setAccessible(true);
		List<FutureTask<ConnectionPool.Connection>> gets = new ArrayList<>();
		// Both threads wait on the pool's lock while it holds one connection
		synchronized (cons.get(pool)) {
			for (int i = 0; i < 2; ++i) {
				FutureTask<ConnectionPool.Connection> get = new FutureTask<>(pool::get);
				Thread thread = new Thread(get);
				thread.start();
				// Waits until the thread is stuck on the lock, so both threads contend for the one
				// idle connection.
				while (thread.getState() != Thread.State.BLOCKED)
					Thread.sleep(1);
				gets.add(get);
			}
		}
		// One thread takes the idle connection and the other finds the list empty and opens a new
		// one, so they must differ.
		Assert.assertNotSame(gets.get(0).get(), gets.get(1).get());
	}

}
