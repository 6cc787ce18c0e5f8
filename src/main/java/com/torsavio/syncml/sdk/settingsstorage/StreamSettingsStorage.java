/*
 * Stores the settings table as one binary stream. Subclasses supply an InputStream or OutputStream
 * for a storage name, and each load or save reads or writes the whole table through it. The layout
 * is a 4-byte record count, then for each entry its key written by writeUTF, a 4-byte length and
 * that many bytes. Each stream is kept in a field that the helper methods share, and it is closed
 * when the load or save ends.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class StreamSettingsStorage extends SettingsStorageManager
{
	/**
	 * Replaced at the start of each load or save. Only the helper methods called during that
	 * operation use these fields.
	 */
	private InputStream fInputStream;
	private OutputStream fOutputStream;

	public void loadHashtable(String pStorageName, Hashtable pHashtable) throws SettingsStorageException
	{
		
		fInputStream = getInputStream(pStorageName);
		try
		{
			loadHashtableItems(pHashtable);
		}
		finally
		{
			try
			{
				// The stream is closed even when reading fails, and any exception thrown while
				// closing it is ignored.
				fInputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public void saveHashtable(String pStorageName, Hashtable pHashtable) throws SettingsStorageException
	{ 
        fOutputStream = getOutputStream(pStorageName);
		try
		{
			saveHashtableItems(pHashtable);
		}
		finally
		{
			try
			{
				fOutputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void saveHashtableItem(String pKey, byte[] pData) throws SettingsStorageException
	{
		// DataOutputStream adds no buffer, so making a new wrapper for each call writes straight
		// through to the shared stream. For example, key "a" with 3 bytes takes 2+1+4+3 = 10
		// bytes.
		DataOutput dout = new DataOutputStream(fOutputStream);
		try
		{
			dout.writeUTF(pKey);
			dout.writeInt(pData.length);
			dout.write(pData, 0, pData.length);
		}
		catch (IOException e)
		{
			throw new SettingsStorageException("failed to save " + pKey, e);
		}
	}

	private void loadHashtableItem(Hashtable pDestinationHashtable)
	{
		// DataInputStream does not read ahead, so wrapping the shared stream again for each record
		// loses no bytes belonging to the next record.
		DataInput din = new DataInputStream(fInputStream);
		try
		{
			String key = din.readUTF();
			int dataSize;
			dataSize = din.readInt();
			byte[] data = new byte[dataSize];
			din.readFully(data, 0, dataSize);

			// A later record with the same key replaces an earlier one.
			if(pDestinationHashtable.containsKey(key)){
				pDestinationHashtable.remove(key);
				}
			pDestinationHashtable.put(key, data);
		}
		catch (IOException e)
		{
		}
	}

	private void saveHashtableItems(Hashtable pHashtable) throws SettingsStorageException
	{
		// The count goes first so that loading knows how many records follow.
		writeHashtableRecordsCount(pHashtable);

		Enumeration keys = pHashtable.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			byte[] data = (byte[]) pHashtable.get(key);
			saveHashtableItem(key, data);
		}
	}

	private void loadHashtableItems(Hashtable pHashtable)
	{
		int storeItemCount;
		storeItemCount = readHashtableRecordsCount();
		for (int i = 0; i < storeItemCount; i++)
		{
			loadHashtableItem(pHashtable);
		}
	}

	private int readHashtableRecordsCount()
	{
		DataInput din = new DataInputStream(fInputStream);
		int storeItemCount = 0;
		try
		{
			// If the count cannot be read, for example from an empty stream, it stays 0 and the
			// table loads empty.
			storeItemCount = din.readInt();
		}
		catch (IOException e)
		{
		}
		return storeItemCount;
	}

	private void writeHashtableRecordsCount(Hashtable pHashtable) throws SettingsStorageException
	{
		int storeItemCount = pHashtable.size();
		DataOutput dout = new DataOutputStream(fOutputStream);
		try
		{
			dout.writeInt(storeItemCount);
		}
		catch (IOException e)
		{
			throw new SettingsStorageException("failed to save the item count", e);
		}
	}

	public abstract InputStream getInputStream(String pStorageName) throws SettingsStorageException;
	public abstract OutputStream getOutputStream(String pStorageName) throws SettingsStorageException;
}
