/*
 * Iterates database items one at a time; both checking for more and fetching can fail or be
 * cancelled.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.OperationCancelledException;

public interface DatabaseEnumeration {
	boolean hasMoreElements() throws DatabaseException, OperationCancelledException;

	DatabaseItem nextElement() throws DatabaseException, OperationCancelledException;
}
