/*
 * Serves system properties by key. They are read once at start from the system.properties file in
 * the app's assets; getProperty returns null for a missing key and has nothing to read from until
 * start has run.
 */
package com.torsavio.android.dsp.sysinfo;

import android.content.Context;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.InputStream;
import java.util.Properties;

public class AndroidAssetsSystemInfo implements SystemInfo, BundleActivator {

  private static final String SYSTEM_INFO_FILE_NAME = "system.properties";
  private Properties fSystemInfoProperties;

  public String getProperty(String key) {
    return (fSystemInfoProperties.getProperty(key));
  }

  public void start(BundleContext context) throws Exception {

    Context androidContext = (Context) context.getService(Context.class.getName());
    // Opening the asset throws if the file is absent, so start fails before any properties object
    // is created.
    InputStream istr = androidContext.getResources().getAssets().open(SYSTEM_INFO_FILE_NAME);

    try {
      fSystemInfoProperties = new Properties();
      fSystemInfoProperties.load(istr);
    } finally {
      if (istr != null) {
        istr.close();
      }
    }

  }

  public void stop(BundleContext context) throws Exception {
    //Nothing to do
  }

}
