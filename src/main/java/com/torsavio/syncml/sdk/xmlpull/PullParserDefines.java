/*
 * Holds the string keys that name two parser features and one parser property.
 */
package com.torsavio.syncml.sdk.xmlpull;

public final class PullParserDefines
{
	public static final String FEATURE_RELAXED_XML = "torsavio.xml.feature.process.relaxed";
	public static final String FEATURE_NO_PROLOGUE = "torsavio.xml.feature.no.prologue";
	public static final String PROPERTY_ELEMENTS_MAP = "torsavio.xml.property.syncml.map";
}
