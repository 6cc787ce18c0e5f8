package com.torsavio.android.sync.service.impl.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.sync.alarm.ScheduleAlarmManager;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;

import java.util.Date;
import java.util.Hashtable;

/**
 * The alarm manager implementation for android which receives the alarm event from the
 * android operating sytem and forwards this event on to the sync manager core.
 */
public class AndroidAlarmManager extends ScheduleAlarmManager implements BundleActivator, EventHandler {
	
	/** The alarm action that is broadcasted and registered with alarm manager */
	public static final String ALARM_ACTION = "com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED";
	
	/** The service context */
	private BundleContext fContext;
	
	/** The android specific context */
	private Context androidContext;
	
	/** The log serivce for logging */
	private LogService fLogService;
	
	/**
	 * Start the service and look up the android context and the log service.
	 * 
	 * @param context the service context
	 * @exception Exception occurs if the context cannot be accessed properly
	 */
	public void start(BundleContext context) throws java.lang.Exception {
        // Only androidContext is checked before use later on. The log service found here is used
        // wherever androidContext is non-null.
        fContext = context;
        androidContext = (Context)context.getService(Context.class.getName());
        fLogService = (LogService) context.getService(LogService.class.getName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.torsavio.android.sync.alarm.ScheduleAlarmManager#unregisterAlarmOnDevice()
	 */
	protected void unregisterAlarmOnDevice() {
		// Without an Android context, nothing is cancelled and no error is raised.
		if (androidContext != null) {
	        // This must match the intent built in registerAlarmOnDevice: same action, request code
	        // 0 and flags 0. Only then does the PendingIntent compare equal, so cancel finds the
	        // alarm that set created.
	        Intent broadCast = new Intent(ALARM_ACTION);
	        PendingIntent sender = PendingIntent.getBroadcast(
	                androidContext, 0, broadCast, 0);
	        AlarmManager am = (AlarmManager) 
	        	androidContext.getSystemService(Context.ALARM_SERVICE);	
	        am.cancel(sender);	
	        fLogService.log(Integer.MIN_VALUE, "AndroidAlarmManager|SCHEDULE: Alarm unregistered!");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torsavio.android.sync.alarm.ScheduleAlarmManager#registerAlarmOnDevice(java.util.Date)
	 */
	protected void registerAlarmOnDevice(Date startTime) {
		// Without an Android context, no alarm is scheduled on the device.
		if (androidContext != null) {
	        Intent broadCast = new Intent(ALARM_ACTION);
	        PendingIntent sender = PendingIntent.getBroadcast(
	                androidContext, 0, broadCast, 0);
	        AlarmManager am = (AlarmManager) 
	        	androidContext.getSystemService(Context.ALARM_SERVICE);	
	        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device.
	        // Setting again with an equal PendingIntent replaces the earlier alarm, so at most one
	        // device alarm exists.
	        am.set(AlarmManager.RTC_WAKEUP, startTime.getTime(),sender);         
	        fLogService.log(Integer.MIN_VALUE, 
	                		"AndroidAlarmManager|SCHEDULE: Alarm registered " + startTime);
		}
	}
	
	/**
	 * Stop the service.
	 * 
	 * @param context the service context
	 * @exception Exception when service cannot be stopped properly
	 */
	public void stop(BundleContext context) throws java.lang.Exception {}
	
	/**
	 * The event handler for handling the alarm broadcast event.
	 * 
	 * @param evt the event
	 * @param ref the service reference
	 */
	public void handleEvent(Event evt, ServiceReference ref) {
		// The init topic installs the settings storage before init() runs, so init sees it.
		if ("sp/broadcast/alarm".equals(evt.getTopic())) {
			fLogService.log(Integer.MIN_VALUE, "AndroidAlarmManager|SCHEDULE: pending alarm action received");
			notifyAlarm();
		} else if ("sp/action/init".equals(evt.getTopic())) {
			SettingsStorage storage = (SettingsStorage)fContext.getService(SettingsStorage.class.getName());
			this.setSettingStorage(storage);
			init();
		}
		// Every event, including unmatched topics, gets an empty result carrying the same topic.
		Event result = new Event(evt.getTopic(), null, null, 0);
		evt.setResult(result);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torsavio.android.sync.alarm.ScheduleAlarmManager#onAlarm(boolean, int)
	 */
	protected void onAlarm(boolean willReschedule, int alarmId) {
		// The alarm is re-broadcast with its id. AndroidNetworkNotificationHandler compares
		// alarmId against its own retry id to find its alarm.
		fLogService.log(Integer.MIN_VALUE, "AndroidAlarmManager|SCHEDULE: Alarm occured, id = " + alarmId);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("alarmId", new Integer(alarmId));
		fContext.sendEvent(new Event("sp/broadcast/alarmNotification", null, props));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torsavio.android.sync.alarm.ScheduleAlarmManager#onAlarmExitRequest()
	 */
	public void onAlarmExitRequest() {
    }
}
