/*
 * Supplies the sync engine's configuration and device details. The codec factories are built
 * inline. The database factory, device information, settings storage and transport are looked up
 * as services in the bundle context, and device details are read as properties of that context.
 * start has to run first so the context is set: before that, getSettings and getTransport return
 * null, and the other lookups and property getters need the context. Service Class objects are
 * loaded once by name and cached in static fields shared by every instance.
 */
package com.torsavio.sync.glue.configurator;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;
import com.torsavio.syncml.sdk.transport.Transport;

/**
 * Glue between sp components and the syncml engine's configuration-handling classes.
 */
public class ConfigurationService implements Configuration, DeviceInformation, BundleActivator {

    /**
     * Default returned by getMaxMsgSize whenever fMaxMsgSize is 0.
     */
    private static final int MAX_MESSAGE_SIZE = 10000;
    /**
     * 0 means unset, so setMaxMsgSize(0) brings back the default of 10000.
     */
    private int fMaxMsgSize = 0;
    /**
     * Lazily filled caches of the service interface classes; only their names are used, as service
     * lookup keys.
     */
    static Class transportClass;
    static Class settingsStorageClass;
    static Class databaseFactoryClass;
    static Class deviceInformationClass;

    public ContentCodecFactory getContentCodecFactory() {
        return new ContentCodecFactory() {
            public ContentCodec getCodec(int dataClass) throws ConfigurationException {
                // Only dataclass 1 (contacts) has a codec, and each call returns a new
                // VersitCodecContacts; getCodec(2), for example, throws "Unsupported dataclass".
                switch (dataClass) {
                    // contacts
                    case 1:
                        return new VersitCodecContacts();
                }
                throw new ConfigurationException("Unsupported dataclass");
            }
        };
    }

    /**
     * Utility method for allowing class loading errors to be rethrown
     * as NoClassDefFoundError errors.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrows as an Error so callers need no throws clause; the message carries over.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public DatabaseFactory getDatabaseFactory() {
        DatabaseFactory factory = null;
        Class temp;
        BundleContext context = fContext;
        // The first call loads and caches the class, and later calls reuse it.
        if (databaseFactoryClass == null) {
            temp = loadClass("com.torsavio.syncml.sdk.database.DatabaseFactory");
            databaseFactoryClass = temp;
        } else {
            temp = databaseFactoryClass;
        }
        ServiceReference reference = context.getServiceReference(temp.getName());
        // With no registered service the method returns null, not an exception.
        if (reference != null) {
            factory = (DatabaseFactory) reference.getService();
        }
        return factory;
    }

    public DeviceInformation getDeviceInfo() {
        DeviceInformation device = null;
        BundleContext context = fContext;
        Class clz;
        if (deviceInformationClass == null) {
            clz = loadClass("com.torsavio.syncml.sdk.configurator.DeviceInformation");
            deviceInformationClass = clz;
        } else {
            clz = deviceInformationClass;
        }
        // Returns whatever service is registered under the DeviceInformation name, which need not
        // be this object even though it implements that interface.
        ServiceReference reference = context.getServiceReference(clz.getName());
        if (reference != null) {
            device = (DeviceInformation) reference.getService();
        }
        return device;
    }

    public ProtocolCodecFactory getProtocolCodecFactory() {
        return new ProtocolCodecFactory() {
            public ProtocolCodec getCodec(String contentType, int version) throws ConfigurationException {
                // Only version 2 selects the SyncML 1.2 factory, which receives the content type;
                // any other version throws.
                switch (version) {
                    case 2:
                        ProtocolCodecFactorySyncML12 factory = new ProtocolCodecFactorySyncML12();
                        return factory.getCodec(contentType);
                }
                throw new ConfigurationException("Unsupported SyncML version");
            }
        };
    }

    public SettingsStorage getSettings() {
        SettingsStorage settings = null;
        Class clz;
        // Without a context from start, this returns null instead of failing.
        if (fContext != null) {
            BundleContext context = fContext;
            if (settingsStorageClass == null) {
                clz = loadClass("com.torsavio.syncml.sdk.settingsstorage.SettingsStorage");
                settingsStorageClass = clz;
            } else {
                clz = settingsStorageClass;
            }
            ServiceReference ref = context.getServiceReference(clz.getName());
            if (ref != null) {
                settings = (SettingsStorage) ref.getService();
            }
        }
        return settings;
    }

    public Transport getTransport() {
        Transport transport = null;
        Class clz;
        if (fContext != null) {
            BundleContext context = fContext;
            if (transportClass == null) {
                clz = loadClass("com.torsavio.syncml.sdk.transport.Transport");
                transportClass = clz;
            } else {
                clz = transportClass;
            }
            ServiceReference ref = context.getServiceReference(clz.getName());
            if (ref != null) {
                transport = (Transport) ref.getService();
            }
        }
        return transport;
    }

    public String getBaseModel() {
        // The model, base model and software version keys carry a syncplatform_ prefix, while the
        // id, type, hardware and manufacturer keys match SystemInfo's unprefixed names.
        return fContext.getProperty("syncplatform_device_base_model");
    }

    public String getDeviceId() {
        return fContext.getProperty("device_id");
    }

    public String getDeviceType() {
        return fContext.getProperty("device_type");
    }

    public String getHardwareVersion() {
        return fContext.getProperty("device_hardware_version");
    }

    public String getManufacturer() {
        return fContext.getProperty("device_manufacturer");
    }

    public int getMaxMsgSize() {
        // For example, with no setter call this returns 10000, and after setMaxMsgSize(4000) it
        // returns 4000.
        if (fMaxMsgSize == 0) {
            return MAX_MESSAGE_SIZE;
        }
        return fMaxMsgSize;
    }

    public void setMaxMsgSize(int maxMsgSize) {
        this.fMaxMsgSize = maxMsgSize;
    }

    public String getModel() {
        return fContext.getProperty("syncplatform_device_model");
    }

    public String getSoftwareVersion() {
        return fContext.getProperty("syncplatform_device_software_version");
    }

    /**
     * Always reports UTC support.
     */
    public boolean isUTCSupported() {
        return true;
    }

    private BundleContext fContext;

    /**
     * Stores the context that every lookup and property getter reads.
     */
    public void start(BundleContext context) throws Exception {
        this.fContext = context;
    }

    /**
     * Leaves fContext set and releases nothing.
     */
    public void stop(BundleContext context) throws Exception {
    }
}
