/*
 * Declares a handle on a service that exposes its id, name, pid, group, ranking and properties. It
 * also gives its bundle and using bundles, and gets or releases the service object.
 */
package com.torsavio.dsp.framework;

public interface ServiceReference
{
	/**
	 * Group id constant meaning no group.
	 */
	public final int SERVICE_NULL_GROUP_ID = -1;

	public int getServiceId();
	
	public String getServiceName();
	
	public String getServicePid();
	
	public int getServiceGroupId();
	
	public int getServiceRanking();
	
	public void setServiceRanking(int ranking);
	
	public Bundle getBundle();
	
	public Object getProperty(String propertyName);
	
	public void setProperty(String propertyName, Object propertyValue);
	
	public Object getService();
	
	public void ungetService();
	
	public Bundle[] getUsingBundles();
}
