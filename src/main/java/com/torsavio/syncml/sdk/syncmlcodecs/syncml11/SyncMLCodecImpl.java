/*
 * Adapts an injected pull parser and serializer into a ProtocolCodec by binding them to a stream
 * and handing them to a new SyncMLEncoder or SyncMLDecoder on each call. Successive calls on one
 * instance reuse the same parser and serializer, so calls on one codec share their state.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Encodes and decodes SyncML documents with the given parser and serializer.
 */
public class SyncMLCodecImpl implements ProtocolCodec {
    /**
     * Stays null until setMedia is called and is passed as is to each new encoder.
     */
    protected String media;
    protected ElementsMap elements;
    protected XmlPullParser xpp;
    protected XmlSerializer xs;

    public SyncMLCodecImpl(XmlPullParser xpp, XmlSerializer xs, ElementsMap elements) {
        this.xpp = xpp;
        this.xs = xs;
        this.elements = elements;
    }

    @Override
    public void encode(SyncMLDocument data, OutputStream stream) throws ProtocolCodecException {
        try {
            // A null encoding leaves the choice of output encoding to the serializer.
            xs.setOutput(stream, null);
            getEncoderImpl().encode(data);
        } catch (IllegalArgumentException e) {
            throw new ProtocolCodecException("failed to encode", e);
        } catch (IllegalStateException e) {
            throw new ProtocolCodecException("failed to encode", e);
        } catch (IOException e) {
            throw new ProtocolCodecException("failed to encode", e);
        }
    }

    @Override
    public SyncMLDocument decode(InputStream dataStream) throws ProtocolCodecException {

        try {
            xpp.setInput(dataStream, null);
            return getDecoderImpl().decode();
        } catch (XmlPullParserException e) {
            throw new ProtocolCodecException("failed to decode", e);
        } catch (IOException e) {
            throw new ProtocolCodecException("failed to decode", e);
        } finally {
            // The input stream is closed on success and on failure alike; an error raised while
            // closing is ignored so it cannot hide the decode result or exception.
            try {
                dataStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns SyncML decoder implementation.
     */
    protected SyncMLDecoder getDecoderImpl() {
        return new SyncMLDecoder(xpp, this.elements);
    }

    /**
     * Returns SyncML encoder implementation.
     */
    protected SyncMLEncoder getEncoderImpl() {
        return new SyncMLEncoder(xs, this.elements, media);
    }

    /**
     * Sets encoded media type.
     *
     * @param media new media type value.
     */
    public void setMedia(String media) {
        this.media = media;
    }
}
