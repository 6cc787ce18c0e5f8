/*
 * Handles two topics. After provisioning it stores the device phone number and ensures the
 * contacts dataclass exists. It then gives that dataclass settings from the preferences, with the
 * schedule rule defaulting to D1 0000, and marks app.state as 1. On checkAccount it turns the
 * checkAccountResult property of the event's result into Boolean result data.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class PostProvisionHandler extends AbstractHandler {
    /**
     * This class sets the provision status in the database once the provision operation is done.
     * Adds contacts dataclass and sets its sync schedule for the newly provisioned SM.
     */

    public PostProvisionHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        if ("sp/action/prov".equals(event.getTopic())) {
            // The phone number is null when the preference is absent, and it is stored as it is.
            String deviceMdn = fPreferences.getString("phoneNumber", null);
            Context androidContext = (Context)fContext.getService(Context.class.getName());
            ContentResolver cr = androidContext.getContentResolver();
            ContentProviderUtils.createOrUpdateSetting(cr, "device.phone.number", deviceMdn);	

            ContentProviderUtils.getOrCreateDataclass(cr, "contacts");
            String syncURL = fPreferences.getString("sm_connection_url",null);
            String syncScheduleRule = fPreferences.getString("scheduleRule", "D1 0000");
            ContentProviderUtils.createOrUpdateDataclassSettings(cr, "contacts", true, true, syncScheduleRule, syncURL);
            // app.state is set last, after the contacts dataclass and its settings have been
            // written.
            ContentProviderUtils.createOrUpdateSetting(cr, "app.state", 1);
        }
        if ("sp/action/checkAccount".equals(event.getTopic())) {
            // Boolean.TRUE.equals treats a missing or non-Boolean result property as false.
            if(Boolean.TRUE.equals(event.getResult().getPropertyByName("checkAccountResult")))
            {
                event.getResult().setData(Boolean.TRUE);
            }
            else{
                event.getResult().setData(Boolean.FALSE);
            }
        }
    }
}
