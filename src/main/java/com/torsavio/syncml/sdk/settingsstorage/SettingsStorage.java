/*
 * Declares a named key-value store for settings. A caller opens a store by name, reads and writes
 * entries either as raw bytes or as Storable records, and can delete single entries or clear them
 * all. It can also save, list the names and count the entries, then close the store.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.util.Enumeration;

/**
 *
 * Data Store interface used for saving information such as 
 * Sync anchor or user and server login credentials.
 *
 */
public interface SettingsStorage
{
	public void open(String pName) throws SettingsStorageException;
	public void close() throws SettingsStorageException;

	public byte[] get(String pName) throws SettingsStorageException;
	public void set(String pName, byte[] pObject) throws SettingsStorageException;

	public Storable get(String pName, Storable pRecord) throws SettingsStorageException;
	public void set(String pName, Storable pObject) throws SettingsStorageException;

	public void delete(String pName) throws SettingsStorageException;
	
	public void clear() throws SettingsStorageException;
	public void save() throws SettingsStorageException;

	public Enumeration names() throws SettingsStorageException;
	public int size() throws SettingsStorageException;
}
