/*
 * Opens the stored update URL with an ACTION_VIEW intent, so the system picks an app to show it.
 * Without an updateUrl preference it throws error code 11 instead.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

public class UpdateServiceHandler extends AbstractHandler {
    
    /*
     * This handler handles the updateOperation Query. It opens the stored update URL
     * that contains the main application update.
     */
    
    public UpdateServiceHandler() {
        super("sp/action/updateOperation/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        String updateURL = fPreferences.getString("updateUrl", null);
        if (updateURL == null) {
            throw new SyncplatformServiceException(11, "Cannot perform update. Update URL is not available");
        }  else {
            fLogService.i("UpdateServiceHandler: Initiating service update");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateURL));
            // Android requires NEW_TASK when startActivity is called from a Context that is not an
            // Activity, and the framework-supplied Context is used here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context androidContext = (Context) fContext.getService(Context.class.getName());
            androidContext.startActivity(intent);
        }
    }
}
