package com.torsavio.sync.service.session;

import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * Session properties backed by preferences.
 */
public class Session implements SystemInfo
{
    public final static String DEFAULT_AM_CONNECTION_ENCODING           = "text/plain";

    public final static int DEFAULT_NETWORK_RETRIES_COUNT               = 3;
    public final static int DEFAULT_NETWORK_RETRY_DELAY                 = 5;
    public final static int DEFAULT_NETWORK_TIMEOUT                     = 110;

    // Application related properties
    public static final String SYNCED_ITEMS_PREFIX                      = "syncedItems_";
    public static final String PENDING_ITEMS_PREFIX                     = "pendingItems_";
    public static final String LAST_SYNC_TIME_PREFIX                    = "lastSyncTime_";
    public static final String LAST_SUCCESSFUL_SYNC_TIME_PREFIX         = "lastSuccessfulSyncTime_";
    public static final String LAST_SYNC_STATUS_PREFIX                  = "lastSyncStatus_";
    public static final String TOTAL_ITEMS_PREFIX                       = "totalItems_";

    
    
    // What type of sync is in progress (scheduled, ui initiated, OTA)
    public final static String SYNC_TYPE_IN_PROGRESS                    = "syncTypeInProgress";

    // Sync modes and configuration
    public static final String SYNC_SCHEDULE_RULE                       = "scheduleRule";

    // Provisioning-related properties
    public final static String PASSWORD                                 = "PIN";    

    public final static String SUPPORTED_DATACLASSES                    = "smSupportedDataClasses";

    // Stage of provisioning process
    public final static String STATE_PROVISIONED                        = "phProvisionState";    

    // Distinguishes a user initiated exec from an exec that needs a retry
    public final static String NEED_RETRY                               = "NeedRetry";

    // Configuration properties
    public final static String DEVICE_ID                                = "device_id";
    /**
     * The string values are the stored preference keys. Renaming a constant is harmless, but
     * changing a string makes lookups miss values already saved under the old key.
     */
    public final static String CONNECTION_NETWORK_TIMEOUT_AS_INT        = "network_timeout_int";
    public final static String NETWORK_RETRIES_COUNT_AS_INT             = "network_retries_count_int";
    public final static String NETWORK_RETRY_DELAY_AS_INT               = "network_retry_delay_int";
    public final static String IS_SYNC_ENABLED                          = "isSyncEnabled";
    public final static String PHONE_NUMBER                             = "phoneNumber";
    public final static String PLATFORM                                 = "platform";
    public final static String USER_NAME                                = "userName";
    public final static String UPDATE_URL                               = "updateUrl";



    public final static String DEVICE_MODEL                             = "syncplatform_device_model";

    /** This property is used to indicate the exact version of current mobile client. */
    public final static String CLIENT_VERSION = "syncplatform_device_software_version";

    public final static String AM_CONNECTION_URL                        = "am_connection_url";

    public final static String SM_CONNECTION_URL                        = "sm_connection_url";

    public final static String AM_CONNECTION_ENCODING                   = "conEnc";

    public final static String DEVICE_BASE_MODEL                        = "syncplatform_device_base_model";

    public final static String AUTH_USERNAME                            = "authUsername";
    public final static String AUTH_PASSWORD                            = "authPasswd";

    /**
     * This stays null until getPreferences() first runs.
     */
    private Preferences fPrefs;

    /**
     * Gets preferences
     * 
     */
    public synchronized Preferences getPreferences()
    {
        // The Preferences object is created on first use. The synchronized modifier makes
        // concurrent first callers share one instance rather than each creating their own.
        if(fPrefs == null)
        {
            fPrefs = new Preferences();
        }
        // Every later call returns the same instance.
        return fPrefs;
    }

    @Override
    public String getProperty(String key)
    {
        // This reads through getPreferences(), so the Preferences object is created
        // on first use if no earlier call has created it.
        Object value = getPreferences().getPropertyValue(key);
        // An absent value stays null. Any other stored value comes back as its toString() text, so
        // numeric settings such as the *_AS_INT keys are returned as strings.
        return (value == null) ? null : value.toString();
    }
}
