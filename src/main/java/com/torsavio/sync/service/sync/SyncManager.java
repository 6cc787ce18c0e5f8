/*
 * Runs one data sync per start event against a remote server and attaches the outcome to the
 * request as a response event. handleEventInternal dispatches the start and cancel topics.
 * executeSync builds SyncSettings from event properties and preferences, runs a ClientCore through
 * a cancellable progress wrapper, and retries once after an account settings update when the code
 * is 2 or 17. It then maps the SDK result code to a response status and error code. Instance
 * fields carry state between these steps: the request token, the settings echoed in the response,
 * the last error reported to the server on the next run, and fDiff, the retry delay in minutes,
 * which the error properties consume. When sync is disabled, or the server sends a retry hint, a
 * retry alarm is registered through AlarmManager.
 */
package com.torsavio.sync.service.sync;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.handler.RetryHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.core.ClientCore;
import com.torsavio.syncml.sdk.core.ClientCoreImpl;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.core.SyncResult;
import com.torsavio.syncml.sdk.core.SyncSettings;
import com.torsavio.syncml.sdk.http.HttpException;

import java.util.Date;
import java.util.Hashtable;

public class SyncManager extends AbstractHandler {


    /**
     * Placeholder last-error value set while a sync runs; getERPCode reports it to the server as
     * ERP 402.
     */
    private static final int SYNC_CANCELLED_BY_DEVICE = 102;

    /**
     * Upper bound on synchronize attempts in executeSync: the first try plus one retry after the
     * account settings update event.
     */
    private static final int TOKEN_RETRY_COUNT = 2;

    /**
     * Wrapper around the current attempt's progress listener; volatile so that a cancel event
     * handled while synchronize runs sees the latest instance set by getProgressListener.
     */
    private volatile ProgressListnerInterrupter fPLInterrupter;

    private int fSyncInitiator;

    private int fConflictResolution;

    /**
     * Read from preferences in initSyncSettings and sent to the server as ERP info when nonzero,
     * then replaced by the new result code and returned in the result properties.
     */
    private int fLastSyncError;

    /**
     * Bitmask of data classes: 1 contacts, 2 calendar, 4 tasks.
     */
    private int fDataClasses;

    /**
     * Preference value (default 201) used for every data class; set to 200 after each completed
     * sync, so responses report 200.
     */
    private int fSyncMode;

    private boolean fFilteringOn;

    private Object fUniqueToken;

    /**
     * Counts synchronize attempts within one executeSync call; reset to 0 at the start of each
     * enabled sync.
     */
    private int retryCount;

    /**
     * URL from the last SyncResult; always put in success properties, and in error properties only
     * when non-null.
     */
    private String fSyncBoxDirectUrl;
    
    /**
     * Retry delay in minutes taken from a Retry-After header and rounded up;
     * getErrorResultProperties consumes it and resets it to 0.
     */
    private int fDiff;

    public SyncManager() {
        super(SM_EVENT_SYNC_RESPONSE);
    }

    /**
     * execute Sync process to synchronize the data with the remote server
     * 
     */
    private void executeSync(final Event aEvent) throws Exception {
     
     	// Disabled sync reports failure code 32 without contacting the server. Unless the event
     	// carries FORCEFULL_SYNC true, a retry alarm is set 10 minutes (600000 ms) ahead and the
     	// result is flagged with failure.retry.
     	if(fPreferences.getBoolean("isSyncEnabled", true) == false)
     	{
     	    boolean isForceSync = false;
    		 if(aEvent.getProperties().containsKey("FORCEFULL_SYNC")) {
	
    			 isForceSync = (Boolean) aEvent.getProperties().get("FORCEFULL_SYNC");
    		 }
    		 if(isForceSync == false) {
    			  System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm : 10 mins ");
    			  setAlarm(new AlarmEvent(System.currentTimeMillis()+(60000*10), 0L) );  
    		 }
 		     // The empty message becomes "no error message" inside setFailEventResult.
 		     setFailEventResult(aEvent, 32, "");
	   	     if(isForceSync == false) {
	   	         aEvent.getResult().getProperties().put("failure.retry", Boolean.TRUE);
	   	     }
     	}
     	else
     	{
            retryCount = 0;
            SyncResult result = null;
            // On the second pass (retryCount 1), an account settings update event is sent first.
            // With TOKEN_RETRY_COUNT 2 the loop runs at most twice, and any code other than 2 or
            // 17 ends it after one pass.
            do {
                if (retryCount == 1) {
                    Event tokenRefreshEvent = new Event("sp/action/updateAccountSettings", null, null);
                    fContext.sendEvent(tokenRefreshEvent);
                }
                // A new core is built per attempt, with settings re-read from the event and
                // preferences, so the retry picks up values changed by the update event.
                ClientCore core = getSyncClientCore((Configuration) fContext.getService(Configuration.class.getName()),
                        initSyncSettings(aEvent));
                core.setProgressListener(getProgressListener(aEvent));
                // Runs after initSyncSettings has read fLastSyncError, so the ERP info sent
                // belongs to the previous run; the placeholder lasts only until the result code
                // replaces it below.
                setSyncInitialStatus();
                result = core.synchronize();
                retryCount++;
            } while ((result.getCode() == 17 || result.getCode() == 2) && retryCount < TOKEN_RETRY_COUNT);
            fLastSyncError = result.getCode();
            fSyncBoxDirectUrl = result.getUrl();
            fSyncMode = 200;
            fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: execute result code " + result.getCode());
            // Maps the SDK result code to a response status. Codes 0 and 20 succeed with status 0,
            // and 1 is a cancel with status 2. All others fail with status 3 and an error code:
            // for example 5 gives 7, 12 gives 13, and unlisted codes give 11.
            switch (result.getCode()) {
            case 0:
                fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: sync success");
                setEventResult(aEvent, 0, getResultProperties());
                break;
            case 1:
                fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: sync cancelled");
                setEventResult(aEvent, 2, getResultProperties());
                break;
            case 2:
            case 17:
                setFailEventResult(aEvent, 25, result.getException().getMessage());
                break;
            case 3:
                // Code 3 passes the whole exception so the F1Exception overload can keep its
                // detail and cause.
                setFailEventResult(aEvent, 5, result.getException());
                break;
            case 5:
                setFailEventResult(aEvent, 7, result.getException().getMessage());
                break;
            case 7:
                setFailEventResult(aEvent, 10, result.getException().getMessage());
                break;
            case 8:
                setFailEventResult(aEvent, 8, result.getException().getMessage());
                break;
            case 12:
                setFailEventResult(aEvent, 13, result.getException().getMessage());
                break;
            case 18:
                setFailEventResult(aEvent, 31, result.getException().getMessage());
                break;
            case 19:
            	// Only this case reads the Retry-After header; fDiff becomes positive only when an
            	// alarm was actually registered.
            	setRetryInterval(aEvent, result);
            	// fDiff is cleared while the failure result is built
            	boolean retryScheduled = fDiff > 0;
            	setFailEventResult(aEvent, 29, result.getException().getMessage());
            	
            	if(retryScheduled)
            	{
            		aEvent.getResult().getProperties().put("failure.retry", Boolean.TRUE);
            	}
            	break;
            case 20:
                // Code 20 stores the server's Location header as the new connection URL, then
                // counts as success.
                updateSyncUrlSettings(result);
                fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: sync success");
                setEventResult(aEvent, 0, getResultProperties());
                break;
            default:
                // Unlisted codes may arrive without an exception, so a message is built from the
                // raw code, e.g. "Sync process failed, error code: 9".
                setFailEventResult(aEvent, 11, result.getException() != null ? result.getException().getMessage() : "Sync process failed, error code: " + result.getCode());
                break;
            }
     	}
    }

    /**
     * Schedules the retry alarm from the server's Retry-After header and records the delay in
     * minutes in fDiff; manual syncs (FORCEFULL_SYNC true) return without scheduling.
     */
    private void setRetryInterval(Event aEvent, SyncResult result) 
    {
    	 System.err.println("cfsss.SyncManager.setRetryInterval");
    	if(aEvent.getProperties().containsKey("FORCEFULL_SYNC")) {
		 if( (Boolean) aEvent.getProperties().get("FORCEFULL_SYNC") == true ) {
			 
			 System.out.println("Manual Sync -- Not going to retry");
			 return;
		 } 
    	}
    	Object value =  null;
    	
    	// The header is looked up by its lowercase name on the result's exception, cast to
    	// HttpException.
    	value = ((HttpException)result.getException()).getHeader("Retry-After".toLowerCase());
    	
    	System.err.println("cfsss.SyncManager.setRetryInterval, value: " + value + ", " + (value != null ? value.getClass() : null));
    		 
    	// In date form, the delay is the time until that date, and past dates schedule nothing.
    	// Example: 90000 ms ahead is 90 s, or 1.5 min, so fDiff is 2.
    	if(value instanceof Date)
    	{
    		Date date = (Date)value;
    		long delta = date.getTime()-System.currentTimeMillis();
    		if(delta > 0)
    		{
    			System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm, 1: " + delta);
    			setAlarm(new AlarmEvent(System.currentTimeMillis()+delta, 0L) );
    			fDiff = (int) Math.ceil( (delta/1000.0f)/60);
    		}
    		return;
    	}
    	else
    	{
    		// Otherwise the value is read as seconds: "150" sets the alarm 150000 ms ahead and
    		// fDiff to ceil(2.5) = 3. Non-numeric text, zero or negative values leave no alarm and
    		// fDiff unchanged.
    		String strRetryAfter = (String) value;
    
    		if(strRetryAfter != null)
    		{
    			try
    			{
    				int delta = Integer.parseInt(strRetryAfter);
    				if(delta > 0)
    				{
    					System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm, 2: " + delta);
    					setAlarm(new AlarmEvent(System.currentTimeMillis()+ (delta*1000), 0L) );
    					fDiff = (int) Math.ceil(delta/60.0f);
    				}
    			}
    			catch (NumberFormatException nfe) {
    				nfe.printStackTrace();
				}
    		}
    	}	
	}
    
	/**
	 * Keeps a single pending retry alarm by removing the one under RETRY_ALARM_ID before adding
	 * the new one. It stores NeedRetry and the alarm time (key "RetryHandler/registeredAlarmTime")
	 * in preferences, and does nothing when the AlarmManager service is absent.
	 */
	private void setAlarm(AlarmEvent aEvent) {

        AlarmManager mgr = (AlarmManager)fContext.getService(AlarmManager.class.getName());
        if (mgr != null && aEvent != null) {
        	
        	fPreferences.putBoolean("NeedRetry", true);
        	
        	mgr.removeAlarm(RetryHandler.RETRY_ALARM_ID);
        	
        	fPreferences.putLong("RetryHandler"+"/"+"registeredAlarmTime",  aEvent.getInitialDate().getTime());        		

        	mgr.addAlarm(RetryHandler.RETRY_ALARM_ID, aEvent);
        }
	}

	/**
	 * Sends the Location header as sm_connection_url in an applySettings event; the event's result
	 * is read but not used.
	 */
	private void updateSyncUrlSettings(SyncResult aResult) {
        Hashtable props = new Hashtable();
        props.put("sm_connection_url", ((HttpException)aResult.getException()).getHeader("Location".toLowerCase()));
        Event updateSettingsEvent = new Event("sp/action/applySettings", null, props);
        fContext.sendEvent(updateSettingsEvent);
        updateSettingsEvent.getResult();
    }

    /**
     * Null or blank messages are replaced so the log and exception always carry text; the error
     * code appears both as resultCode and inside the exception.
     */
    private void setFailEventResult(Event aEvent, int aErrCode, String aErrorMessage) {
        if (aErrorMessage == null || aErrorMessage.trim().length() == 0) {
            aErrorMessage = "no error message";
        }
        fLogService.log(Integer.MIN_VALUE, new StringBuffer(128).append("SyncManager|SYNC: setFailEventResult ").append(aErrorMessage).append(" ErrorCodes code: ").append(aErrCode).toString());
        setEventResult(aEvent, 3, getErrorResultProperties(aErrCode, new SyncplatformServiceException(aErrCode, aErrorMessage)));
    }

    /**
     * Keeps the SDK exception's message, detail and cause; unlike the String overload, it logs
     * nothing.
     */
    private void setFailEventResult(Event aEvent, int aErrCode, F1Exception aF1Exception) {
        setEventResult(aEvent, 3, getErrorResultProperties(aErrCode, new SyncplatformServiceException(aErrCode, aF1Exception.getMessage(), aF1Exception.getExceptionDetail(), aF1Exception)));
    }

    /**
     * Package-visible factory, called once per synchronize attempt.
     */
    ClientCore getSyncClientCore(Configuration aConfig, SyncSettings aSettings) {
    	return new ClientCoreImpl(aConfig, aSettings);
    }

    /**
     * Wraps the event's "syncProgressListener", which may be absent, in a fresh uncancelled
     * interrupter and keeps it so that cancel events can reach the current attempt.
     */
    private ProgressListener getProgressListener(Event aEvent) {
        ProgressListener progressListener = (ProgressListener) aEvent.getPropertyByName("syncProgressListener");
        fPLInterrupter = new ProgressListnerInterrupter(progressListener);
        return fPLInterrupter;
    }

    @Override
    protected void handleEventInternal(Event aEvent, ServiceReference aReference) throws Exception {
        // The id is taken from each start event and is echoed back in the
        // result properties. Without one, a fresh Object is used, so no two results share a token.
        if ((SM_EVENT_START_SYNC).equals(aEvent.getTopic())) {
            Object token = aEvent.getPropertyByName("id");
            fUniqueToken = token == null ? new Object() : token;
            executeSync(aEvent);
        } else if ((SM_EVENT_CANCEL_SYNC).equals(aEvent.getTopic())) {
            // A cancel arriving before any sync has started is ignored.
            if (fPLInterrupter != null) {
                fPLInterrupter.cancel();
            }
        }
    }

    /**
     * Forwards progress callbacks to the caller's listener, if there is one. Once cancelled, it
     * throws OperationCancelledException from the next callback, so a cancel takes effect only at
     * the SDK's next progress report.
     */
    private class ProgressListnerInterrupter implements ProgressListener {
        private ProgressListener fProgressListner;
        /**
         * Written by the cancel path and read in each callback, hence volatile.
         */
        private volatile boolean fIsCanceled;

        public ProgressListnerInterrupter(ProgressListener aHandler) {
            fProgressListner = aHandler;
        }

        public void cancel() {
            fIsCanceled = true;
        }

        private void checkCanceled() throws OperationCancelledException {
            if (fIsCanceled) {
                throw new OperationCancelledException();
            }
        }

        public void communicating() throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.communicating();
            }
        }

        public void receivedChangesEstimation(String aDataclassName, int aChanges, int aAdd, int aUpdate, int aDelete, int aMove) throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.receivedChangesEstimation(aDataclassName, aChanges, aAdd, aUpdate, aDelete, aMove);
            }
        }

        public void receivingItem(String aDataclassName, String aUid, int aModification) throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.receivingItem(aDataclassName, aUid, aModification);
            }
        }

        public void sendingItem(String aDataclassName, String aUid, int aModification) throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.sendingItem(aDataclassName, aUid, aModification);
            }
        }

        public void stateChanged(int aPhase) throws OperationCancelledException {
            checkCanceled();
            if (fProgressListner != null) {
                fProgressListner.stateChanged(aPhase);
            }
        }
    }

    private void setSyncInitialStatus() {
        if (fLastSyncError == 0) {
            fLastSyncError = SYNC_CANCELLED_BY_DEVICE; // ERP code 402 - Sync Cancelled
        }
    }

    /**
     * An event property wins over the preference of the same name; returns null when neither has
     * it.
     */
    private String getPropertyValue(Event aEvent, String aPropertyName) {
        String value = (String) aEvent.getPropertyByName(aPropertyName);
        if (value == null) {
            value = fPreferences.getString(aPropertyName, null);
        }
        return value;
    }

    /**
     * Throws SyncplatformServiceException code 2 when URL, user name or password is missing; this
     * propagates out of executeSync instead of becoming a result.
     */
    private SyncSettings initSyncSettings(Event aEvent) throws SyncplatformServiceException {

        if (!isMandatorySettingsAvailable(aEvent)) {

            throw new SyncplatformServiceException(2, "SyncManager required settings missing.");
        }
      
        SyncSettings settings = new SyncSettings();
        settings.setUrl(getPropertyValue(aEvent, "sm_connection_url"));
        settings.setPassword(getPropertyValue(aEvent, "authPasswd"));
        // User name comes only from preferences, unlike URL and password.
        settings.setUser(fPreferences.getString("authUsername", null));
        // One-shot flag, removed before use so device info is forced on this sync only.
        if (fPreferences.getBoolean(SM_FORCE_SEND_DEVINFO, false)) {
            fPreferences.remove(SM_FORCE_SEND_DEVINFO);
            settings.forceSendingDevinfo();
        }
	    fLogService.log(Integer.MIN_VALUE, new StringBuffer().append("SyncManager|SYNC|VAR: sync url ").append(settings.getUrl()).toString());
        // Network options are set only when their preference exists; otherwise SyncSettings keeps
        // its own defaults.
        if (fPreferences.containsProperty("network_retries_count_int")) { 
            settings.setNetworkRetries(fPreferences.getInt("network_retries_count_int", 0));
        }
        if (fPreferences.containsProperty("network_retry_delay_int")) {
            settings.setNetworkRetryDelay(fPreferences.getInt("network_retry_delay_int", 0));
        }
        if (fPreferences.containsProperty("network_timeout_int")) {
            settings.setConnectionTimeout(fPreferences.getInt("network_timeout_int", 0));
        }
        fSyncInitiator = fPreferences.getInt(SM_SYNC_INITIATOR_ID, 1);
        settings.setSirp(new SyncSettings.InfoSIRP(fSyncInitiator));
        fConflictResolution = fPreferences.getInt(SM_CONFLICT_RESOLUTION, 1);
        settings.setConflictRes(fConflictResolution);
        // Nonzero means the previous sync failed or was left at 102; that code and its ERP mapping
        // go with this sync.
        fLastSyncError = fPreferences.getInt(SM_LAST_SYNC_ERROR, 0);
        fDataClasses = fPreferences.getInt(SM_DATA_CLASSES, 1);
        fSyncMode = fPreferences.getInt(SM_SYNC_MODE, 201);
        fFilteringOn = fPreferences.getBoolean(SM_FILTERING_ON, false);
        if (fLastSyncError != 0) {
            settings.setErp(new SyncSettings.InfoERP(getERPCode(), fLastSyncError));
        }
        // Names depend on filtering and the combination: 3 without filtering gives CONTACTS and
        // CALENDAR_ONLY, 6 gives CALENDAR and TASKS, and filtering gives CON and CAL while tasks
        // stay TASKS.
        if ((fDataClasses & 1) != 0) {
            settings.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "contacts", fFilteringOn ? "CON" : "CONTACTS"));
        }
        if ((fDataClasses & 2) != 0) {
            settings.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "calendar", fFilteringOn ? //
                    "CAL" : ((fDataClasses & 4) == 0 ? //
                            "CALENDAR_ONLY" : "CALENDAR")));
        }
        if ((fDataClasses & 4) != 0) {
            settings.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "tasks", "TASKS"));
        }
        settings.setVersion(2);
        settings.setEncoding("application/vnd.syncml+wbxml");
        settings.setPingTimeout(180); 
        settings.enableAsyncDatabase();
        return settings;
    }

    /**
     * URL and password may come from the event or from preferences; the user name must be in
     * preferences.
     */
    private boolean isMandatorySettingsAvailable(Event aEvent) {
        return (!fPreferences.containsProperty("sm_connection_url") && aEvent.getPropertyByName("sm_connection_url") == null) //
        		 ? false : //
        		(!fPreferences.containsProperty("authUsername")) ? false :  (!fPreferences.containsProperty("authPasswd") && aEvent.getPropertyByName("authPasswd") == null) ? false : true;
    }

    /**
     * Status is 0 for success, 2 for cancelled and 3 for failed, as used in this class.
     */
    private void setEventResult(Event aRequestEvent, int aStatus, Hashtable props) {
        aRequestEvent.setResult(new Event(SM_EVENT_SYNC_RESPONSE, null, props, aStatus));
    }

    /**
     * Snapshot of the fields after a completed sync; since executeSync sets fSyncMode before the
     * switch, the mode reported is 200.
     */
    private Hashtable getResultProperties() {
        Hashtable prop = new Hashtable();
        prop.put("id", fUniqueToken);
        prop.put(SM_SYNC_INITIATOR_ID, new Integer(fSyncInitiator));
        prop.put(SM_CONFLICT_RESOLUTION, new Integer(fConflictResolution));
        prop.put(SM_DATA_CLASSES, new Integer(fDataClasses));
        prop.put(SM_LAST_SYNC_ERROR, new Integer(fLastSyncError));
        prop.put(SM_SYNC_MODE, new Integer(fSyncMode));
        prop.put(SM_SYNC_BOX_URL, fSyncBoxDirectUrl);
        return prop;
    }

    private Hashtable getErrorResultProperties(int aErrCode) {
        Hashtable prop = new Hashtable();
        prop.put("id", fUniqueToken);
        prop.put("resultCode", new Integer(aErrCode));
        if (fSyncBoxDirectUrl != null) {
            prop.put(SM_SYNC_BOX_URL, fSyncBoxDirectUrl);
        }
        return prop;
    }

    /**
     * RETRY_AFTER_TIME is reported once: fDiff is reset so that later failures do not repeat a
     * stale delay.
     */
    private Hashtable getErrorResultProperties(int aErrCode, Exception aEx) {
        Hashtable prop = getErrorResultProperties(aErrCode);
        prop.put("exception", aEx);
        
        if(fDiff > 0)
		{
        	prop.put("RETRY_AFTER_TIME", new Integer(fDiff));
        	fDiff = 0;
		}
        
        return prop;
    }

    /**
     * Called only when fLastSyncError is nonzero. Examples: 1 gives 401, 17 gives 407, 102 gives
     * 402, and 5 falls to the default 403.
     */
    private int getERPCode() {
        int ERPCode = 0;
        switch (fLastSyncError) {
        case 1: {
            ERPCode = 401;
        }
            break;
        case 3: {
            ERPCode = 404;
        }
            break;
        case SYNC_CANCELLED_BY_DEVICE: {
            ERPCode = 402; // ERP cancel
        }
            break;
        case 2:
        case 4:
        case 6:
        case 8:
        case 10:
        case 11:
        case 12:
        case 17:
        case 18: {
            ERPCode = 407;
        }
            break;
        default:{
            ERPCode = 403;
        }
        }
        
        
        return ERPCode;
    }

    /**
     * Keys shared by preferences and result properties.
     */
    public static final String SM_SYNC_INITIATOR_ID = "smSyncInitiatorID";
    public static final String SM_CONFLICT_RESOLUTION = "smConflictRes";
    public static final String SM_DATA_CLASSES = "smDataClasses";
    public static final String SM_SYNC_MODE = "smSyncMode";
    public static final String SM_FILTERING_ON = "smFilteringOn";
    public static final String SM_LAST_SYNC_ERROR = "smLastSyncError";
    public static final String SM_SYNC_BOX_URL = "smSyncBoxUrl";
    public static final String SM_FORCE_SEND_DEVINFO = "smForceSendDevinfo";
    public static final String SM_SYNC_PROGRESS_LISTENER = "smSyncProgressListener";
    /**
     * Topics are derived from the class name: start and cancel are handled in handleEventInternal,
     * and the response topic labels result events.
     */
    public static final String SM_EVENT_CANCEL_SYNC = SyncManager.class.getName() + "/cancel";
    public static final String SM_EVENT_START_SYNC = SyncManager.class.getName() + "/req";
    public static final String SM_EVENT_SYNC_RESPONSE = SyncManager.class.getName() + "/resp";
}
