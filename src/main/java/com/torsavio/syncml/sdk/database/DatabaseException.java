package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Exception thrown by {@link Database} and {@link DatabaseItem} operations. The subclasses tell
 * the failures that the sync core handles apart.
 */
public class DatabaseException extends F1Exception {

	public DatabaseException() {
		super();
	}

	/**
	 * @param message the exception message
	 */
	public DatabaseException(String message) {
		super(message);
	}

	/**
	 * @param message the exception message
	 * @param cause   nested exception
	 */
	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns the name of the exception; subclasses that do not override it report this one.
	 */
	protected String getName() {
		return "DatabaseException";
	}
}
