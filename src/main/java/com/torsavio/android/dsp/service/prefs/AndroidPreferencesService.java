/*
 * Backs StreamPreferencesService with the app's private files: each storage name is a file name
 * that is opened, written or deleted through the Android Context that start looks up. start must
 * therefore run before any stream or removal call.
 */
package com.torsavio.android.dsp.service.prefs;

import android.content.Context;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.StreamPreferencesService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidPreferencesService extends StreamPreferencesService implements
    BundleActivator {

  private Context fAndroidContext;

  protected InputStream getInputStream(String storageName) throws IOException {
    try {
      return fAndroidContext.openFileInput(storageName);
    } catch (NullPointerException ex) {
      throw new FileNotFoundException("The file " + storageName + " not exists.");
    }
  }

  protected OutputStream getOutputStream(String storageName) throws IOException {
    // MODE_PRIVATE creates or overwrites the file, readable only by this app.
    return fAndroidContext.openFileOutput(storageName, Context.MODE_PRIVATE);
  }

  public void removePreferences(String name) throws IOException {
    fAndroidContext.deleteFile(name);
  }

  public void start(BundleContext context) throws Exception {
    fAndroidContext = (Context) context.getService(Context.class.getName());
  }

  public void stop(BundleContext context) throws Exception {
    //Nothing to do
  }

}
