/*
 * Reacts to sp/action/init by sending a sp/action/session/load event with no properties. Every
 * other topic is ignored.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

public class InitHandler extends AbstractHandler {
    public InitHandler() {
        super("sp/action/init/complete");
    }

    public void handleEventInternal(Event event, ServiceReference ref)
            throws Exception {

        if ("sp/action/init".equals(event.getTopic())) {
            Event sessionLoadEvent = new Event("sp/action/session/load", null, null);
            fContext.sendEvent(sessionLoadEvent);
        }
    }
}
