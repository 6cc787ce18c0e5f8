/*
 * Declares a callback that reports a service's registration, modification or unregistration using
 * single-bit constants.
 */
package com.torsavio.dsp.framework;

public interface ServiceListener
{	      
	public final int SERVICE_REGISTERED = 0x00000001;
	public final int SERVICE_MODIFIED = 0x00000002;
	public final int SERVICE_UNREGISTERING = 0x00000004;
	
	public void serviceEvent(int eventType, ServiceReference serviceRef);
}
