package com.torsavio.android.sync.service.impl.handler;

import android.content.Intent;
import android.os.Bundle;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The event property handler for android updates the event properties by
 * reading all of the intent extras of the triggering intent.
 */
public class AndroidEventPropertyHandler extends AbstractHandler {
    /**
     * Construct an android specific event property handler.
     */
    public AndroidEventPropertyHandler() {
        super("sp/action/eventProperty/complete");
    }
    
    /*
     * (non-Javadoc)
     * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event, com.torsavio.dsp.framework.ServiceReference)
     */
    protected void handleEventInternal(Event event, ServiceReference ref)
            throws Exception {
        // OP_TRIGGER holds the intent that started the operation. With no intent, or no extras,
        // the properties stay unchanged.
        Intent intent = (Intent) event.getPropertyByName("OP_TRIGGER");
        if (intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            fLogService.log(Integer.MIN_VALUE,
                    "AndroidEventPropertyHandler|VAR: intent " + intent);
            // The event must already carry a properties table here. Extras overwrite existing
            // properties with the same key.
            bundleToHashtable(event.getProperties(), intent.getExtras());
        }
    }

    /**
     * Helper function to convert a bundle to hashtable.
     * 
     * @param into   the hashtable of event properties to write into
     * @param extras the bundle of intent extras of data to convert
     */
    private void bundleToHashtable(Hashtable into, Bundle extras) {
        for (Iterator<String> i = extras.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            Object value = extras.get(key);
            if (value != null) {
                into.put(key, value);
            }
        }
    }
}
