/*
 * Keeps the in-memory session preferences and the persistent store named "session" in step. A load
 * event copies every stored property into the session, then refreshes values from system info
 * properties; a store event replaces the persistent contents with the session's. The session is
 * the shared fPreferences that the other handlers read and write, and handlers such as
 * ProvisionHandler and SyncHandler send the store event after changing it.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.io.IOException;
import java.util.Enumeration;

/**
 * 
 * Session manager reacts on session read/store events. This handler is responsible on loading and storing all platform
 * session properties.
 */
public class SessionHandler extends AbstractHandler {

    public static final String SESSION_STORE_NAME = "session";
    private static final String DEVICE_MODEL_PREFIX = "torsavio.";

    public SessionHandler() {
        super("sp/action/session/resp");
    }

    /**
     * load/store data to the session storage.
     */
    @Override
    public void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
    	// Looked up on every event before the topic is checked, so even an event of another topic
    	// fails with error 17 when the service is absent.
    	PreferencesService prefService = (PreferencesService) fContext.getService(PreferencesService.class.getName());
    	if (prefService == null) {
    	    throw new SyncplatformServiceException(17);
    	}
    	Preferences persistentPrefs = prefService.getPreferences(SESSION_STORE_NAME);
        
        if ("sp/action/session/load".equals(event.getTopic())) {
            // Load overlays stored values onto the session: session keys absent from storage are
            // kept, and stored keys replace session ones along with their stored type.
            copyPreferences(fPreferences, persistentPrefs);
            // Runs after the copy so that system info values win over stored ones for the keys it
            // always writes.
            initMissingPreferences(fPreferences);
        } else if ("sp/action/session/store".equals(event.getTopic())) {
            // Clearing first makes the store an exact mirror of the session, so a key the session
            // dropped, such as smSyncBoxUrl after a successful sync, does not return on the next
            // load.
            persistentPrefs.clear();
            copyPreferences(persistentPrefs, fPreferences);
            persistentPrefs.store();            
        }
    }

    /**
     * Copy all properties from source preferences to destination preferences.
     * 
     * @param destination -
     *            destination preferences
     * @param source -
     *            source preferences
     * @throws IOException
     * @throws SyncplatformServiceException 
     */
    private void copyPreferences(Preferences destination, Preferences source) throws IOException, SyncplatformServiceException {
        Enumeration keys = source.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Each value keeps its own type code, so an integer is not turned into text.
            destination.putProperty(key, source.getPropertyValue(key), source.getPropertyType(key));
        }
    }

    /**
     * Sets default values to session variables. Check mandatory session variables
     * 
     * @throws SyncplatformServiceException
     */
    private void initMissingPreferences(Preferences sessionPrefs) throws SyncplatformServiceException {
        // These run in order, and the first bad value aborts the load with error 11 before any
        // later session value is refreshed.
        putIntProperty(sessionPrefs, "network_timeout_int", "network_timeout");
        putIntProperty(sessionPrefs, "network_retries_count_int", "network_retries_count");
        putIntProperty(sessionPrefs, "network_retry_delay_int", "network_retry_delay");
        putStringProperty(sessionPrefs, "device_id", "device_id");
        
        // The URLs are filled in only when absent, so a URL restored by the preceding copy
        // survives; the other keys here are overwritten on every load.
        if (!sessionPrefs.containsProperty("sm_connection_url")) {
            putStringProperty(sessionPrefs, "sm_connection_url", "sm_connection_url");
        }
        if (!sessionPrefs.containsProperty("am_connection_url")) {
            putStringProperty(sessionPrefs, "am_connection_url", "am_connection_url");
        }
        putStringProperty(sessionPrefs, "platform", "platform"); 

        String deviceModel = fContext.getProperty("syncplatform_device_model");
        if(deviceModel == null || deviceModel.trim().length() == 0 ) {
        	StringBuffer sb = new StringBuffer(42);        	
        	// For example, platform "android", manufacturer "Maker" and model "X1" give
        	// "torsavio.android.Maker X1". A missing part is appended as "null".
        	sb.append(DEVICE_MODEL_PREFIX).append(fContext.getProperty("platform")).append('.').
			append(fContext.getProperty("device_manufacturer")).append(' ').
			append(fContext.getProperty("device_model"));
        	deviceModel = sb.toString();
        }
        
        sessionPrefs.putString("syncplatform_device_model", deviceModel);
        fLogService.log(LogService.LOG_INFO, "syncplatform_device_model: " + deviceModel);

        // Falls back to the model written just above, so both keys hold the same value when no
        // separate base model is configured.
        String deviceBaseModel = fContext.getProperty("syncplatform_device_base_model");
        if(deviceBaseModel == null || deviceBaseModel.trim().length() == 0) {
            deviceBaseModel = sessionPrefs.getString("syncplatform_device_model", null);
        }
        sessionPrefs.putString("syncplatform_device_base_model", deviceBaseModel);
        fLogService.log(LogService.LOG_INFO, "syncplatform_device_base_model: " + deviceBaseModel);

        String versionNumber = fContext.getProperty("device_software_version");
        String softwareType = fContext.getProperty("device_software_type");
        // For example, type "app" and version "2.1" give "app 2.1"; a missing part appears as
        // "null".
        String clientVersion = softwareType + ' ' + versionNumber; 

        fLogService.log(LogService.LOG_INFO, "syncplatform_device_software_version: " + clientVersion);        
        sessionPrefs.putString("syncplatform_device_software_version", clientVersion);
    }

    /**
     * Copies an integer system info property into the session preferences.
     * 
     * @param sessionPrefs
     * @param sessionKey
     * @param systemInfoKey
     */
    private void putIntProperty(Preferences sessionPrefs, String sessionKey, String systemInfoKey)
        throws SyncplatformServiceException {
        String valueStr = fContext.getProperty(systemInfoKey);
        try {
            // Integer.valueOf throws NumberFormatException for null too, so a missing property
            // also becomes error 11.
            sessionPrefs.putProperty(sessionKey, Integer.valueOf(valueStr), 3);
        } catch (NumberFormatException e) {
            throw new SyncplatformServiceException(11, new StringBuffer(128).append(
                        "Incorrect system info property ").append(systemInfoKey).append(": ").append(valueStr).append(
                        ". Integer value expected.").toString());
        }
    }

    /**
     * Copies a string system info property into the session preferences.
     * 
     * @param sessionPrefs
     * @param sessionKey
     * @param systemInfoKey
     */
    private void putStringProperty(Preferences sessionPrefs, String sessionKey, String systemInfoKey) {
        String valueStr = fContext.getProperty(systemInfoKey);
        sessionPrefs.putString(sessionKey, valueStr);
    }
}
