/*
 * On the reset topic, returns local sync state to unprovisioned. It empties the settings table and
 * the three dataclass tables through the ContentResolver, writes app.state 0, and calls
 * removeAllAlarms on the framework AlarmManager service. Events with any other topic do nothing.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.sync.handler.AbstractHandler;

public class PostConfigHandler extends AbstractHandler {
/**
 * This class cleans up the database when a reset is done.
 */
	
    public PostConfigHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        if ("sp/action/reset".equals(event.getTopic())) {
        	fLogService.log(LogService.LOG_INFO, "PostConfigHandler: reset");
        	// The Android Context comes from the framework service registry on each event rather
        	// than being kept in a field.
        	Context androidContext = (Context)fContext.getService(Context.class.getName());
        	ContentResolver cr = androidContext.getContentResolver();
        	
        	/* Reset clears all the settings, dataclass, dataclassSettings and dataclassStatistics data */
        	cr.delete(Settings.SettingsTable.CONTENT_URI,null,  null);
        	// Deletes with a null selection remove all rows of each table. app.state is written
        	// after the settings table has been emptied, so the new value survives the reset.
        	cr.delete(Dataclasses.Dataclass.CONTENT_URI, null, null);
        	cr.delete(Dataclasses.DataclassSettings.CONTENT_URI, null, null);
        	cr.delete(Dataclasses.DataclassStatistics.CONTENT_URI, null, null);

        	/* Setting the ApplicationState - Provision State
        	 * 0 - App Not provisioned 
        	 * 1 - App Provisioned
  	      	 */
        	ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 0);
            // Clean up alarm table.
        	AlarmManager alarmManager = (AlarmManager)fContext.getService(AlarmManager.class.getName());
        	alarmManager.removeAllAlarms();
        }
    }
}
