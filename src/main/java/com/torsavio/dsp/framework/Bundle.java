/*
 * Declares a bundle with an id, start and stop, a context, and a state given by six single-bit
 * constants that can be OR'ed into masks.
 */
package com.torsavio.dsp.framework;

public interface Bundle
{
    public final int UNSTALLED = 0x00000001;

    public final int INSTALLED = 0x00000002;

    public final int RESOLVED = 0x00000004;

    public final int STARTING = 0x00000008;

    public final int ACTIVE = 0x00000010;

    public final int STOPPING = 0x00000020;

    public int getId();

    public void start() throws Exception;

    public void stop() throws Exception;

    public int getState();

    public BundleContext getContext();
}
