package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles sp/action/clientSync event by broadcasting an appish intent
 * that asks the client to sync.
 */
public class AndroidSyncRequestHandler extends AbstractHandler {

    public AndroidSyncRequestHandler() {
        super(null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    protected void handleEventInternal(Event event, ServiceReference ref)
            throws Exception {
        // Only clientSync is handled; other topics are ignored.
        if ("sp/action/clientSync".equals(event.getTopic())) {
            Intent intentToSend = new Intent("com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING");
            // Extras are added only when there are properties to copy.
            if (event.getProperties() != null && !event.getProperties().isEmpty()) {
                intentToSend.putExtras(hashtableToBundle(event.getProperties()));
            }
            // The broadcast is ordered and reaches only receivers holding the notifications
            // permission.
            fLogService.log(Integer.MIN_VALUE, "AndroidSyncRequestHandler|SYNC: Broadcasting sync request to client, Intent = " + intentToSend);
            ((Context) fContext.getService(Context.class.getName())).sendOrderedBroadcast(
                    intentToSend,
                    "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS");
        }
    }
    
    /**
     * Helper method to create a bundle that can be added to the intent
     * from a hashtable of properties.
     * 
     * @param properties the properties to convert; only serializable values are copied
     * @return the bundle with the converted properties
     */
    private Bundle hashtableToBundle(Hashtable properties) {
        // Keys must be Strings, or the cast below throws ClassCastException. Values that are not
        // Serializable are dropped without notice.
        Enumeration en = properties.keys();
        Bundle bundle = new Bundle();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (properties.get(key) instanceof Serializable) {
                bundle.putSerializable(key, (Serializable)properties.get(key));
            }
        }
        return bundle;
    }
}
