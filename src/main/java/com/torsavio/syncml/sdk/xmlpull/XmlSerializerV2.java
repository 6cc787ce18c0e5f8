package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Adds only binary to XmlSerializer.
 */
public abstract interface XmlSerializerV2 extends XmlSerializer {
	public abstract XmlSerializerV2 binary(byte[] data) throws IOException;
}
