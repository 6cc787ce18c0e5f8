package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceListener;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class that is the 'database' of all the registered services. Bundles use it
 * to make their services available to all other bundles in the framework, to
 * look services up and to listen for service changes.
 */

public class ServiceRegistry implements BundleListener {
    /**
     * Listeners are stored flat in fListeners as bundle/listener pairs. The offsets pick an
     * element within a pair, and the increment steps to the next pair. For example, the second
     * pair's listener sits at index 2 + 1 = 3.
     */
    private static final int LISTENER_BUNDLE_OFFSET = 0;
    private static final int LISTENER_OBJECT_OFFSET = 1;
    private static final int LISTENER_INCREMENT = 2;

    // The table maps a String key to a vector; the key is the service
    // name, the vector contains all the ServiceReference instances
    // for the key, sorted by ranking
    private Hashtable fRegistry;

    // Guards reordering of the service reference vectors
    protected final Object SERVICE_INSTANTIATION_LOCK = new Object();

    public ServiceRegistry() {
        fRegistry = new Hashtable();
    }

    // Register a new service for the specified bundle. Throws an
    // IllegalArgumentException if the pid is already used by a registered
    // service. If an equal service instance is already registered in the same
    // group, that instance is reused for the new reference.
    public ServiceReference registerService(Bundle bundle, String clazz,
            Object service, Hashtable properties, int groupId, String pid) {
        // Create the vector which will contain all the service
        // reference objects for this name
        Vector services;
        synchronized (fRegistry) {
            services = (Vector) fRegistry.get(clazz);
            // The vector is stored before the pid check, so a rejected registration still leaves an
            // empty entry for clazz. getServiceReference treats an empty vector the same as no
            // service.
            if (services == null) {
                services = new Vector();
                fRegistry.put(clazz, services);
            }
        }

        // Check if the pid is already being used, and if so throw exception
        if (pid != null) {
            // The bundle argument is not used here, so the pid must be unique across every service
            // of every name, not only within this bundle.
            ServiceReference[] refs = getAllServiceReferences(bundle);
            for (int i = refs.length - 1; i >= 0; i--) {
                if (pid.equals(refs[i].getServicePid())) {
                    StringBuffer sb = new StringBuffer(50);
                    sb.append("pid already in use by registered service: ")
                            .append(refs[i].getServiceName())
                            .append(' ')
                            .append(refs[i].getService().getClass()
                                    .getName());
                    throw new IllegalArgumentException(sb.toString());
                }
            }
        }

        // Reuse an already registered equal service instance, if any
        Object equalService = getEqualsService(service, groupId);
        // Ids follow registration order and break ranking ties, so a later registration sorts
        // after an earlier one of equal ranking.
        ServiceReferenceImpl serviceReference = new ServiceReferenceImpl(
                groupId, nextServiceId(), clazz,
                (equalService != null) ? equalService : service, bundle,
                (properties != null) ? properties : new Hashtable(), this, pid);
        placeReferenceByRanking(services, serviceReference);
        // Listeners get event type 1 only after the reference is in its vector, so a lookup made
        // from a listener finds it.
        notifyServiceListeners(1, serviceReference);

        return serviceReference;
    }

    // When the system bundle (id 0) reports event type 2, instantiate the
    // services flagged to be initialized on start
    public void bundleEvent(int type, Bundle bundle, Throwable t) {
        // Only event type 2 from the system bundle triggers eager start. The property must be
        // Boolean.TRUE; a String "true" does not match.
        if (bundle.getId() == 0 && type == 2) {
            Enumeration en = fRegistry.elements();
            while (en.hasMoreElements()) {
                Vector services = (Vector) en.nextElement();
                for (int i = services.size() - 1; i >= 0; i--) {
                    ServiceReferenceImpl ref = (ServiceReferenceImpl) services
                            .elementAt(i);
                    if (Boolean.TRUE.equals(ref
                            .getProperty("service.init.on.start"))) {
                        ref.getService();
                    }
                }
            }
        }
    }

    // see placeReferenceByRanking(Vector)
    protected void placeReferenceByRanking(String clazz,
            ServiceReference serviceReference) {
        // This re-sorts a reference whose ranking may have changed. It is removed and reinserted
        // under one lock so no other re-sort sees it missing. If there is no vector for clazz, the
        // reference is not added.
        synchronized (SERVICE_INSTANTIATION_LOCK) {
            Vector services = (Vector) fRegistry.get(clazz);
            if (services != null) {
                services.removeElement(serviceReference);
                placeReferenceByRanking(services, serviceReference);
            }
        }
    }

    // Add the ServiceReference to the vector ordered by descending ranking,
    // then by ascending service id
    private void placeReferenceByRanking(Vector services,
            ServiceReference serviceReference) {
        // Example: a vector holds rank 5/id 3, rank 5/id 7, rank 0/id 1. Inserting rank 5/id 4
        // lands at index 1. The lock is reentrant, so entering it from the public overload is
        // allowed.
        synchronized (SERVICE_INSTANTIATION_LOCK) {
            int index = -1;
            for (int i = 0; i < services.size(); i++) {
                ServiceReference anotherReference = (ServiceReference) services
                        .elementAt(i);
                if (anotherReference.getServiceRanking() < serviceReference
                        .getServiceRanking()) {
                    index = i;
                    break; // Add it before this one
                }
                if (anotherReference.getServiceRanking() == serviceReference
                        .getServiceRanking()
                        && anotherReference.getServiceId() > serviceReference
                                .getServiceId()) {
                    index = i;
                    break; // Put it here;
                }
            }

            if (index >= 0)
                services.insertElementAt(serviceReference, index);
            else
                services.addElement(serviceReference);
        }
    }

    // Remove a service from the repository (from the context that is
    // unregisering it)
    public void unregisterService(Bundle bundle, ServiceReference reference) {
        // Listeners hear event type 4 while the reference is still in its vector. This runs before
        // the removal check below.
        notifyServiceListeners(4, reference);

        Vector services = (Vector) fRegistry.get(reference.getServiceName());
        // removeElement matches by equals. An absent vector or an absent reference both throw.
        if (services == null || !services.removeElement(reference)) {
            throw new RuntimeException("service already unregistered");
        }
    }

    // Remove all services from any registry, which have been registered by a
    // specific bundle (i.e. when stopping the bundle
    public void unregisterServices(Bundle bundle) {
        String clazz;
        Enumeration en = fRegistry.keys();
        while (en.hasMoreElements()) {
            clazz = (String) en.nextElement();
            Vector services = (Vector) fRegistry.get(clazz);
            // The loop runs backwards so removeElementAt(i) shifts only entries already visited.
            // Emptied vectors stay in the table.
            for (int i = services.size() - 1; i >= 0; i--) {
                if (((ServiceReference) services.elementAt(i)).getBundle()
                        .equals(bundle)) {
                    notifyServiceListeners(4,
                            (ServiceReference) services.elementAt(i));
                    services.removeElementAt(i);
                }
            }
        }
    }

    // if clazz.length==0 then get all the registered services
    public ServiceReference[] getServiceReferences(Bundle bundle, String clazz) {
        ServiceReference[] result;
        // A null clazz throws NullPointerException. The empty-name result is grouped by name in
        // Hashtable order, not ranked as a whole.
        if (clazz.length() == 0) {
            result = getAllServiceReferences(bundle);
        } else {
            result = NO_REFERENCES;
            Vector references = (Vector) fRegistry.get(clazz);
            if (references != null) {
                // Callers get a copy, so changing the array does not alter the registry's order.
                result = new ServiceReference[references.size()];
                references.copyInto(result);
            }
        }
        return result;
    }

    // Get all the registered services
    private ServiceReference[] getAllServiceReferences(Bundle bundle) {
        // The bundle argument does not filter the result.
        Vector refs = new Vector();
        Enumeration keys = fRegistry.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Vector references = (Vector) fRegistry.get(key);
            if (references != null) {
                for (int i = 0; i < references.size(); i++)
                    refs.addElement(references.elementAt(i));
            }
        }

        ServiceReference[] result = new ServiceReference[refs.size()];
        refs.copyInto(result);
        return result;
    }

    // Get a service reference for the specific service name
    public ServiceReference getServiceReference(Bundle bundle, String clazz) {
        ServiceReference result = null;
        Vector references = (Vector) fRegistry.get(clazz);
        // Element 0 has the highest ranking, and the lowest id among ties.
        if (references != null && references.size() > 0)
            result = (ServiceReference) references.elementAt(0);
        return result;
    }

    // Get a registered service by its pid
    public ServiceReference getServiceReferenceByPid(Bundle bundle, String pid) {
        // A null pid returns null. Within each name the scan runs from the end, and names are
        // visited in Hashtable order.
        if (pid != null) {
            Vector selectedServices = new Vector();
            String clazz;
            Enumeration keys = fRegistry.keys();
            while (keys.hasMoreElements()) {
                clazz = (String) keys.nextElement();
                Vector references = (Vector) fRegistry.get(clazz);
                if (references != null) {
                    // finish with the first service match
                    for (int i = references.size() - 1; i >= 0; i--) {
                        ServiceReference reference = (ServiceReference) references
                                .elementAt(i);
                        if (pid.equals(reference.getServicePid())) {
                            return reference;
                        }
                    }
                }
            }
        }
        return null;
    }

    // Add a listener for the changes in the service database
    public void addServiceListener(Bundle bundle, ServiceListener listener) {
        if (fListeners == null) {
            fListeners = new Vector();
        }
        // A pair is a duplicate only if both the bundle and the listener are the same objects. The
        // same listener added under another bundle is stored again and notified twice.
        for (int i = 0; i < fListeners.size(); i += LISTENER_INCREMENT) {
            if (bundle == (Bundle) fListeners
                    .elementAt(i + LISTENER_BUNDLE_OFFSET)
                    && listener == (ServiceListener) fListeners
                            .elementAt(i + LISTENER_OBJECT_OFFSET)) {
                return;
            }
        }
        fListeners.addElement(bundle);
        fListeners.addElement(listener);
    }

    // Unregister a listener for the changes in the database
    public void removeServiceListener(Bundle bundle, ServiceListener listener) {
        if (fListeners != null) {
            // i starts at the last pair's bundle slot. Removing twice at i works because the first
            // removal shifts the listener down into i.
            for (int i = fListeners.size() - LISTENER_INCREMENT; i >= 0; i -= LISTENER_INCREMENT) {
                if (bundle == (Bundle) fListeners
                        .elementAt(i + LISTENER_BUNDLE_OFFSET)
                        && listener == (ServiceListener) fListeners
                                .elementAt(i + LISTENER_OBJECT_OFFSET)) {
                    fListeners.removeElementAt(i);
                    fListeners.removeElementAt(i);
                    return;
                }
            }
        }
    }

    // Remove all services listeners subscribed by the bundle (used when the
    // bundle is stopped)
    public void removeServiceListeners(Bundle bundle) {
        if (fListeners != null) {
            // Walking backwards by whole pairs means removing a pair never skips a pair not yet
            // checked.
            for (int i = fListeners.size() - LISTENER_INCREMENT; i >= 0; i -= LISTENER_INCREMENT) {
                if (bundle == (Bundle) fListeners
                        .elementAt(i + LISTENER_BUNDLE_OFFSET)) {
                    fListeners.removeElementAt(i);
                    fListeners.removeElementAt(i);
                }
            }
        }
    }

    // Helper used to notifies the service listeners, about service changes
    private void notifyServiceListeners(int eventType,
            ServiceReference serviceReference) {
        if (fListeners != null) {
            // Listeners run on the caller's thread. An exception from a listener propagates to the
            // register or unregister call.
            for (int i = 0; i < fListeners.size(); i += LISTENER_INCREMENT) {
                ((ServiceListener) fListeners.elementAt(i
                        + LISTENER_OBJECT_OFFSET)).serviceEvent(eventType,
                        serviceReference);
            }
        }
    }

    // Get the registered service instance which equals the given one within
    // the given group
    public Object getEqualsService(Object service, int serviceGroupId) {
        String clazz;
        Vector references;
        ServiceReferenceImpl ref;

        // The first match in Hashtable key order is returned. On null, registerService uses the
        // instance it was given.
        Enumeration keys = fRegistry.keys();
        while (keys.hasMoreElements()) {
            clazz = (String) keys.nextElement();
            references = (Vector) fRegistry.get(clazz);
            if (references != null) {
                for (int i = references.size() - 1; i >= 0; i--) {
                    ref = (ServiceReferenceImpl) references.elementAt(i);
                    if (ref.isServiceInstanceEqualsTo(service, serviceGroupId)) {
                        return ref.getService();
                    }
                }
            }
        }
        return null;
    }

    // The listeners, stored as consecutive bundle/listener pairs
    private Vector fListeners;

    // Unique number incremented for each service and assigned as the service id
    private int fNextServiceId;

    // Hand out the next service id
    private int nextServiceId() {
        synchronized (SERVICE_INSTANTIATION_LOCK) {
            return fNextServiceId++;
        }
    }

    // Return this array if there is no registered service
    private static final ServiceReference[] NO_REFERENCES = new ServiceReference[0];
}
