package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.glue.transport.AndroidHttpTransport;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.handler.RetryHandler;

/**
 * The <code>AndroidNetworkNotificationHandler</code> is responsable for automatic retrying of sync operations
 * by registering specific alarms at proper condions, such as a lost network.
 *
 */
public class AndroidNetworkNotificationHandler extends AbstractHandler {

    /** The alarm manager to register retry action */
    private AlarmManager fAlarmManager;

    /** Alarm identifier */
    private final Integer fRetryAlarmId = new Integer(RetryHandler.RETRY_ALARM_ID);
    
    /** Default Interval time for the alarm retry time */
    private static final int RETRY_INTERVAL_TIME = 2 * 60 * 1000;//2 mints

    /** Default Time for the alarm retry time */
    private static final int RETRY_ALARM_TIME = 600 * 1000;  //10 mints

    /** The android specific context */
    private Context fAndroidContext;

	 /** The Connectivity Manager */
    private ConnectivityManager fConnMgr;
    private NetworkInfo wifi;
    
    /** Constrains whether the retry notification supoer is enabled. */
    private static final boolean IS_DELAYED_RETRY_ENABLED = true;

    public AndroidNetworkNotificationHandler() {
        super(null);
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    public void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		
        // Retry logic runs only while NeedRetry is set and the topic is not init. Otherwise the
        // flag is cleared and any retry alarm is removed, since a delta of 0 means cancel.
        if (fPreferences.getBoolean("NeedRetry", false)
                && !"sp/action/init".equals(event.getTopic())
                && IS_DELAYED_RETRY_ENABLED
        ) {        	
    		 // A sync made while a retry is pending schedules a check 10 minutes (600000 ms) from
    		 // now. No alarm is set here when the result carries RETRY_AFTER_TIME.
    		 if ("sp/action/sync".equals(event.getTopic())) {
    			if( event.getResult()!= null &&
    				event.getResult().getPropertyByName("RETRY_AFTER_TIME") != null) {
    				System.err.println("jdoe: handleEventInternal : retry after time is set");
    			}
    			else {
    				registerAlarm( RETRY_ALARM_TIME, System.currentTimeMillis());
    			}
    		}
    	
    	// A network change and this handler's own retry alarm both lead to the same re-evaluation.
    	if("sp/broadcast/network".equals(event.getTopic())) {
    		// the network state has changed
    		performRetryAction();
    	} else if ("sp/broadcast/alarmNotification".equals(event.getTopic()) &&
                fRetryAlarmId.equals(event.getPropertyByName("alarmId"))) {
            performRetryAction();
             }
        } else {
        	fPreferences.putBoolean("NeedRetry", false);
        	registerAlarm(0, 0);
        }
    }

    /**
     * Function checks the last sync time plus retriy interval with current time
     * Registers the status which need to be performed like performing retry command or registering for another alarm
     */
    private void performRetryAction() {
        // checking the last sync time plus retry delay with current date
        // and registering the alarm after retry time
        boolean syncDelayDone=isLastSyncInPast(RETRY_INTERVAL_TIME);
        // There are three outcomes. With network on and the 2-minute (120000 ms) delay passed, the
        // client is asked to retry and the alarm is cleared. With the delay passed but no network,
        // the handler checks again in 10 minutes. Otherwise the alarm goes off at lastSyncTime +
        // 120000; for example, a last sync at T gives an alarm at T + 120000.
        boolean networkIsOn = isNetworkIsOn();
        fLogService.i("AndroidNetworkNotificationHandler|RETRY: " +
        "performRetryAction syncDelayDone "+syncDelayDone + " networkIsOn----: " + networkIsOn);
        if ( networkIsOn && syncDelayDone) {
            requestClientRetry();
            registerAlarm(0, 0);
        } else if(syncDelayDone)
        	registerAlarm(RETRY_ALARM_TIME, System.currentTimeMillis()); //10 mints from current time
        else 
        	registerAlarm(RETRY_INTERVAL_TIME, fPreferences.getLong("SyncHandler/lastSyncTime", System.currentTimeMillis()));
    }

    
    /**
     * Intent is send to client to inform sync request.
     */
    private void requestClientRetry() {
        // Sent as an ordered broadcast that reaches only receivers holding the notifications
        // permission.
        Intent intentToSend = new Intent("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING");
        intentToSend.putExtra("retryEnabled", true);
        fLogService.i("AndroidNetworkNotificationHandler|RETRY: network is available, broadcasting Intent");
        ((Context) fContext.getService(Context.class.getName())).sendOrderedBroadcast(
                intentToSend,
                "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS");
                // Clearing the flag and the stored time makes later events skip retry logic until
                // NeedRetry is set again.
                fPreferences.putBoolean("NeedRetry", false);
                fPreferences.remove("RetryHandler/registeredAlarmTime");

    }

    /**
     * Function checks whether to register alarm with specific time
     * and registers the new alarm after removing old one, to handle registerd alarms.
     * 
     * @param delta sets the time to trigger the alarm
     * @param timeStart sets the current time set befor start 
     */
    private void registerAlarm(long delta, long timeStart) {
        // Without an alarm manager, nothing is scheduled or removed.
        if (fAlarmManager != null) {
            // A delta of zero or less means cancel: the stored time is forgotten and the alarm
            // removed.
            if (delta > 0) {
                long time = timeStart + delta;
                // The same absolute time is not re-registered, so repeated events do not churn the
                // alarm. The old alarm is removed first so only one alarm uses the retry id.
                if (time != registeredAlarmTime()) {
                    fAlarmManager.removeAlarm(fRetryAlarmId.intValue());
                    fPreferences.putLong("RetryHandler/registeredAlarmTime", time);
                    fAlarmManager.addAlarm(fRetryAlarmId.intValue(), new AlarmEvent(time, 0));
                }
            } else {
                fPreferences.remove("RetryHandler/registeredAlarmTime");
                fAlarmManager.removeAlarm(fRetryAlarmId.intValue());
            }
        }
    }

    /**
     * Retrieves retry registered alarm time.
     * 
     * @return long value of retry alarm time
     */
    private long registeredAlarmTime() {
        // Returns 0 when no retry alarm time is stored.
        return fPreferences.getLong("RetryHandler/registeredAlarmTime", 0);
    }

    /**
     * Checks out whether the last sync is more than the given time in the past
     * 
     * @param timeSpan the time span in milliseconds
     * @return boolean
     */
    private boolean isLastSyncInPast(long timeSpan) {
        // With no recorded last sync, 0 is used, so any span counts as passed.
        return isLastSyncInPast(timeSpan, fPreferences.getLong("SyncHandler/lastSyncTime", 0));
    }

    /**
     * Checks out whether the given last sync is in the past
     * 
     * @param timeSpan the time span in milliseconds
     * @param lastSyncTime sets the last sync time
     * @return boolean
     */
    private boolean isLastSyncInPast(long timeSpan, long lastSyncTime) {
        // The comparison is strict. For example, with last = 1000 and span = 120000, the result is
        // true only once now reaches 121001.
        return System.currentTimeMillis() - timeSpan > lastSyncTime;
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.sync.handler.AbstractHandler#start(com.torsavio.dsp.framework.BundleContext)
     */
    public void start(BundleContext context) throws java.lang.Exception {
        // super.start must run first; it sets fContext, which is used just below.
        super.start(context);
        fAlarmManager = (AlarmManager) fContext.getService(AlarmManager.class.getName());
        fAndroidContext = (Context) fContext.getService(Context.class.getName());
    }

    /**
     * Checks whether a mobile data or WiFi connection is available.
     * 
     * @return true if the network is on
     */
    public boolean isNetworkIsOn() {
    	boolean netwrkIsOn = false;
    	 	
    	/** Get Telephony coonection status*/
    	int mobileConnectivity;
    	// Only TelephonyManager.DATA_CONNECTED counts as mobile data being on.
    	TelephonyManager telManager= (TelephonyManager)(fAndroidContext.getSystemService(Context.TELEPHONY_SERVICE));
    	mobileConnectivity=telManager.getDataState();
    	
    	/** Otherwise get WiFi coonection status*/    	 
    	if(mobileConnectivity==TelephonyManager.DATA_CONNECTED)
 			netwrkIsOn=true;
    	else if(AndroidHttpTransport.isWifiEnabled()){
           // Reached only when mobile data is not connected and wifi use is enabled.
           fConnMgr = (ConnectivityManager) fAndroidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
           wifi = fConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
           
           // A null wifi NetworkInfo counts as off.
           if((wifi!=null && wifi.isConnected())) { 
        	   netwrkIsOn=true;
        	   System.out.println("---//-wifi.isConnected()---//--:"+ wifi.isConnected());
    	       return netwrkIsOn;
      }                            }
    	return netwrkIsOn;
    }
}
