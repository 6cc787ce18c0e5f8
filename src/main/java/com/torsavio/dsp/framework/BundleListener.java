/*
 * Declares a callback for bundle events typed by single-bit constants, with a Throwable argument.
 */
package com.torsavio.dsp.framework;

public interface BundleListener
{
    public final int INSTALLED = 0x00000001;

    public final int STARTED = 0x00000002;

    public final int STOPPED = 0x00000004;

    public void bundleEvent(int eventType, Bundle bundle, Throwable throwable);
}
