package com.torsavio.android.sync.service.impl.handler;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

/**
 * A simple handler for the sp/action/applySettings operation.  It
 * reroutes to another event based on whether a dataclass is being
 * changed, or a global settings value is being changed.
 *
 */
public class ApplySettingsHandler extends AbstractHandler {

	/**
	 * Create the handler.
	 */
	public ApplySettingsHandler() {
		super("sp/action/applySettings/complete");
	}

	/* (non-Javadoc)
	 * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
	 */
	protected void handleEventInternal(Event event, ServiceReference ref)
			throws Exception {

        // PROVIDER_URI picks the follow-up topic by prefix. Dataclass settings go to
        // applyDataclassSettings and the settings table goes to applyTableSettingsChanges. Any
        // other URI fails with error 3.
        Object contentProviderUri = event.getPropertyByName("PROVIDER_URI");
        if (contentProviderUri != null) {
            if (contentProviderUri.toString().startsWith(
                    Dataclasses.DataclassSettings.CONTENT_URI.toString())) {
                
                // split apply settings event into two stages
                sendEvent("sp/action/applyDataclassSettings", event);
            } else if (contentProviderUri.toString().startsWith(
                    Settings.SettingsTable.CONTENT_URI.toString())) {
                sendEvent("sp/action/applyTableSettingsChanges", event);
            } else {
                throw new SyncplatformServiceException(3);
            }
        } else {
            // Otherwise check for am.url and sm.url settings
            if (event.getPropertyByName("am_connection_url") != null || 
                    event.getPropertyByName("sm_connection_url") != null) {
                // Without a URI, at least one URL property is needed; if neither is present, the
                // call fails with error 2.
                sendEvent("sp/action/applyUrlChanges", event);
            } else {
                throw new SyncplatformServiceException(2);
            }
        }

	}
	
	/**
	 * Helper to send an event and copy its result to the original event.
	 * 
	 * @param topic the topic of the event to send
	 * @param evt the original event
	 */
	private void sendEvent(String topic, Event evt) {
		// The follow-up event gets the original data and properties.
		Event eventToSend = new Event(topic, evt.getData(), evt.getProperties());
		fContext.sendEvent(eventToSend);
		// The caller sees the follow-up's result as it stands once sendEvent returns, which may be
		// null.
		evt.setResult(eventToSend.getResult());
	}
}
