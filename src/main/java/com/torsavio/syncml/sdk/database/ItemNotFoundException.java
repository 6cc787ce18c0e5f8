package com.torsavio.syncml.sdk.database;

/**
 * Thrown when the item an operation names does not exist in the database.
 */
public class ItemNotFoundException extends DatabaseException {

	public ItemNotFoundException() {
		super();
	}

	protected String getName() {
		return "ItemNotFoundException";
	}
}
