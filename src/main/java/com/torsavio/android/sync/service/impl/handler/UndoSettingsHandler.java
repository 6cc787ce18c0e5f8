/*
 * Undoes the contacts sync settings. The event must carry a PROVIDER_URI under the dataclass
 * settings URI, otherwise it fails with code 2 when the URI is absent or code 3 for any other URI.
 * It then makes sure the contacts dataclass exists, resets its schedule rule to the stored
 * preference, and clears its dirty flag.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

public class UndoSettingsHandler extends AbstractHandler {
    
    /*
     * This handler handles the "undoSettings" Query. This is used by the UX to
     * undo the sync settings.
     */
    
    public UndoSettingsHandler() {
        super("sp/action/undoSettings/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        Object providerUri = event.getPropertyByName("PROVIDER_URI");

        if (providerUri == null) {
            throw new SyncplatformServiceException(2);
        }
        
        // This is a prefix test, so any URI that begins with the settings content URI passes, such
        // as one with a row path appended.
        if (!providerUri.toString().startsWith(Dataclasses.DataclassSettings.CONTENT_URI.toString())) {
            throw new SyncplatformServiceException(3);
        }

        Context androidContext = (Context) fContext.getService(Context.class.getName());
        ContentResolver cr = androidContext.getContentResolver();
        // Ensures the contacts dataclass exists before its settings are read and stored.
        ContentProviderUtils.getOrCreateDataclass(cr,"contacts");
        Dataclasses.DataclassSettings dataclassSettings = Dataclasses.DataclassSettings.getByDataclassName(cr, "contacts");
        
        dataclassSettings.setSyncScheduleRule(fPreferences.getString("scheduleRule", "D1 0000"));
        dataclassSettings.store(cr);
        
        // Removing isDirty flag
        ContentProviderUtils.resetDataclassDirtyFlag(cr,"contacts");
    }
}
