/*
 * Stores Storable objects and raw byte arrays as named byte-array entries in a Preferences node
 * obtained from the platform PreferencesService. open(String) must run first to select the node,
 * and every other storage call goes through checkIfPreferencesOpened, which throws
 * SettingsStorageException until then. As a ServiceFactory, the instance the framework starts gets
 * the PreferencesService in start(), and getService hands each requester a new instance that
 * shares that service but has its own node and buffers. Objects are serialized through DataOutput
 * and read back through DataInput, and close() only persists through save().
 */
package com.torsavio.sync.glue.settings;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Implements the SettingsStorage interface using DSP Preferences service.
 */
public class SettingsStorageService
    implements SettingsStorage, ServiceFactory, BundleActivator
{
    /**
     * The node chosen by open(String); it stays null until then, which checkIfPreferencesOpened
     * treats as not opened.
     */
    protected Preferences fPreferences;
    protected PreferencesService fPreferencesService;

    /**
     * Reusable serialization buffer, created on the first set(String, Storable) and kept per
     * instance; fDataOutputStream writes into fByteArrayOutputStream.
     */
    private DataOutputStream fDataOutputStream;
    private ByteArrayOutputStream fByteArrayOutputStream;

    public SettingsStorageService()
    {
    }

    /**
     * Used by getService so that each handed-out instance carries the PreferencesService captured
     * in start().
     */
    protected SettingsStorageService(PreferencesService prefService)
    {
        fPreferencesService = prefService;
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#clear()
     */
    public void clear() throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        fPreferences.clear();
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#close()
     */
    public void close() throws SettingsStorageException
    {
        save();
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#delete(String)
     */
    public void delete(String name) throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        fPreferences.remove(name);
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#get(String, Storable)
     */
    public Storable get(String key, Storable storable) throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        // Works on a copy, so the caller's storable is never filled in; if the key is absent the
        // copy is returned exactly as getCopy produced it.
        Storable copy = storable.getCopy();
        if (fPreferences.containsProperty(key))
        {
            byte[] bytes = fPreferences.getByteArray(key, null);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            DataInput dataInputStream = new DataInputStream(byteArrayInputStream);
            copy.readExternal(dataInputStream);
        }
        return copy;
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#get(String)
     */
    public byte[] get(String name) throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        // A missing name yields an empty array rather than null.
        return fPreferences.getByteArray(name, new byte[0]);
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#names()
     */
    public Enumeration names() throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        return fPreferences.keys();
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#open(String)
     */
    public void open(String source) throws SettingsStorageException
    {
        try
        {
            // Replaces any node opened by an earlier call on this instance.
            fPreferences = fPreferencesService.getPreferences(source);
        }
        catch (IOException e)
        {
            throw new SettingsStorageException("error reading preferences", e);
        }
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#save()
     */
    public void save() throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        try
        {
            fPreferences.store();
        }
        catch (IOException e)
        {
            throw new SettingsStorageException("error storing", e);
        }
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#set(String, Storable)
     */
    public void set(String key, Storable storable) throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        // A null stream means first use; both buffer objects are created together so the data
        // stream always writes into the byte buffer read below.
        if (fDataOutputStream == null)
        {
            fByteArrayOutputStream = new ByteArrayOutputStream();
            fDataOutputStream = new DataOutputStream(fByteArrayOutputStream);
        }
        // Resetting before writing drops any bytes a previous writeExternal left behind by
        // throwing midway, so they cannot prefix this value.
        fByteArrayOutputStream.reset();
        storable.writeExternal(fDataOutputStream);
        set(key, fByteArrayOutputStream.toByteArray());
        fByteArrayOutputStream.reset();
    }

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#set(String, byte[])
     */
    public void set(String key, byte[] bytes) throws SettingsStorageException
    {
        checkIfPreferencesOpened();
        fPreferences.putByteArray(key, bytes);
    }

    /**
     * Called first by every storage method except open, so use before open fails with a
     * SettingsStorageException.
     */
    private void checkIfPreferencesOpened() throws SettingsStorageException
    {
        if (fPreferences == null)
        {
            throw new SettingsStorageException("call to preferences before calling open(String)");
        }
    }

    public Object getService()
    {
        // Each consumer gets its own instance, so opened nodes and buffers are not shared between
        // consumers.
        return new SettingsStorageService(fPreferencesService);
    }

    public void ungetService(Object service)
    {
    }

    /* (non-Javadoc)
     * @see com.torsavio.dsp.framework.BundleActivator#start(com.torsavio.dsp.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // Only the activator instance receives the service here; getService then passes it to each
        // new instance.
        fPreferencesService = (PreferencesService)context.getService(
            PreferencesService.class.getName());
    }

    public void stop(BundleContext context) throws Exception {}

    /* (non-Javadoc)
     * @see com.torsavio.syncml.sdk.settingsstorage.SettingsStorage#size()
     */
    public int size() throws SettingsStorageException {
        checkIfPreferencesOpened();
        return fPreferences.size();
    }
}
