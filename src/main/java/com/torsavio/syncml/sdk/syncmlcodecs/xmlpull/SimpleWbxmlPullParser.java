package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;

/**
 * The SyncML WBXML pull parser that ProtocolCodecFactorySyncML loads by name; all of its work
 * is done by {@link BaseWbxmlPullParser}.
 */
public class SimpleWbxmlPullParser extends BaseWbxmlPullParser {
}
