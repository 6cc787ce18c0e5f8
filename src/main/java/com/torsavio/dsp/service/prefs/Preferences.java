/*
 * Stores named preference values in memory, keeping each key's value and its TYPE_ code in two
 * parallel tables that every put and remove update together. Typed getters return a stored value
 * only when its recorded type matches, and otherwise fall back to the caller's default. store and
 * restore hand the whole object to the owning PreferencesService when there is one.
 */
package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class which holds the preferences data.
 */
public class Preferences {
	public static final int TYPE_BOOLEAN 		= 0x2;	
	public static final int TYPE_BYTE_ARRAY 	= 0x1;
	public static final int TYPE_INT 			= 0x3;
	public static final int TYPE_LONG 			= 0x4;
	public static final int TYPE_STRING 		= 0x0;

	 private PreferencesService fFactory;
	 
	 private Hashtable fProps;
	 
	 private Hashtable fPropTypes;
	 
	 private String fName;

	 
	 /**
	  * There is no owning service, so store and restore do nothing for this instance.
	  */
	 public Preferences() {
		 this("", null);
	 }
	 
	 Preferences(String name, PreferencesService factory) {
		 fName = name;
		 fFactory = factory;
		 fProps = new Hashtable();
		 fPropTypes = new Hashtable();
	 }

	 /**
	  * The value goes in first. Hashtable throws NullPointerException for a null key or value, so
	  * a null value leaves no type entry behind.
	  */
	 public void putProperty(String key, Object value, int type) {
		 fProps.put(key, value);
		 fPropTypes.put(key, new Integer(type));
	 }

	 public void putString(String key, String value) {
		 putProperty(key, value, TYPE_STRING);
	 }

	 public void putBoolean(String key, boolean value) {
		 putProperty(key, new Boolean(value), TYPE_BOOLEAN);
	 }

	 public void putByteArray(String key, byte[] value) {
		 putProperty(key, value, TYPE_BYTE_ARRAY);
	 }

	 public void putInt(String key, int value) {
		 putProperty(key, new Integer(value), TYPE_INT);
	 } 
	
	 public void putLong(String key, long value) {
		 putProperty(key, new Long(value), TYPE_LONG);
	 }

	 public Object getPropertyValue(String key) {
		 return fProps.get(key);
	 }
	 
	 /**
	  * A key stored under another type yields the default: after putInt("a", 5), getString("a",
	  * "x") returns "x".
	  */
	 public String getString(String key, String def) {
		 return containsPropertyWithType(key, TYPE_STRING) ? (String)getPropertyValue(key) : def;
	 }

	 public boolean getBoolean(String key, boolean def) {
		 return containsPropertyWithType(key, TYPE_BOOLEAN) ? ((Boolean)getPropertyValue(key)).booleanValue() : def;
	 }

	 public byte[] getByteArray(String key, byte[] def) {
		 return containsPropertyWithType(key, TYPE_BYTE_ARRAY) ? (byte[])getPropertyValue(key) : def;
	 }

	 public int getInt(String key, int def) {
		 return containsPropertyWithType(key, TYPE_INT) ? ((Integer)getPropertyValue(key)).intValue() : def;
	 }

	 public long getLong(String key, long def) {
		 return containsPropertyWithType(key, TYPE_LONG) ? ((Long)getPropertyValue(key)).longValue() : def;
	 }

	 /**
	  * Checks presence first because getPropertyType throws IllegalArgumentException for a key
	  * without a recorded type.
	  */
	 boolean containsPropertyWithType(String key, int type) {
		 return containsProperty(key) && type ==  getPropertyType(key);
	 }

	 public boolean containsProperty(String key) {
		 return fProps.containsKey(key);
	 }

	 public void remove(String key) {
		 fProps.remove(key);
		 fPropTypes.remove(key);
	 }

	 public void store() throws IOException {
		 if (fFactory != null) {
			 fFactory.store(this);
		 }
	}

	public void restore() throws IOException {
		if (fFactory != null) {
			fFactory.restore(this);
		}
	}

	public void clear() {
		fProps.clear();
		fPropTypes.clear();
	}
	
	public String getName() {
		return fName;
	}
	
	public Enumeration keys() {
		return fProps.keys();
	}
	
	/**
	 * Throws IllegalArgumentException when the key has no recorded type, that is, when it was
	 * never put or has been removed.
	 */
	public int getPropertyType(String key) {
		Object type = fPropTypes.get(key);
		if (type == null) throw new IllegalArgumentException();
		return ((Integer)type).intValue();
	}
	
	public int size() {
		return fProps.size();
	}
}
