package com.torsavio.dsp.service.event;

import com.torsavio.dsp.framework.ServiceReference;

/**
 * Receives the events of the topics named in its registration's "event.topics" property. The
 * reference is the handler's own registration.
 */
public interface EventHandler {

	void handleEvent(Event event, ServiceReference reference);
}
