package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Hashtable;

/**
 * service reference implementation.
 *
 */
public class ServiceReferenceImpl implements ServiceReference {
    /**
     * the service name.
     */
    private final String fName;

    /**
     * Group id -1 excludes this reference from sharing an instance by class.
     */
    private final int fGroupId;

    /**
     * May be null when registered without a pid.
     */
    private final String fPid;

    /**
     * the service id.
     */
    private final int fId;

    /**
     * the registering bundle.
     */
    private final Bundle fBundle;

    /**
     * the service or service factory object or service class to instantiate
     */
    private Object fService;

    /**
     * the service properties.
     */
    private Hashtable fProperties;

    /**
     * the service ranking.
     */
    private int fRanking;

    /**
     * the service registry.
     */
    private final ServiceRegistry fServiceRegistry;

    /**
     * the constructor.
     *
     * @param groupId the group id
     * @param id the id
     * @param name the name
     * @param service the service object or the name of the class to instantiate on demand
     * @param bundle the bundle
     * @param properties the properties
     * @param serviceRegistry the service registry
     * @param pid the pid
     */
    public ServiceReferenceImpl(int groupId, int id, String name, Object service, Bundle bundle, Hashtable properties,
        ServiceRegistry serviceRegistry, String pid) {
        this.fGroupId = groupId;
        this.fPid = pid;
        this.fId = id;
        this.fName = name;
        this.fBundle = bundle;
        // A String here means a class name not yet instantiated, so a service object that is
        // itself a String is treated as a class name.
        this.fService = service;
        // The table passed in is stored as-is, so setProperty changes it for every holder.
        this.fProperties = properties;
        this.fServiceRegistry = serviceRegistry;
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
     * gets a property.
     *
     * @param key the key
     *
     * @return the property
     */
    @Override
    public Object getProperty(String key) {
        return fProperties.get(key);
    }

    /**
     * sets a property.
     *
     * @param key the key
     * @param value the value
     */
    @Override
    public void setProperty(String key, Object value) {
        fProperties.put(key, value);
    }

    /**
     * gets the service.
     *
     * @return the service
     */
    @Override
    public Object getService() {
        // check if service implementation has been instantiated yet
        if (!isServiceInstantiated()) {
            // A lock shared by all references lets two references with the same group and class
            // settle on one instance.
            synchronized (fServiceRegistry.SERVICE_INSTANTIATION_LOCK) {
                // check if there is a service with the same instance and group id
                // if yes then return this one otherwise instantiate a new one
                Object eqService = fServiceRegistry.getEqualsService(fService, getServiceGroupId());
                // Null means no instantiated service with an equal group and class exists yet.
                if (eqService == null) {
                    // instantiate a new service
                    instantiateService();
                } else {
                    // use an existing one
                    fService = eqService;
                }
            }
        }

        // if the return value is of type service factory then get from factory
        if (!isServiceInstantiated()) {
            return null;
        }
        return fService instanceof ServiceFactory ? ((ServiceFactory) fService).getService() : fService;
    }

    private void instantiateService() {
        try {
            // Needs a public no-argument constructor; the activator starts with the registering
            // bundle's context before fService is replaced.
            Object service = Class.forName((String) fService).newInstance();
            // start service implementation if it implements BundleActivator
            if (service instanceof BundleActivator) {
                ((BundleActivator) service).start(fBundle.getContext());
            }
            fService = service;
        } catch (Exception e) {
            // On failure fService stays the class name, so this call returns null and the
            // next call retries.
            e.printStackTrace();
        }
    }

    /**
     * gets the servicegroupid.
     *
     * @return the servicegroupid
     */
    @Override
    public int getServiceGroupId() {
        return fGroupId;
    }

    /**
     * tells if the service instance of this reference equals the given service.<br>
     * Only an instantiated service is compared. It matches if it is the same instance, or if both group ids are the
     * same (and not -1) and the given service, or the given class name, has the same class as the service instance.
     *
     * @param service the service or the class name of the service
     * @param groupId the group id
     *
     * @return true - if the service matches, false - otherwise
     */
    public boolean isServiceInstanceEqualsTo(Object service, int groupId) {
        // An uninstantiated reference never matches.
        if (isServiceInstantiated()) {
            if (service == fService) {
                return true;
            }
            // if group ids are provided for both services and they are the same then check them by class name
            if ((-1 != fGroupId) && (fGroupId == groupId)) {
                if (service instanceof String) {
                    return fService.getClass().getName().equals(service);
                } else {
                    return fService.getClass().getName().equals(service.getClass().getName());
                }
            }
        }
        return false;
    }

    private boolean isServiceInstantiated() {
        return !(fService instanceof String);
    }

    /**
     * gets the using bundles.
     *
     * @return the using bundles
     */
    @Override
    public Bundle[] getUsingBundles() {
        // Always null, never an empty array.
        return null;
    }

    /**
     * no more using the service.
     */
    @Override
    public void ungetService() {
    }

    /**
     * gets the id.
     *
     * @return the id
     */
    @Override
    public int getServiceId() {
        return fId;
    }

    /**
     * gets the name
     *
     * @return the name
     */
    @Override
    public String getServiceName() {
        return fName;
    }

    /**
     * gets the service ranking.
     *
     * @return the ranking
     */
    @Override
    public int getServiceRanking() {
        return fRanking;
    }

    /**
     * sets the ranking.
     *
     * @param ranking the ranking
     */
    @Override
    public void setServiceRanking(int ranking) {
        // The registry re-places this reference only when the ranking actually changes.
        if (ranking != fRanking) {
            fRanking = ranking;
            // update service registry
            fServiceRegistry.placeReferenceByRanking(fName, this);
        }
    }

    /**
     * gets the service pid.
     *
     * @return the pid
     */
    @Override
    public String getServicePid() {
        return fPid;
    }
}
