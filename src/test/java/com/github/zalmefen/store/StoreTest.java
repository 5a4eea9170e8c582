package com.github.zalmefen.store;

import java.util.List;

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
		Store<Person> store = Store.create(Person.class);
		store.put(new Person("Alice", 32));
		store.put(new Person("Bob", 32));

		List<Person> matches = store.get("name = ?", "Alice");
		Assert.assertEquals(1, matches.size());
	}

}
