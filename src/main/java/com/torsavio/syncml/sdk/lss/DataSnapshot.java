package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Enumeration;

/**
 * The DataSnapshot keeps a checksum for the database items of a datastore, so
 * that changed, new and deleted items can be detected.
 * 
 */
public interface DataSnapshot {

    /**
     * Updates the DataSnapshot to include the current state of the item.
     * 
     * @param item
     *            The item for which to update the stored information.
     * @throws DataSnapshotException
     */
	public abstract void update(DatabaseItem item) throws DataSnapshotException;

    /**
     * Deletes the specified locuid from the data snapshot
     * 
     * @param locuid
     *            The locuid to delete.
     * @throws DataSnapshotException
     */
	public abstract void delete(String locuid) throws DataSnapshotException;
	
    /**
     * Determines whether the specified item has changed since it was last "seen"
     * by the datasnapshot.
     * 
     * @param item
     *            The item to test for changes.
     * @return <code>true</code> if the item has changed (or the snapshot
     *         hasn't seen the item), or <code>false</code> if no change since
     *         the last time it was seen or updated.
     * @throws DataSnapshotException
     */
	public abstract boolean changed(DatabaseItem item) throws DataSnapshotException;


    /**
     * Indicates whether the DataSnapshot has the locuid of the specified item
     * in its store. It does NOT check whether the item with the locuid is the
     * same or not.
     * 
     * @param locuid
     *            The locuid of the item to check for.
     * @return <code>true</code> if the item is known, <code>false</code> if
     *         not.
     * @throws DataSnapshotException
     */
	public abstract boolean exists(String locuid) throws DataSnapshotException;

    /**
     * Closes the DataSnapshot.
     * 
     * @throws DataSnapshotException
     */
	public abstract void close() throws DataSnapshotException;

    /**
     * Returns the locuids known to the snapshot that are not among the given
     * items.
     * 
     * @param known
     *            The items currently present
     * @return <code>Enumeration</code> containing the locuids that have been
     *         deleted locally.
     * @throws DataSnapshotException
     */
	public abstract Enumeration missing(Enumeration known) throws DataSnapshotException;

    /**
     * Resets the DataSnapshot. The DatabaseSnapshot will be empty, and changed must
     * return <code>true</code> for all items after a reset.
     * 
     * @throws DataSnapshotException
     */
    public abstract void reset() throws DataSnapshotException;
	
	/**
	 * Retrieves the <code>ChecksumCalculation</code> used to produce
	 * checksums for <code>DatabaseItem</code>s.
	 * 
	 * @return The calculation object
	 */
	public abstract ChecksumCalculation getCalculation();

	/**
	 * Sets the <code>ChecksumCalculation</code> used to produce checksums
	 * for <code>DatabaseItem</code>s.
	 * 
	 * @param calc The calculation object
	 */
	public abstract void setCalculation(ChecksumCalculation calc);
}
