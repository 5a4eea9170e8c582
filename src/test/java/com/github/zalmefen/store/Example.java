/*
 * Demonstrates a Store of Book objects keyed by the id field: it clears the store, puts three
 * books (two of which share id 1), then prints the size, a query on the author field, and the
 * contents after deleting the book with id 2.
 */
package com.github.zalmefen.store;

public class Example {
	@Store.Key("id")
	static class Book {
		@Store.Index
		final int id;
		@Store.Index
		final String author;
		final String title;

		public Book(int id, String author, String title) {
			this.id = id;
			this.author = author;
			this.title = title;
		}

		@Override
		public String toString() {
			return "Book(" + id + ", " + author + ", " + title + ")";
		}
	}

	public static void main(String[] args) {
		Store<Book> store = Store.create(Book.class);
		store.del("true");
		store.put(new Book(1, "Tolstoy", "War and Peace"));
		store.put(new Book(2, "Tolstoy", "Anna Karenina"));
		// Same key as the first: replaces it
		store.put(new Book(1, "Chekhov", "The Seagull"));

		System.out.println("size: " + store.size());
		System.out.println("by Tolstoy: " + store.get("author = ?", "Tolstoy"));
		store.del("id = ?", 2);
		System.out.println("after del: " + store.get());
	}

}
