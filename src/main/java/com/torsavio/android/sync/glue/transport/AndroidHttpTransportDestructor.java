/*
 * Event handler that releases the HIPRI mobile feature requested by AndroidHttpTransport, on
 * non-LTE devices only, for every event except a provisioning event whose operation result is 0.
 */
package com.torsavio.android.sync.glue.transport;

import android.content.Context;
import android.net.ConnectivityManager;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

public class AndroidHttpTransportDestructor extends AbstractHandler {

    public AndroidHttpTransportDestructor() {
        super(null);

    }

    /**
     * The condition holds when the topic differs or the result is non-zero, so a successful
     * "sp/action/prov" event is the only case that leaves the feature in use.
     */
    @Override
    protected void handleEventInternal(final Event event, @SuppressWarnings("unused") final ServiceReference ref)
            throws Exception {

        if (!"sp/action/prov".equals(event.getTopic())
                || event.getResult().getOperationResult() != 0) {
            if (AndroidHttpTransport.isLteDevice()) {
                System.out.println("-----"+" not using destructor for LTE devices");
            } else {
                System.out.println("-----"+" using destructor for non LTE devices");
                // The connectivity manager is fetched through the handler context's Context
                // service on each qualifying event.
                ConnectivityManager connMgr = (ConnectivityManager) ((Context)fContext.getService(Context.class
                        .getName())).getSystemService(Context.CONNECTIVITY_SERVICE);
                connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                        AndroidHttpTransport.NETWORK_FEATURE);
            }
        }

    }

}
