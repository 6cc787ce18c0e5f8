/*
 * Keeps one 64-bit value per item id in the settings storage, with the item version in the high 32
 * bits and its field-based checksum in the low 32 bits, and answers sync questions from it. update
 * writes the pair from an AndroidDatabaseItem, updateVersion rewrites only the high half, getCrc
 * returns the raw pair, and changed compares the low half with a freshly calculated checksum.
 * missing and getSnapshotSize walk every stored id, and each storage failure is rethrown as
 * DataSnapshotException.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshot;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.lss.HashcodeCalc;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.util.Enumeration;
import java.util.Vector;

public class AndroidDataSnapshot implements DataSnapshot {
	/**
	 * Only changed uses this calculator, and setCalculation can replace it; update stores the
	 * checksum already held in the item instead.
	 */
	private ChecksumCalculation fCrcCalc = new HashcodeCalc();
	protected SettingsStorage fSettingsStorage;

	public AndroidDataSnapshot(SettingsStorage settingsStorage) {
		fSettingsStorage = settingsStorage;
	}

	public void update(DatabaseItem item) throws DataSnapshotException {
		try {
			// The cast means only AndroidDatabaseItem instances may be passed; any other
			// DatabaseItem raises a ClassCastException, which is not wrapped.
			AndroidDatabaseItem androidDatabaseItem = (AndroidDatabaseItem) item;
			long fullCrc = combineIntegersToLong(
					androidDatabaseItem.getVersion(), androidDatabaseItem.getCrc());
			fSettingsStorage.set(item.getId(), new StorableLong(fullCrc));
		} catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
	}
	
	public void updateVersion(String itemId, int version) throws DataSnapshotException {
		try {
			// intValue keeps the low 32 bits, the checksum, and the shift by 32 recovers the
			// version; the value is written back only when the version moved, so an unchanged
			// version costs no storage write.
			StorableLong fullCrc = (StorableLong)fSettingsStorage.get(itemId, new StorableLong());
			int fieldBasedCrc = fullCrc.getValue().intValue();
			int oldVersion = (int)(fullCrc.getValue() >> 32);
			if (oldVersion != version){
				fullCrc.setValue(combineIntegersToLong(version, fieldBasedCrc));
				fSettingsStorage.set(itemId, fullCrc);
			}
		} catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
	}
	
	// version goes into the high 32 bits, the field based crc into the low 32 bits
	private long combineIntegersToLong(int highBytes, int lowBytes){
		 // The 0xFFFFFFFFL masks stop sign extension: for version 3 and checksum -1 the result is
		 // 0x00000003FFFFFFFF, whereas without the mask the low -1 would widen to all ones and
		 // wipe out the version bits.
		 return  (highBytes & 0xFFFFFFFFL) << 32 | (lowBytes   & 0xFFFFFFFFL);
	}

	public void delete(String id) throws DataSnapshotException {
		try {
			fSettingsStorage.delete(id);
		} catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
	}

	public Long getCrc(DatabaseItem item) throws DataSnapshotException {
		try {
			Long result = ((StorableLong)fSettingsStorage.get(item.getId(),
					new StorableLong())).getValue();
			return result;
		} catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
	}
	
	public boolean changed(DatabaseItem item) throws DataSnapshotException {
		Long value = null;
		try {
			value = ((StorableLong)fSettingsStorage.get(item.getId(),
					new StorableLong())).getValue();
		} catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
		// Returns false only when an entry exists and its low 32 bits equal the current checksum;
		// a missing entry counts as changed, and the stored version half is ignored here.
		return ((value != null) && (fCrcCalc.calculate(item)) == value
				.intValue()) ? false : true;
	}

	public boolean exists(String id) throws DataSnapshotException {
		
		try {
			Long value = ((StorableLong)fSettingsStorage.get(id, new StorableLong())).getValue();
			return value != null;
		} catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
	}

	public void close() throws DataSnapshotException {
		try{
			fSettingsStorage.close();
		}catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
	}

	public Enumeration missing(Enumeration records)
			throws DataSnapshotException {

		// Starts from every stored id, including those with the "g" prefix, and removes the ids of
		// the given records; what is left are ids the snapshot knows but records lack.
		// Vector.remove drops one occurrence and ignores ids that are not present.
		Vector<String> ids = new Vector<String>(); 
		try{
			Enumeration<String> names =fSettingsStorage.names(); 
			while (names.hasMoreElements()) {
				String id = names.nextElement();
				ids.add(id);
			}
			// remove existing items
			while (records.hasMoreElements()) {
				ids.remove(((DatabaseItem) records.nextElement()).getId());
			}
		}catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
		return ids.elements();
	}

	public void reset() throws DataSnapshotException {
		try{
			// Clears the whole storage, dropping the version and checksum of every item at once.
			fSettingsStorage.clear();
		}catch (SettingsStorageException ex) {
			ex.printStackTrace();
			throw new DataSnapshotException("settings store failure", ex);
		}
	}
	
	public int getSnapshotSize() throws DataSnapshotException {
		try{
			int backedupCount = 0;
			Enumeration<String> names =fSettingsStorage.names(); 
			while (names.hasMoreElements()) {
				String id = names.nextElement();
				// group items are stored with a "g" prefix and are not counted
				if(!id.startsWith("g"))
					backedupCount++;
			}
			return backedupCount;
		}catch (SettingsStorageException ex) {
			throw new DataSnapshotException("settings store failure", ex);
		}
	}

	public ChecksumCalculation getCalculation() {
		return fCrcCalc;
	}

	public void setCalculation(ChecksumCalculation calculation) {
		fCrcCalc = calculation;
	}

}
