package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * bundle context implementation.
 *
 */
public class BundleContextImpl implements BundleContext {
    /**
     * the bundle of this context.
     */
    private Bundle fBundle;

    /**
     * the framework.
     */
    private Framework fFramework;

    /**
     * the constructor.
     *
     * @param bundle
     * @param fw
     */
    public BundleContextImpl(Bundle bundle, Framework fw) {
        // Every call below passes this bundle to the framework or registry, so registrations and
        // listeners are attributed to the bundle that owns this context.
        fBundle = bundle;
        fFramework = fw;
    }

    /**
     * gets the bundle.
     *
     * @return the bundle
     */
    @Override
    public Bundle getBundle() {
        return fBundle;
    }

    /**
     * gets a specific bundle.
     *
     * @param id the bundle id
     *
     * @return the bundle
     */
    @Override
    public Bundle getBundle(int id) {
        // Delegates to the framework, which resolves only id 0 (itself); any other id yields null.
        return fFramework.getBundle(id);
    }

    /**
     * gets the bundles.
     *
     * @return the bundles
     */
    @Override
    public Bundle[] getBundles() {
        // The array is a fresh copy, so changing it does not alter the framework's bundle list.
        return fFramework.getBundles();
    }

    /**
     * gets a named property.
     *
     * @param key the key
     *
     * @return the property
     */
    @Override
    public String getProperty(String key) {
        // Registered SystemInfo services are asked first, and Java system properties are the
        // fallback.
        return fFramework.getProperty(key);
    }

    /**
     * gets a service by pid.
     *
     * @param pid the pid
     *
     * @return the service reference
     */
    @Override
    public ServiceReference getServiceReferenceByPid(String pid) {
        return fFramework.getServiceRegistry().getServiceReferenceByPid(getBundle(), pid);
    }

    /**
     * gets a service.
     *
     * @param service the service name
     *
     * @return the service reference
     */
    @Override
    public ServiceReference getServiceReference(String service) {
        return fFramework.getServiceRegistry().getServiceReference(getBundle(), service);
    }

   
    /**
     * gets a service.
     *
     * @param service the service name
     *
     * @return the references
     */
    @Override
    public ServiceReference[] getServiceReferences(String service) {
        return fFramework.getServiceRegistry().getServiceReferences(getBundle(), service);
    }

    

    /**
     * gets a service.
     *
     * @param service the service name
     *
     * @return the service, null if no reference is available
     */
    @Override
    public Object getService(String service) {
        // Null when no reference is registered; the reference may instantiate its service lazily
        // on this call.
        ServiceReference ref = getServiceReference(service);
        return ref != null ? ref.getService() : null;
    }

    /**
     * registers a service.
     *
     * @param service the service name
     * @param impl the service implementation
     * @param props the properties
     *
     * @return the service reference
     */
    @Override
    public ServiceReference registerService(String service, Object impl, Hashtable props) {
        // Group id -1 keeps this service out of group sharing, and the pid is left null.
        return registerService(service, impl, props, -1, null);
    }

    /**
     * registers a service.
     *
     * @param service the service name
     * @param impl the service implementation
     * @param props the properties
     * @param groupId
     *
     * @return the service reference
     */
    @Override
    public ServiceReference registerService(String service, Object impl, Hashtable props, int groupId) {
        // Services with the same group id (not -1) and the same class share one instance when
        // resolved.
        return registerService(service, impl, props, groupId, null);
    }

    /**
     * registers a service.
     *
     * @param service the service name
     * @param impl the service implementation
     * @param props the properties
     * @param groupId
     * @param pid
     *
     * @return the service reference
     */
    @Override
    public ServiceReference registerService(String service, Object impl, Hashtable props, int groupId, String pid) {
        // All overloads end here, and the owning bundle is recorded as the registrant.
        return fFramework.getServiceRegistry().registerService(getBundle(), service, impl, props, groupId, pid);
    }

    /**
     * registers a service.
     *
     * @param service the service name
     * @param impl the service implementation
     *
     * @return the service reference
     */
    @Override
    public ServiceReference registerService(String service, Object impl) {
        // Properties are passed as null here.
        return registerService(service, impl, null);
    }

    /**
     * unregisters a service.
     *
     * @param ref the reference to unregister
     */
    @Override
    public void unregisterService(ServiceReference ref) {
        // The bundle is passed so the registry can relate the unregistration to its registrant.
        fFramework.getServiceRegistry().unregisterService(getBundle(), ref);
    }

    /**
     * adds a bundle listener.
     *
     * @param l the listener
     */
    @Override
    public void addBundleListener(BundleListener l) {
        fFramework.addBundleListener(getBundle(), l);
    }

    /**
     * removes a bundle listener.
     *
     * @param l the listener
     */
    @Override
    public void removeBundleListener(BundleListener l) {
        fFramework.removeBundleListener(getBundle(), l);
    }

    /**
     * adds a service listener.
     *
     * @param l the listener
     */
    @Override
    public void addServiceListener(ServiceListener l) {
        // Service listeners live in the registry; bundle listeners are kept by the framework.
        fFramework.getServiceRegistry().addServiceListener(getBundle(), l);

    }

    /**
     * removes a service listener.
     *
     * @param l the listener
     */
    @Override
    public void removeServiceListener(ServiceListener l) {
        fFramework.getServiceRegistry().removeServiceListener(getBundle(), l);
    }

    /**
     * posts an event.
     *
     * @param event
     */
    @Override
    public void postEvent(Event event) {
        // Fails with a RuntimeException if no EventAdmin service is registered.
        fFramework.postEvent(getBundle(), event);
    }

    /**
     * sends an event.
     *
     * @param event
     */
    @Override
    public void sendEvent(Event event) {
        // Same as postEvent, except delivery happens before this call returns.
        fFramework.sendEvent(getBundle(), event);
    }
}
