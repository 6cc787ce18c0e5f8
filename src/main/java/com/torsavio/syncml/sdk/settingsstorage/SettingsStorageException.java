package com.torsavio.syncml.sdk.settingsstorage;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Exception thrown by {@link SettingsStorage} and {@link Storable} operations.
 */
public class SettingsStorageException extends F1Exception
{
	/**
	 * @param message the exception message
	 */
	public SettingsStorageException(String message)
	{
		super(message);
	}

	/**
	 * @param message the exception message
	 * @param cause   nested exception
	 */
	public SettingsStorageException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The name this exception reports, kept as a fixed string.
	 */
	protected String getName()
	{
		return "SettingsStorageException";
	}
}
