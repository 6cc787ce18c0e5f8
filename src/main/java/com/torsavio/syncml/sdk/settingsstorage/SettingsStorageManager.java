/*
 * Keeps settings in memory as a Hashtable from names to byte arrays and leaves reading and writing
 * that table to subclasses through loadHashtable and saveHashtable. Calls must follow the order
 * open, then reads and writes, then close. Apart from contains and size, every operation throws
 * SettingsStorageException while the store is closed, and open throws if the store is already
 * open. Storable records become bytes through their writeExternal on set and are rebuilt through
 * readExternal on get. A dirty flag lets save and close skip writing when nothing has changed.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class SettingsStorageManager implements SettingsStorage
{
	/**
	 * Holds private copies of the callers' arrays, so changes a caller makes to its own array
	 * later never reach the stored bytes.
	 */
	private Hashtable fStorage = new Hashtable();
	/**
	 * Set by every clear and put and by each remove that finds its key; reset after a load or a
	 * save. saveData writes only while this flag is true.
	 */
	private boolean isDataModifyed;
	/**
	 * Guards the open, use, close order that the check methods enforce.
	 */
	private boolean isStorageOpened;
	private String fStorageName;

	public SettingsStorageManager()
	{
		super();
	}

	public void clear() throws SettingsStorageException
	{
		checkIfStorageOpen();
		clearHashtable();
	}

	public void open(String pStorageName) throws SettingsStorageException
	{
		checkIfStorageClosed();
		
		fStorageName = pStorageName;
		// loadData clears the table again and resets the dirty flag, so a store that has just
		// opened counts as unchanged and a close with no edits writes nothing.
		clearHashtable();
		loadData();
		
		// This is set only after the load succeeds, so a failed load leaves the store closed and
		// open can be called again.
		isStorageOpened = true;
	}

	public void close() throws SettingsStorageException
	{
		checkIfStorageOpen();
		
		// The store is saved before it is marked closed, so if saving throws, the store stays open
		// with its edits kept in memory.
		saveData();
		isStorageOpened = false;
	}

	public void delete(String pName) throws SettingsStorageException
	{
		checkIfStorageOpen();
		
		// Removing a name that is not present does nothing and does not mark the store as changed.
		removeFromHashtable(pName);
	}

	public Storable get(String pName, Storable pRecord) throws SettingsStorageException
	{
		checkIfStorageOpen();
		
		return getStorableFromHashtable(pName, pRecord);
	}

	public byte[] get(String pName) throws SettingsStorageException
	{
		checkIfStorageOpen();
		
		return getByteArrayFromHashtable(pName);
	}

	public void save() throws SettingsStorageException
	{
		checkIfStorageOpen();
		
		saveData();
	}

	public void set(String pName, Storable pObject) throws SettingsStorageException
	{
		checkIfStorageOpen();
		
		// If writeExternal throws, the exception propagates before the put, so the entry is left
		// as it was.
		putByteArrayToHashtable(pName, getByteArrayFromStorable(pObject));
	}

	public void set(String pName, byte[] pObject) throws SettingsStorageException
	{
		checkIfStorageOpen();
		
		putByteArrayToHashtable(pName, pObject);
	}
        
        public Enumeration names() throws SettingsStorageException
        {
		checkIfStorageOpen();
        		// These are the names currently in memory, including changes that have not been
        		// saved yet.
        		return fStorage.keys();
        }
	
	private void checkIfStorageClosed() throws SettingsStorageException
	{
		if (isStorageOpened)
		{
			throw new SettingsStorageException("Storage is already open");
		}
	}

	private void checkIfStorageOpen() throws SettingsStorageException
	{
		if (!isStorageOpened)
		{
			throw new SettingsStorageException("Storage is not open");
		}
	}

	private void saveData() throws SettingsStorageException
	{
		// Clearing an opened store marks it as changed, so the next save writes an empty table.
		if (isDataModifyed)
		{
			saveHashtable(fStorageName, fStorage);
			isDataModifyed = false;
		}
	}

	private void loadData() throws SettingsStorageException
	{
		clearHashtable();
		loadHashtable(fStorageName, fStorage);
		isDataModifyed = false;
	}
	
	private void removeFromHashtable(String pKey)
	{
		if (fStorage.containsKey(pKey))
		{
			fStorage.remove(pKey);
			isDataModifyed = true;
		}
	}

	public abstract void loadHashtable(String pStorageName, Hashtable pHashtable) throws SettingsStorageException;
	public abstract void saveHashtable(String pStorageName, Hashtable pHashtable) throws SettingsStorageException;

	private void clearHashtable()
	{
		fStorage.clear();
		isDataModifyed = true;
	}

	private void putByteArrayToHashtable(String pName, byte[] pData)
	{
		if (fStorage.containsKey(pName))
		{
			fStorage.remove(pName);
		}

		// pData must not be null, because its length is read before copying.
		byte[] data = new byte[pData.length];
		System.arraycopy(pData, 0, data, 0, pData.length);
		
		this.fStorage.put(pName, data);
		
		isDataModifyed = true;
	}

	private byte[] getByteArrayFromHashtable(String pName)
	{
		byte[] ret;
		byte[] data;
		data = (byte[])this.fStorage.get(pName);

		// A missing name gives a new zero-length array, so a missing entry and a stored empty
		// array look the same to the caller.
		if (data == null)
		{
			ret = new byte[0];
		}
		else
		{
			// Returns a copy, so a caller that edits the result does not change the stored bytes.
			ret = new byte[data.length];
			System.arraycopy(data, 0, ret, 0, data.length);
		}
		return ret;
	}

	private Storable getStorableFromHashtable(String pName, Storable pRecord) throws SettingsStorageException
	{
		// The result starts as a copy of the template, so the template itself is left unchanged.
		// When the name is missing, the copy keeps the template's value: get("n", new
		// StorableInt(5)) on an empty store returns a StorableInt holding 5.
		Storable result = pRecord.getCopy();
		byte[] data;
		data = (byte[])this.fStorage.get(pName);
		if (data != null)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInput din = new DataInputStream(bais);
			result.readExternal(din);
		}
		return result;
	}

	private byte[] getByteArrayFromStorable(Storable pObject) throws SettingsStorageException
	{
		
		// The record is serialised into a memory buffer, and those bytes become the stored value.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutput dout = new DataOutputStream(baos);
		pObject.writeExternal(dout);
		return baos.toByteArray();
	}

	public boolean contains(String pKey)
	{
		return fStorage.containsKey(pKey);
	}
	
	public int size() throws SettingsStorageException
	{
		return fStorage.size();
	}
}
