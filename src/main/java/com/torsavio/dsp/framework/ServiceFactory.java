/*
 * Declares a source that hands out a service object and takes one back through ungetService.
 */
package com.torsavio.dsp.framework;

public interface ServiceFactory
{
	public Object getService();
	public void ungetService(Object service);
}
