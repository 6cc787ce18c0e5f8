/*
 * Wraps a nullable Integer so it can be kept as a settings record. writeExternal stores the value
 * as a 4-byte big-endian int, and readExternal replaces the value with the int it reads back.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StorableInt implements Storable
{
	/**
	 * This is null after the no-argument constructor. It must be non-null before writeExternal,
	 * which calls intValue on it.
	 */
	private Integer value;

	public StorableInt(Integer value)
	{
		this.value = value;
	}

	public StorableInt(int value)
	{
		this(new Integer(value));
	}

	public StorableInt()
	{
		this((Integer) null);
	}

	public Integer getValue()
	{
		return value;
	}

	public void setValue(Integer pValue)
	{
		value = pValue;
	}

	public void writeExternal(DataOutput pOut) throws SettingsStorageException
	{
		try
		{
			pOut.writeInt(value.intValue());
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
			value = new Integer(pIn.readInt());
		}
		catch (IOException e)
		{
			throw new SettingsStorageException("stream IO exception", e);
		}
	}

	public Storable getCopy()
	{
		// The copy shares the same Integer, which is immutable, so the two records cannot affect
		// each other through it.
		return new StorableInt(value);
	}
}
