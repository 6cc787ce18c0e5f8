package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;

/**
 * event admin implementation.
 *
 */
public class EventAdminImpl implements BundleActivator, EventAdmin {

    /**
     * bundle context.
     */
    private BundleContext fContext;

    /**
     * initializes member data and registers this instance as the EventAdmin service.
     *
     * @param context the bundle context
     */
    @Override
    public void start(BundleContext context) throws Exception {
        fContext = context;
        context.registerService(EventAdmin.class.getName(), this);
    }

    /**
     * no op.
     *
     * @param context the bundle context
     */
    @Override
    public void stop(BundleContext context) throws Exception {

    }

    /**
     * posts an event. Tries to use ExecutorService if available, otherwise sends synchronously.
     *
     * @param event the event
     */
    @Override
    public void postEvent(Event event) {
        //try to find and use executor service for async send
        ServiceReference execServiceRef = fContext.getServiceReference(ExecutorService.class.getName());
        // Without an ExecutorService the event is delivered synchronously on the caller's thread.
        if (execServiceRef != null) {
            ExecutorService executor = (ExecutorService) execServiceRef.getService();
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    // On the async path, handler exceptions surface on the executor thread, not in
                    // the caller.
                    sendEvent(event);
                }
            });
        } else {
            sendEvent(event);
        }
    }

    /**
     * sends an event. Will notify all event handlers while their event topic matches.
     *
     * @param event the event
     */
    @Override
    public void sendEvent(Event event) {
        //get reference to all event handlers and find the ones that should receive this event
        ServiceReference[] handlerRefs = fContext.getServiceReferences(EventHandler.class.getName());
        for (int i = 0; i < handlerRefs.length; i++) {
            //check if this handler should handle an event with a result error
            if (!isHandleErrorEvents(handlerRefs[i]) &&  isEventResultError(event)) {
                continue;
            }
            //check if topic matches
            if (!acceptsTopic(event.getTopic(), handlerRefs[i])) {
                continue;
            }
            //ok, handle event
            EventHandler handler = (EventHandler) handlerRefs[i].getService();
            // Each handler gets its own reference, so it can read its own properties.
            handler.handleEvent(event, handlerRefs[i]);
        }
    }

    /**
     * checks if an event hander accepts an event topic.
     *
     * @param topic the topic
     * @param ref the reference
     *
     * @return true if so
     */
    private boolean acceptsTopic(String topic, ServiceReference ref) {
        //check if any topic fragment of the handler matches with this topic
        String[] topicFragments = (String[]) ref.getProperty("event.topics");
        if (topicFragments != null) {
            for (int i = 0; i < topicFragments.length; i++) {
                if (topic.startsWith(topicFragments[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * determines if a handler handles failed events.
     *
     * @param handlerRef
     *
     * @return true if so
     */
    private boolean isHandleErrorEvents(ServiceReference handlerRef) {
        // Only the Boolean TRUE object counts; a String "true" is treated as false.
        return Boolean.TRUE.equals(handlerRef.getProperty("event.handle.fail.events"));
    }

    /**
     * determines if an event has a result error.
     *
     * @param event
     *
     * @return true if so
     */
    private boolean isEventResultError(Event event) {
        // A null result counts as success; any nonzero operation result is an error.
        return (event.getResult() != null) && (event.getResult().getOperationResult() != 0);
    }
}
