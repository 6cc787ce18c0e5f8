package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is an implementation of the <code>DataSnapshot</code>
 * interface. It uses a <code>SettingsStorage</code> object to store the
 * checksum of each <code>DatabaseItem</code> as a <code>StorableInt</code>
 * under the item's id.
 * 
 */
public class SimpleDataSnapshot implements DataSnapshot {

    /**
	 * the SettingsStorage holding the checksums
	 */
	protected SettingsStorage ss = null;

	/**
	 * the ChecksumCalculation
	 */
	private ChecksumCalculation calc = null;

	/**
	 * constructor that created the object and stores settingsStorage internally
	 * 
	 * @param ss
	 *            the settings storage to be used for hashcodes
	 */
	public SimpleDataSnapshot(SettingsStorage ss) {
		this.ss = ss;
		// Checksums default to HashcodeCalc until setCalculation replaces it.
		calc = new HashcodeCalc();
	}

	/**
	 * implementation that will update the snapshot info to represent the
	 * current item state. If there is an already existing entry for the given
	 * DatabaseItem in the storage it will get updated.
	 * 
	 * @param item
	 *            the DatabaseItem to be stored.
	 * @throws DataSnapshotException
	 */
    @Override
    public void update(DatabaseItem item) throws DataSnapshotException {
        try {
            // The checksum is stored under the item id, replacing any earlier value for that id.
            ss.set(item.getId(), new StorableInt(calc.calculate(item)));
        } catch (SettingsStorageException sse) {
            throw new DataSnapshotException("settings store failure", sse);
        }
	}

    /**
     * Deletes the specified id from the data snapshot
     * 
     * @param id
     *            The id to delete.
     * @throws DataSnapshotException
     */
    @Override
    public void delete(String id) throws DataSnapshotException {
        try {
            ss.delete(id);
        } catch (SettingsStorageException sse) {
            throw new DataSnapshotException("settings store failure", sse);
        }
    }

    /**
     * Determines whether the specified item has changed since it was last "seen"
     * by the DataSnapshot.
     * 
     * @param item
     *            The item to test for changes.
     * @return <code>true</code> if the item has changed (or the snapshot
     *         hasn't seen the item), or <code>false</code> if no change since
     *         the last time it was seen or updated.
     */
    @Override
    public boolean changed(DatabaseItem item) throws DataSnapshotException {
        Integer orig;
        try {
            // A null value is treated as "no entry" for this id.
            orig = ((StorableInt) ss.get(item.getId(), new StorableInt())).getValue();
        } catch (SettingsStorageException sse) {
            throw new DataSnapshotException("settings store failure", sse);
        }
        // An unknown id always counts as changed, and the checksum is computed only when a stored
        // value exists.
        return orig == null ? true : (calc.calculate(item) != orig.intValue());
    }

    /**
     * Indicates whether the DataSnapshot has the id of the specified item
     * in its store. It does NOT check whether the item with the id is the
     * same or not.
     * 
     * @param id
     *            The id of the item to check for.
     * @return <code>true</code> if the item is known, <code>false</code> if
     *         not.
     */
    @Override
    public boolean exists(String id) throws DataSnapshotException {
        try {
            Integer orig = ((StorableInt) ss.get(id, new StorableInt())).getValue();
            return orig != null;
        } catch (SettingsStorageException sse) {
            throw new DataSnapshotException("settings store failure", sse);
        }
    }

	/**
	 * implementation to close the datasnapshot
	 * 
	 * @throws DataSnapshotException
	 */
    @Override
    public void close() throws DataSnapshotException {
        try {
            ss.close();
        } catch (SettingsStorageException sse) {
            throw new DataSnapshotException("settings store failure", sse);
        }
	}

    /**
     * Returns the ids stored in the snapshot that are not among the given
     * items.
     * 
     * @param records
     *            The <code>DatabaseItem</code>s currently present
     * @return <code>Enumeration</code> containing the ids that have been
     *         deleted locally.
     * @throws DataSnapshotException
     */
    @Override
    public Enumeration missing(Enumeration records) throws DataSnapshotException {
        // The result is the stored ids minus the ids of the given records. It is built eagerly, so
        // later storage changes do not affect it.
        Hashtable ht = new Hashtable();
        try {
            Enumeration locuids = ss.names();
            while(locuids.hasMoreElements()) {
                String locuid = (String) locuids.nextElement();
                ht.put(locuid, locuid);
            }
            while(records.hasMoreElements()) {
                // Removing an id that is absent or repeated has no effect.
                ht.remove(((DatabaseItem) records.nextElement()).getId());
            }
        } catch (SettingsStorageException sse) {
            throw new DataSnapshotException("settings store failure", sse);
        }

        // Hashtable key order is unspecified.
        return ht.keys();
    }

    /**
     * Resets the DataSnapshot. The DatabaseSnapshot will be empty, and changed must
     * return <code>true</code> for all items after a reset.
     * 
     * @throws DataSnapshotException
     */
    @Override
    public void reset() throws DataSnapshotException {
        try {
            // After clearing, changed returns true for every item because no id has a stored
            // value.
            ss.clear();
        } catch (SettingsStorageException sse) {
            throw new DataSnapshotException("settings store failure", sse);
        }
    }

	/**
	 * sets the ChecksumCalculation
	 */
	@Override
	public void setCalculation(ChecksumCalculation calculation) {
		// Checksums already stored came from the previous calculation. Comparing against them in
		// changed is only meaningful if both calculations give the same result for the same item.
		this.calc = calculation;
	}

	/**
	 * returns the ChecksumCalculation
	 */
	@Override
	public ChecksumCalculation getCalculation() {
		return calc;
	}
}
