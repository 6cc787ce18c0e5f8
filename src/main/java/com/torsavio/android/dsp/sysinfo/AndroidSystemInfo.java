package com.torsavio.android.dsp.sysinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * Answers the SystemInfo.DEVICE_* keys from the device; every other key gives null. Registered
 * with the lowest rank, so the session and system.properties override any of its values.
 */
public class AndroidSystemInfo implements SystemInfo, BundleActivator {

  private static final String TAG = "DSP";
  private static final String DEFAULT_SOFTWARE_VERSION = "0";
  private static final String DEVICE_TYPE_VALUE = "smartphone";

  private Context fAndroidContext;
  private String fDeviceId;
  private String fSoftwareVersion = DEFAULT_SOFTWARE_VERSION;

  /**
   * The phone number, subscriber id and network type are read on each call, since the SIM may
   * change while the service runs. Never throws: a denied permission gives null.
   */
  public String getProperty(String key) {
    if (key == null) {
      return null;
    }
    try {
      if (DEVICE_ID.equals(key)) {
        return fDeviceId;
      } else if (DEVICE_SOFTWARE_VERSION.equals(key)) {
        return fSoftwareVersion;
      } else if (DEVICE_MANUFACTURER.equals(key)) {
        return Build.MANUFACTURER;
      } else if (DEVICE_MODEL.equals(key)) {
        return Build.MODEL;
      } else if (DEVICE_HARDWARE_VERSION.equals(key)) {
        return Build.HARDWARE;
      } else if (DEVICE_TYPE.equals(key)) {
        return DEVICE_TYPE_VALUE;
      } else if (DEVICE_MDN.equals(key)) {
        TelephonyManager tm = getTelephonyManager();
        return tm != null ? tm.getLine1Number() : null;
      } else if (DEVICE_IMSI.equals(key)) {
        TelephonyManager tm = getTelephonyManager();
        return tm != null ? tm.getSubscriberId() : null;
      } else if (DEVICE_NETWORK_TYPE.equals(key)) {
        TelephonyManager tm = getTelephonyManager();
        int phoneType = tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
          return NETWORK_TYPE_GSM;
        } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
          return NETWORK_TYPE_CDMA;
        }
        return NETWORK_TYPE_UNKNOWN;
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "AndroidSystemInfo: cannot read " + key + ": " + e);
    }
    return null;
  }

  /**
   * Reads the device id and the software version once. Does not throw, so the service stays
   * usable when a permission is missing.
   */
  public void start(BundleContext context) throws Exception {
    try {
      fAndroidContext = (Context) context.getService(Context.class.getName());
    } catch (RuntimeException e) {
      Log.w(TAG, "AndroidSystemInfo: no Android context: " + e);
    }
    fDeviceId = readDeviceId();
    fSoftwareVersion = readSoftwareVersion();
  }

  public void stop(BundleContext context) throws Exception {
    //Nothing to do
  }

  private TelephonyManager getTelephonyManager() {
    if (fAndroidContext == null) {
      return null;
    }
    return (TelephonyManager) fAndroidContext.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /**
   * The telephony device id, else ANDROID_ID; both are the same on every start of the device.
   */
  private String readDeviceId() {
    String id = null;
    try {
      TelephonyManager tm = getTelephonyManager();
      if (tm != null) {
        id = tm.getDeviceId();
      }
    } catch (RuntimeException e) {
      // SecurityException where the app may not read the device id.
      Log.w(TAG, "AndroidSystemInfo: telephony device id not available: " + e);
    }
    if (id == null && fAndroidContext != null) {
      id = Settings.Secure.getString(fAndroidContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    return id;
  }

  /**
   * The app's versionName; DEFAULT_SOFTWARE_VERSION when it cannot be read.
   */
  private String readSoftwareVersion() {
    if (fAndroidContext != null) {
      try {
        PackageInfo packageInfo = fAndroidContext.getPackageManager().getPackageInfo(
            fAndroidContext.getPackageName(), 0);
        if (packageInfo != null && packageInfo.versionName != null) {
          return packageInfo.versionName;
        }
      } catch (Exception e) {
        Log.w(TAG, "AndroidSystemInfo: package version not available: " + e);
      }
    }
    return DEFAULT_SOFTWARE_VERSION;
  }

}
