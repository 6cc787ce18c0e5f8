/*
 * Declares a bundle initialized from a property table and names the activators property key.
 */
package com.torsavio.dsp.framework;

import java.util.Hashtable;

public interface SystemBundle extends Bundle
{
	public static final String SYSTEMBUNDLE_ACTIVATORS_PROPERTY = "systembundle.activators";

	public void init(final Hashtable properties);
}
