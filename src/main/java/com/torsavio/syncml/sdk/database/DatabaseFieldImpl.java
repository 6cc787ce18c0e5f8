package com.torsavio.syncml.sdk.database;

/**
 * Plain {@link DatabaseField} holding the id and value it was built with.
 */
public class DatabaseFieldImpl implements DatabaseField {

	private final int id;

	private final Object value;

	/**
	 * The value is kept as passed, not copied; it may be null.
	 */
	public DatabaseFieldImpl(int id, Object value) {
		this.id = id;
		this.value = value;
	}

	public int getId() {
		return this.id;
	}

	public Object getValue() {
		return this.value;
	}
}
