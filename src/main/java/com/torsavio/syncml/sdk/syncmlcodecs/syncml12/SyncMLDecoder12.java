/*
 * SyncML 1.2 decoder that adds nothing to its parent and only passes the parser and element map
 * through.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLDecoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;

public class SyncMLDecoder12 extends SyncMLDecoder {

    public SyncMLDecoder12(XmlPullParser xpp, ElementsMap elements) {
        super(xpp, elements);
    }

}
