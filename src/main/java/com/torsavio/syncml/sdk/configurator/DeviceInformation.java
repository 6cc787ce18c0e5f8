package com.torsavio.syncml.sdk.configurator;

/**
 * This class describes device.
 */
public interface DeviceInformation {
	public String getModel(); // device id within scope of manufacturer, friendly name
	/**
	 * This is the only setter here, so the maximum message size is the one device property callers
	 * can change after creation.
	 */
	void setMaxMsgSize(int maxMsgSize);
	public int getMaxMsgSize(); // maximum message size supportable by the device, in bytes
	public String getManufacturer(); // what device ships as, friendly name
	public String getSoftwareVersion();
	public String getHardwareVersion();
	String getDeviceId(); // unique device hardware id
	public String getDeviceType(); // what electronic thing this actually is: cellphone, videorecorder, toaster, etc.
	public String getBaseModel(); // model id with scope of manufacturer, can be less detailed then {@link #getModel()}
	public boolean isUTCSupported();
}
