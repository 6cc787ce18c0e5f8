package com.torsavio.syncml.sdk.database;

/**
 * Thrown when the database has no room left for another item.
 */
public class DatabaseFullException extends DatabaseException {

	public DatabaseFullException() {
		super();
	}

	protected String getName() {
		return "DatabaseFullException";
	}
}
