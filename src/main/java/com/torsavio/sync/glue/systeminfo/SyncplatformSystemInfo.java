/*
 * Declares property keys, beyond those of SystemInfo, for network timeout and retry settings, the
 * AM and SM connection URLs, and device software, model, platform and maximum message size values.
 */
package com.torsavio.sync.glue.systeminfo;

import com.torsavio.dsp.service.systeminfo.SystemInfo;

public interface SyncplatformSystemInfo extends SystemInfo
{
    String CONNECTION_NETWORK_TIMEOUT = "network_timeout";
    String NETWORK_RETRIES_COUNT = "network_retries_count";
    String NETWORK_RETRY_DELAY = "network_retry_delay";

    String AM_CONNECTION_URL = "am_connection_url";
    String SM_CONNECTION_URL = "sm_connection_url";

    String SYNCPLATFORM_DEVICE_SOFTWARE_TYPE = "device_software_type";
    String SYNCPLATFORM_DEVICE_SOFTWARE_VERSION = "syncplatform_device_software_version";
    String SYNCPLATFORM_DEVICE_MODEL = "syncplatform_device_model";
    String SYNCPLATFORM_DEVICE_BASE_MODEL = "syncplatform_device_base_model";
    String SYNCPLATFORM_DEVICE_MAX_MSG_SIZE = "syncplatform_device_max_msg_size";
    String DEVICE_PLATFORM = "platform";
}
