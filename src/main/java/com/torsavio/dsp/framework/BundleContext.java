/*
 * Declares a bundle's view of the framework: lookup of bundles and properties, service
 * registration and lookup by name or pid, listener registration, and posting or sending events.
 */
package com.torsavio.dsp.framework;

import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public interface BundleContext
{
    public Bundle getBundle();

    public Bundle getBundle(int bundleId);

    public Bundle[] getBundles();

    public String getProperty(String propertyName);

    public Object getService(String servicePid);

    public ServiceReference getServiceReference(String serviceName);

    public ServiceReference getServiceReferenceByPid(String servicePid);

    public ServiceReference[] getServiceReferences(String serviceName);

    public ServiceReference registerService(String serviceName, Object serviceObject);

    /**
     * Each overload adds one more attribute: first a property table, then a ranking, then a pid of
     * the kind getServiceReferenceByPid takes.
     */
    public ServiceReference registerService(String serviceName, Object serviceObject,
            Hashtable properties);

    public ServiceReference registerService(String serviceName, Object serviceObject,
            Hashtable properties, int serviceRanking);

    public ServiceReference registerService(String serviceName, Object serviceObject,
            Hashtable properties, int serviceRanking, String servicePid);

    /**
     * Takes a ServiceReference, the type that every registerService overload returns.
     */
    public void unregisterService(ServiceReference serviceRef);

    public void addBundleListener(BundleListener bundleListener);

    public void removeBundleListener(BundleListener bundleListener);  

    public void addServiceListener(ServiceListener servListener);

    public void removeServiceListener(ServiceListener servListener);

    public void postEvent(Event event);
    
    public void sendEvent(Event event);
    
} // BundleContext
