package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseXmlSerializer;

/**
 * The SyncML XML serializer that ProtocolCodecFactorySyncML loads by name; all of its work
 * is done by {@link BaseXmlSerializer}.
 */
public class SimpleXmlSerializer extends BaseXmlSerializer {
}
