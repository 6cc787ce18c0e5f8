package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.sync.SyncManager;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

/**
 * handles sequrity of starting sync operation and pass all initialization parameters to sync manager
 */
public class SyncHandler extends AbstractHandler {

    private static final String SYNC_NO_URI_REUSE = "unstick";
    public static final String LAST_SYNC_TIME = "SyncHandler/lastSyncTime";
    public static final String LAST_SYNC_RESULT = "SyncHandler/lastSyncStatus";
    
    public SyncHandler() {
        super("sp/action/sync/complete");
    }
    
    @Override
    public void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
    
        if ("sp/action/sync".equals(event.getTopic())) {
            startSynchronization(event);
        } else if ("sp/action/cancel".equals(event.getTopic())) {
            // send internal cancel event
            fContext.sendEvent(new Event(SyncManager.SM_EVENT_CANCEL_SYNC, null, null));
        }

    }

    private void startSynchronization(Event event) throws SyncplatformServiceException {
        fLogService.log(Integer.MIN_VALUE, "SyncHandler|SYNC: synchronization started...");
        
        // If manual sync is requested, ignore privileges check
        boolean isForceSync = false;
        // A true FORCEFULL_SYNC removes the need for OP_TRIGGER. Without either one, the request
        // fails with error 28.
        if (event.getProperties().containsKey("FORCEFULL_SYNC")) { 
            isForceSync =  ((Boolean) event.getProperties().get("FORCEFULL_SYNC")).booleanValue();
        }
        
        if(!isForceSync && !event.getProperties().containsKey("OP_TRIGGER")){
            throw new SyncplatformServiceException(28);
        }           
        
        if (!isStateProvisioned()) {
            throw new SyncplatformServiceException(1);
        }
        
        //filter incoming dataclasses with supported client dataclasses
        int supportedDataclasses = fPreferences.getInt("smSupportedDataClasses", 0);
        
        // Zero means provisioning never set the supported set.
        if (supportedDataclasses == 0) {
            throw new SyncplatformServiceException(2,
                    "Missing parameter: smSupportedDataClasses");
        }
        String[] syncDataclasses =  (String[]) event.getPropertyByName("SYNC_DATACLASSES");
        int dataclasses = Utils.getDataclasses(syncDataclasses);
        // Zero means the event named no dataclasses, so all supported ones are synced. Named
        // dataclasses must all be supported, otherwise error 4 is raised.
        if (dataclasses == 0) {
            // Dataclasses to sync not specified. Use all supported dataclasses
            fLogService.log(Integer.MIN_VALUE, "SyncHandler|SYNC: Sync dataclasses not specified. Using all supported dataclasses");
            dataclasses = supportedDataclasses;
        } else if (!Utils.isSupportedDataclasses(dataclasses, supportedDataclasses)){
            throw new SyncplatformServiceException(4);
        }
        putIntToPreferences("smDataClasses", new Integer(dataclasses));
        // Null values are skipped, so a missing initiator keeps the previously stored one.
        putIntToPreferences("smSyncInitiatorID", event.getPropertyByName("syncInitiator"));

        // enable schedule rules stored into data passions.
        Event restoreSyncScheduleEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_ON_SYNC, null, null);
        fContext.sendEvent(restoreSyncScheduleEvent);
        
        // last entry a box URL we were up against
        String convertedURL = getConvertedBoxUrl(fPreferences.getString("smSyncBoxUrl", ""));
        Event result;

        // check if box URL provided into session is suitable for current connection. 
        // Use this URL only if the last sync finished within the last 10 minutes.
        if(isBoxURLConnection(convertedURL)){
            if(event.getProperties() == null){
                event.setProperties(new Hashtable());
            }
            event.getProperties().put("sm_connection_url", convertedURL);
            result = performSync(event);
            // if sync box was not available - try to run sync with default connection
            if (result.getOperationResult() == 3
                    && convertedURL.equals(result.getPropertyByName("smSyncBoxUrl"))) {
                // If the box URL run ends with result 3 and that result names the same URL, one
                // more run is made without it on the default connection.
                event.getProperties().remove("sm_connection_url");
                result = performSync(event);
            }
        } else {
            result = performSync(event);  
        }

        // put sync results to the session.
        putIntToPreferences("smLastSyncError", result.getPropertyByName("smLastSyncError"));
        putIntToPreferences("smSyncMode", result.getPropertyByName("smSyncMode"));


        // *!* Write SyncEventResults Properties
        fPreferences.putInt(LAST_SYNC_RESULT, event.getResult().getOperationResult());

        // This time and the result above decide whether the next sync may reuse the box URL.
        fPreferences.putLong(LAST_SYNC_TIME, System.currentTimeMillis());
         
        if (event.getResult().getOperationResult() == 0) {
            fLogService.log(Integer.MIN_VALUE, "SyncHandler|SYNC: Synchronization finished");
            fPreferences.remove("smSyncBoxUrl");
        } else {
            // A failing URL that contains "unstick" after its first character is dropped rather
            // than kept for reuse.
            String syncBoxURL = (String) result.getPropertyByName("smSyncBoxUrl");
            if (syncBoxURL != null){
                if (syncBoxURL.indexOf(SYNC_NO_URI_REUSE)>0){
                    fPreferences.remove("smSyncBoxUrl");
                } else {
                    fPreferences.putString("smSyncBoxUrl", syncBoxURL);
                }
            }
            fLogService.log(LogService.LOG_ERROR, "SyncHandler|SYNC: Synchronization failed. Error code = " + result.getPropertyByName("resultCode"));
        }
        
        // store session                   
        Event sessionEvent = new Event("sp/action/session/store", null, null);
        // Persists the sync results and the box URL decision through SessionHandler.
        fContext.sendEvent(sessionEvent);

    }

    /**
     * Sends the start sync event to the sync manager and sets its result to the given event.
     * 
     * @param event
     * @return sync result
     */
    private Event performSync(Event event) {
        Event syncEvent = new Event(SyncManager.SM_EVENT_START_SYNC, null, event.getProperties());
        fContext.sendEvent(syncEvent);
        Event result = syncEvent.getResult();
        // The topic is set so callers receive this as the sync complete event, and it replaces the
        // caller's result.
        result.setTopic("sp/action/sync/complete");
        event.setResult(result);
        return result;
    }

    /**
     * Returns URL without parameters
     * 
     * @param boxURL -
     *            box URL
     * @return URL without parameters
     */
    private String getConvertedBoxUrl(String boxURL) {
        // Cuts at the first '?', so "h/box?s=1" becomes "h/box". A '?' at index 0 leaves the
        // string unchanged.
        return boxURL.indexOf('?') > 0 ? boxURL.substring(0, boxURL.indexOf('?')) : boxURL;
    }

    /**
     * Determines if box URL is suitable for current connection.
     * This method check the expired last sync status, type of failure and current usage of custom URL. 
     * And return false if current connection URL correspond to the connection URL after successful last sync request .
     * 
     * @param convertedBoxURL
     *            - custom URL
     * @return
     */
    private boolean isBoxURLConnection(String convertedBoxURL) {
        int lastSyncResult = fPreferences.getInt(LAST_SYNC_RESULT, 0);
        // The box URL is reused only after a last result of 2 or 3 within 600,000 ms, and only
        // when the URL is non-empty and differs from the session connection URL.
        return (lastSyncResult == 3 || lastSyncResult == 2)
                && isLastSyncInTime(10 * 60 * 1000)
                && !convertedBoxURL.equals("")
                && !convertedBoxURL.equals(fPreferences.getString("sm_connection_url", ""));
    }

    /**
     * Determines if last sync finished in specified time span. Current time span is 10 mins.
     * 
     * @param timeSpan
     * @return
     */
    private boolean isLastSyncInTime(long timeSpan) {
        // For example, with now at 1,000,000 and the last sync at 500,000, 400,000 < 500,000, so
        // the sync is in time. With no stored time (0) this is false.
        return System.currentTimeMillis() - timeSpan < fPreferences.getLong(LAST_SYNC_TIME, 0);
    }

    private void putIntToPreferences(String propName, Object propVal) {
        if (propVal != null) {
            fPreferences.putProperty(propName, propVal, 3);
        }
    }

}
