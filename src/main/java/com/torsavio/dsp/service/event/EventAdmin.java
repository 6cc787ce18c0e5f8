package com.torsavio.dsp.service.event;

/**
 * Delivers events to the registered EventHandler services whose "event.topics" hold the event's
 * topic. postEvent may deliver on another thread; sendEvent delivers on the caller's thread.
 */
public interface EventAdmin {

	void postEvent(Event event);

	void sendEvent(Event event);
}
