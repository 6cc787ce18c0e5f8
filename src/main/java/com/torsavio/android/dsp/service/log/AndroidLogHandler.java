/*
 * Forwards each log entry to the Android system log under the tag "DSP", choosing the Android
 * priority from the entry's numeric level. It acts as both a log listener and a bundle activator,
 * but start and stop do nothing, so logged needs no setup before it is called.
 */
package com.torsavio.android.dsp.service.log;

import android.util.Log;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.log.LogEntry;
import com.torsavio.dsp.service.log.LogListener;

public class AndroidLogHandler implements LogListener, BundleActivator {

  public void logged(LogEntry entry) {

    if (entry.getException() == null) {
      // Levels 1000, 900 and 800 go to error, warning and info; every other level, including any
      // unknown one, falls through to verbose.
      switch (entry.getLevel()) {
        case 1000:
          Log.e("DSP", entry.getMessage());
          break;
        case 900:
          Log.w("DSP", entry.getMessage());
          break;
        case 800:
          Log.i("DSP", entry.getMessage());
          break;
        default:
          Log.v("DSP", entry.getMessage());
      }

    } else {
      // The level mapping matches the branch above, but the throwable is passed on so its stack
      // trace is logged too, and a null message is written as "-".
      switch (entry.getLevel()) {
        case 1000:
          Log.e("DSP", entry.getMessage() == null ? "-" : entry.getMessage(), entry
              .getException());
          break;
        case 900:
          Log.w("DSP", entry.getMessage() == null ? "-" : entry.getMessage(), entry
              .getException());
          break;
        case 800:
          Log.i("DSP", entry.getMessage() == null ? "-" : entry.getMessage(), entry
              .getException());
          break;
        default:
          Log.v("DSP", entry.getMessage() == null ? "-" : entry.getMessage(), entry
              .getException());
          break;
      }
    }

  }

  public void start(BundleContext context) throws Exception {
    //Nothing to do
  }

  public void stop(BundleContext context) throws Exception {
    //Nothing to do
  }

}
