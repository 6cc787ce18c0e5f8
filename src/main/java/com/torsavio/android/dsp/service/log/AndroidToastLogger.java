/*
 * Shows each log entry as a long Android toast, using the Android Context that start fetches from
 * the bundle context's services, so start must run before logged.
 */
package com.torsavio.android.dsp.service.log;

import android.content.Context;
import android.widget.Toast;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.log.LogEntry;
import com.torsavio.dsp.service.log.LogListener;

public class AndroidToastLogger implements LogListener, BundleActivator {

  private Context fAndroidContext;

  public void logged(LogEntry entry) {
    if (entry.getException() == null) {
      showToast(entry.getMessage());
    } else {
      // With an exception, the text is "error ", the message and the exception's toString joined
      // with no separator; a null message appears as "null".
      showToast("error " + entry.getMessage() + entry.getException().toString());
    }
  }

  public void start(BundleContext context) throws Exception {
    fAndroidContext = (Context) context.getService(Context.class.getName());
  }

  private void showToast(String msg) {
    Toast.makeText(fAndroidContext, msg, Toast.LENGTH_LONG).show();
  }

  public void stop(BundleContext context) throws Exception {
    //Nothing to do
  }

}
