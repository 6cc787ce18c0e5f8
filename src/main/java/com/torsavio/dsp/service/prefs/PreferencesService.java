package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Service for managing preferences.
 */
public abstract class PreferencesService {
	
	/**
	 * Maps each name to a WeakReference. An unused Preferences can be collected, and the next
	 * request rebuilds it from storage.
	 */
	protected Hashtable fPrefsMap;
	
	protected PreferencesService() {
		fPrefsMap = new Hashtable();
	}

	/**
	 * Method used to restore the preferences from its persistent source.
	 * @param prefs the preferences object
	 * @throws IOException if there is a IOException 
	 */
	protected abstract void restore(Preferences prefs) throws IOException;

	/**
	 * Method used to store the preferences to its persistent source.
	 * @param prefs the preferences object
	 * @throws IOException if there is a IOException 
	 */
	protected abstract void store(Preferences prefs) throws IOException;
	 
   /**
    * Returns a preferences object for a name
    * @param name the name of the preference object to create
    * @return a Preferences object
    * @throws IOException if there is a IOException 
    */
	public Preferences getPreferences(String name) throws IOException {
		// A cleared reference counts as a miss. Callers asking for the same name share one
		// instance while it stays reachable.
		WeakReference ref = (WeakReference)fPrefsMap.get(name);
		Preferences prefs = null;
		if (ref != null) {
			prefs = (Preferences)ref.get ();
		}
		if (prefs == null) {
			prefs = new Preferences(name, this);
			// Restore runs before caching. If it throws, nothing is cached and the next call tries
			// again.
			prefs.restore();
			fPrefsMap.put(name, new WeakReference(prefs));
		}
		return prefs;     
   }

 	/**
	 * Remove a preferences associated with the specified name.
	 * @param name the name of the preferences object to remove
	 * @throws IOException if there is a IOException 
	 */
	public abstract void removePreferences(String name) throws IOException;

}
