/*
 * Extends the XmlPull parser interface with one method returning bytes.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public abstract interface XmlPullParserV2 extends XmlPullParser {
	public abstract byte[] getBinary() throws IOException;
}
