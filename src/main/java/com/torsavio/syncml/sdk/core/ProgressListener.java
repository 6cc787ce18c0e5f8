package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;

/**
 * Receives the progress of a synchronization session. Every callback may throw
 * {@link OperationCancelledException} to cancel the session.
 */
public interface ProgressListener {
	/**
	 * The session entered a new state.
	 */
	public void stateChanged(int state) throws OperationCancelledException;

	/**
	 * A message is being exchanged with the server; called repeatedly while it lasts.
	 */
	public void communicating() throws OperationCancelledException;

	/**
	 * An item is being sent to the server.
	 *
	 * @param source       the local source (datastore) name
	 * @param id           the item's id
	 * @param modification the kind of change
	 */
	public void sendingItem(String source, String id, int modification)
			throws OperationCancelledException;

	/**
	 * An item has been received from the server.
	 *
	 * @param source       the local source (datastore) name
	 * @param id           the item's id
	 * @param modification the kind of change
	 */
	public void receivingItem(String source, String id, int modification)
			throws OperationCancelledException;

	/**
	 * The server announced how many changes it is going to send.
	 */
	public void receivedChangesEstimation(String source, int numberOfChanges, int numberOfAdds,
			int numberOfDeletes, int numberOfMoves, int numberOfReplaces)
			throws OperationCancelledException;
}
