/*
 * Wraps a nullable Long as a settings record and stores it as decimal text through writeUTF rather
 * than as eight raw bytes. For example, 1234 is written as a 2-byte length of 4 followed by
 * "1234", six bytes in all.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraper for java Long class accommodates up to 64 bit
 */

public class StorableLong implements Storable
{
	/**
	 * Must be non-null before writeExternal, which calls toString on it.
	 */
	private Long value;

	public StorableLong(Long value)
	{
		this.value = value;
	}

	public StorableLong(long value)
	{
		this(new Long(value));
	}

	public StorableLong()
	{
		this((Long) null);
	}

	public Long getValue()
	{
		return value;
	}

	public void setValue(Long pValue)
	{
		value = pValue;
	}

	public void writeExternal(DataOutput pOut) throws SettingsStorageException
	{
		try
		{
			pOut.writeUTF(value.toString());
		}
		catch (IOException e)
		{
			throw new SettingsStorageException("stream IO exception", e);
		}
	}

	public void readExternal(DataInput pIn) throws SettingsStorageException
	{
		try
		{
			// Text that is not a valid long makes parseLong throw NumberFormatException. That
			// exception is unchecked and is not wrapped in SettingsStorageException.
			value = new Long(Long.parseLong(pIn.readUTF()));
		}
		catch (IOException e)
		{
			throw new SettingsStorageException("stream IO exception", e);
		}
	}

	public Storable getCopy()
	{
		return new StorableLong(value);
	}
}
