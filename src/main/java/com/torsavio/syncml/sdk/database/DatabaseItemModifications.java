/*
 * Modification codes 1, 2 and 4, each a separate bit, so they combine without overlap.
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseItemModifications {

public final static int ITEM_ADDED = 1;
	
	public final static int ITEM_CHANGED = 2;
	
	public final static int ITEM_DELETED = 4;
}
