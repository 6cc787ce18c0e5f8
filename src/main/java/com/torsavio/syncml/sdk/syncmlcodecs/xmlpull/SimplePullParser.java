package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BasePullParser;

/**
 * The SyncML XML pull parser that ProtocolCodecFactorySyncML loads by name; all of its work
 * is done by {@link BasePullParser}.
 */
public class SimplePullParser extends BasePullParser {
}
