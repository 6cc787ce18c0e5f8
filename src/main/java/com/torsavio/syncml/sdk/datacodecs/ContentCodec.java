package com.torsavio.syncml.sdk.datacodecs;

import java.util.Vector;

/**
 * The {@link ContentCodec} is an interface that describes those methods that 
 * should be implemented for transcoding datarecords from bytestream to internal 
 * objects representation (serialization), and vice verca (deserialization).
 */
public interface ContentCodec
{
    /**
     * Implementations may refuse options by throwing; the file and folder codecs always do.
     */
    void setOption(
        int code)
        throws ContentCodecException;

    Vector formatSupportedFields(
        Vector fields)
        throws ContentCodecException;

    /**
     * Turns a Vector of fields into the record bytes; decodeBinary does the reverse.
     */
    byte[] encodeBinary(
        Vector fields)
        throws ContentCodecException;

    Vector decodeBinary(
        byte[] content)
        throws ContentCodecException;
}
