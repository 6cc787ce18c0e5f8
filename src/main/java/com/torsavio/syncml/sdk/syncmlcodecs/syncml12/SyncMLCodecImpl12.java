/*
 * SyncML 1.2 codec that keeps the parent's parser, serializer, element map and media fields. It
 * only swaps in the 1.2 decoder and encoder, which the parent obtains through the two overridden
 * factory methods.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml12;

import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLCodecImpl;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLDecoder;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.SyncMLEncoder;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SyncMLCodecImpl12 extends SyncMLCodecImpl {

    public SyncMLCodecImpl12(XmlPullParser xpp, XmlSerializer xs, ElementsMap elements) {
        super(xpp, xs, elements);
    }

    @Override
    protected SyncMLDecoder getDecoderImpl() {
        return new SyncMLDecoder12(xpp, elements);
    }

    @Override
    protected SyncMLEncoder getEncoderImpl() {
        return new SyncMLEncoder12(xs, elements, media);
    }

    /**
     * Lets other classes in this package reach the serializer directly.
     */
    XmlSerializer getSerializer() {
        return xs;
    }

}
