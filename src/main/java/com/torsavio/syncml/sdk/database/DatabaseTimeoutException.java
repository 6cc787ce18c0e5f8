package com.torsavio.syncml.sdk.database;

/**
 * Thrown when a database operation does not complete in time.
 */
public class DatabaseTimeoutException extends DatabaseException {

	public DatabaseTimeoutException() {
		super();
	}

	protected String getName() {
		return "DatabaseTimeoutException";
	}
}
