package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.transport.Transport;

/**
 * This class is for high level API.
 */
public interface Configuration {
	
	/**
	 * Return transport.
	 * @return transport.
	 */
	public Transport getTransport();
	/**
	 * Return protocol codec factory.
	 * @return protocol codec factory.
	 */
	public ProtocolCodecFactory getProtocolCodecFactory();
	/**
	 * Return device info.
	 * @return device info.
	 */
	public DeviceInformation getDeviceInfo();
	/**
	 * Return content codec factory.
	 * @return content codec factory.
	 */
	public ContentCodecFactory getContentCodecFactory();
	/**
	 * Return settings storage.
	 * @return settings storage.
	 */
	public SettingsStorage getSettings();
	/**
	 * Return database factory.
	 * @return database factory.
	 */
	public DatabaseFactory getDatabaseFactory();
}
