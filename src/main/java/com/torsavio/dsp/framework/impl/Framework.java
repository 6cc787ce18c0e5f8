package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * the framework, acting as system bundle.
 *
 */

public class Framework implements SystemBundle {
    /**
     * the bundle listeners.
     */
    private Vector fBundleListeners;

    /**
     * the bundle activators started with the system bundle.
     */
    private Vector fActivators;

    /**
     * the system bundle context.
     */
    private BundleContext fBundleContext;

    /**
     * the known bundles.
     */
    private Vector fBundles;

    /**
     * the service registry.
     */
    private ServiceRegistry fServiceRegistry;

    /**
     * the configuration.
     */
    private Hashtable fConfiguration;

    /**
     * the bundle state.
     */
    private int fState;

    /**
     * initialize the instance.
     *
     * @param configuration
     */
    @Override
    public void init(Hashtable configuration) {
        // A null configuration yields an empty table and no activators.
        fConfiguration = configuration;
        //get bundle activators
        if (configuration != null) {
            //get extra bundles that were passed by configuration
            fActivators = (Vector) configuration.get("systembundle.activators");
            //instantiate activator vector if no additional bundle were passed by configuration
            fActivators = fActivators != null ? fActivators : new Vector();
        } else {
            fConfiguration = new Hashtable(1);
            fActivators = new Vector();
        }
        //initialize minimum service set
        fServiceRegistry = new ServiceRegistry();
        fBundleContext = new BundleContextImpl(this, this);
        // The registry listens for bundle events so it learns of start and stop notifications.
        addBundleListener(this, fServiceRegistry);
        fBundles = new Vector();
        // The system bundle is the only bundle ever added to this list.
        fBundles.addElement(this);
    }

    /**
     * gets the id.
     *
     * @return the id
     */
    @Override
    public int getId() {
        // Id 0 is the one getBundle(int) resolves to this instance.
        return 0;
    }

    /**
     * returns the state.
     *
     * @return the state
     */
    @Override
    public int getState() {
        return fState;
    }

    /**
     * sets the state.
     *
     * @param state the state
     */
    void setState(int state) {
        fState = state;
    }

    /**
     * starts the bundle.
     *
     * @throws Exception
     */
    @Override
    public void start() throws Exception {

        //check if we are already active
        if (getState() == 16) {
            // State 16 is set only after all activators started, so a second call does nothing.
            return;
        }
        // If an activator throws, the state stays 8, later activators are not started, and no
        // notification is sent.
        setState(8);
        //start all activators
        for (int i = 0; i < fActivators.size(); i++) {
            ((BundleActivator) fActivators.elementAt(i)).start(fBundleContext);
        }
        //activate system bundle
        setState(16);
        notifyBundleListeners(2, this, null);
    }

    /**
     * stops the bundle.
     *
     * @throws Exception
     */
    @Override
    public void stop() throws Exception {
        // Activators stop in the same order start used.
        setState(32);
        //stop all activators
        for (int i = 0; i < fActivators.size(); i++) {
            ((BundleActivator) fActivators.elementAt(i)).stop(fBundleContext);
        }
        // Listeners and services are cleared only after the activators stop, so their stop methods
        // can still reach registered services.
        fServiceRegistry.removeServiceListeners(this);
        fServiceRegistry.unregisterServices(this);
        //deactivate system bundle
        notifyBundleListeners(4, this, null);
    }

    /**
     * gets the bundle context.
     *
     * @return the bundle context
     */
    @Override
    public BundleContext getContext() {
        return fBundleContext;
    }

    /**
     * notify the bundle listeners.
     * @param type
     * @param bundle
     * @param error
     */
    void notifyBundleListeners(int type, Bundle bundle, Throwable error) {
        // The listener vector is created lazily, so it may still be null here.
        if (fBundleListeners != null) {
            for (int i = 0; i < fBundleListeners.size(); i++) {
                ((BundleListener) fBundleListeners.elementAt(i)).bundleEvent(type, bundle, error);
            }
        }
    }

    /**
     * adds a bundle listener.
     *
     * @param bundle the bundle
     * @param listener the listener
     */
    void addBundleListener(Bundle bundle, BundleListener listener) {
        if (fBundleListeners == null) {
            fBundleListeners = new Vector();
        }
        // Duplicates are ignored by equals, so a listener is notified once per event.
        if (!fBundleListeners.contains(listener)) {
            fBundleListeners.addElement(listener);
        }
    }

    /**
     * removes a bundle listener.
     *
     * @param bundle the bundle
     * @param listener the listener
     */
    void removeBundleListener(Bundle bundle, BundleListener listener) {
        if (fBundleListeners != null) {
            fBundleListeners.removeElement(listener);
        }
    }

    /**
     * gets a property.
     *
     * @param key the key
     *
     * @return the property
     */
    String getProperty(String key) {
        //iterate through registered system info services to see if any overrides a specific system value
        ServiceReference[] infoRefs = fBundleContext.getServiceReferences(SystemInfo.class.getName());
        // The first SystemInfo returning non-null wins; null service objects are skipped.
        String property = null;
        for (int i = 0; i < infoRefs.length; i++) {
            ServiceReference ref = infoRefs[i];
            SystemInfo systemInfo = (SystemInfo) ref.getService();
            property = systemInfo != null ? systemInfo.getProperty(key) : null;
            if (property != null) {
                return property;
            }
        }
        //use java system properties
        return System.getProperty(key);
    }

    /**
     * service registry.
     *
     */
    ServiceRegistry getServiceRegistry() {
        return fServiceRegistry;
    }

    /**
     * gets all bundles.
     *
     * @return all bundles
     */
    Bundle[] getBundles() {
        //return all bundles visible to this bundle
        Bundle[] rc = new Bundle[fBundles.size()];
        fBundles.copyInto(rc);
        return rc;
    }

    /**
     * gets a bundle.
     *
     * @param id the id
     *
     * @return the bundle, null if unavailable
     */
    Bundle getBundle(int id) {
        // Only id 0 resolves; every other id returns null.
        return id == 0 ? this : null;
    }

    /**
     * posts an event.
     *
     * @param bundle target bundle
     * @param event
     */
    void postEvent(Bundle bundle, Event event) {
        //find reference of EventAdmin service
        getEventAdminService(bundle).postEvent(event);
    }

    /**
     * sends an event.
     *
     * @param bundle target bundle
     * @param event
     */
    void sendEvent(Bundle bundle, Event event) {
        getEventAdminService(bundle).sendEvent(event);
    }

    /**
     * convenience method for getting an event admin implementation.
     *
     * @param bundle the bundle
     *
     * @return the event admin, exception if not available
     */
    EventAdmin getEventAdminService(Bundle bundle) {
        ServiceReference execServiceRef = getServiceRegistry().getServiceReference(bundle, EventAdmin.class.getName());
        // Posting or sending events fails with a RuntimeException when no EventAdmin is
        // registered.
        if (execServiceRef == null) {
            throw new RuntimeException("EventAdmin service missing");
        }
        return (EventAdmin) execServiceRef.getService();
    }

}
