/*
 * Wraps a String as a settings record. It is written with writeUTF, as a 2-byte length followed by
 * modified UTF-8, and read back with readUTF.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraper for java String class
 */

public class StorableString implements Storable {

	/**
	 * Must be non-null before writeExternal. Its encoded form must also fit in 65535 bytes;
	 * otherwise writeUTF throws an IOException, which is wrapped as SettingsStorageException.
	 */
	private String value = null;

	public StorableString(String pValue) {
		value = pValue;
	}

	public StorableString() {
		this(null);
	}

	public void writeExternal(DataOutput pOut)
			throws SettingsStorageException {
		try {
			pOut.writeUTF(value);
		} catch (IOException e) {
			throw new SettingsStorageException("stream IO exception", e);
		}
	}

	public void readExternal(DataInput pIn)
			throws SettingsStorageException {
		try {
			value = pIn.readUTF();
		} catch (IOException e) {
			throw new SettingsStorageException("stream IO exception", e);
		}
	}

	public String getValue() {
		return value;
	}

	
	public void setValue(String pValue) {
		value = pValue;
	}

	

	public Storable getCopy() {
		return (Storable)new StorableString(value);
	}
}
