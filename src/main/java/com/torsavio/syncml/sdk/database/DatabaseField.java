package com.torsavio.syncml.sdk.database;

/**
 * One field of a database item: an id from {@link DatabaseFields} and its value. A complex field
 * holds a Vector of sub-fields as its value.
 */
public interface DatabaseField {

	public int getId();

	public Object getValue();
}
