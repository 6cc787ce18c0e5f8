/*
 * Declares start and stop callbacks that each receive a BundleContext.
 */
package com.torsavio.dsp.framework;

public interface BundleActivator
{
	public void start(BundleContext context) throws Exception;

	public void stop(BundleContext context) throws Exception;
}
