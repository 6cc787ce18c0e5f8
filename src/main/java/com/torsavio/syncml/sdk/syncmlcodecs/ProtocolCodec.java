/*
 * Declares a codec that reads a SyncML document from a stream and writes one to a stream. It also
 * defines the WBXML and XML media types and two protocol version codes.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for all SyncML Protocol encoders/decoders.
 */
public interface ProtocolCodec
{
	public static final String SYNCML_MEDIA_WBXML = "application/vnd.syncml+wbxml";
	public static final String SYNCML_MEDIA_XML = "application/vnd.syncml+xml";

	public static final int SYNCML_1_1 = 1;
	public static final int SYNCML_1_2 = 2;

	public SyncMLDocument decode(InputStream pIn) throws ProtocolCodecException;

	public void encode(SyncMLDocument pDocument, OutputStream pOut) throws ProtocolCodecException;
}
