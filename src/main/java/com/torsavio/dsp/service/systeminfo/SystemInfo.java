/*
 * Defines string keys for device properties and one lookup method that returns the value stored
 * under such a key; the gsm, cdma and unknown strings are kept alongside those keys as
 * NETWORK_TYPE constants.
 */
package com.torsavio.dsp.service.systeminfo;

/**
 * Gets system information from the platform
 */
public interface SystemInfo {
    // Device information properties
    String DEVICE_NETWORK_TYPE = "network_type";
    String DEVICE_IMSI = "device_imsi";
    String DEVICE_MDN = "device_mdn";
    String DEVICE_MANUFACTURER = "device_manufacturer";
    String DEVICE_MODEL = "device_model";
    String DEVICE_SOFTWARE_VERSION = "device_software_version";
    String DEVICE_HARDWARE_VERSION = "device_hardware_version";
    String DEVICE_ID = "device_id";
    String DEVICE_TYPE = "device_type";
    String NETWORK_TYPE_GSM = "gsm";
    String NETWORK_TYPE_CDMA = "cdma";
    String NETWORK_TYPE_UNKNOWN = "unknown";

    /**
     * Callers pass one of the key constants above, for example DEVICE_ID, to read that property.
     */
    public String getProperty(String key);
}
