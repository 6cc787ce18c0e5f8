package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * A value that a {@link SettingsStorage} can write and read back. readExternal must read exactly
 * what writeExternal wrote, in the same order.
 */
public interface Storable
{
	public void writeExternal(DataOutput pOut) throws SettingsStorageException;

	public void readExternal(DataInput pIn) throws SettingsStorageException;

	/**
	 * Returns a new Storable of the same kind holding the same value.
	 */
	public Storable getCopy();
}
