package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;

/**
 * Gives the protocol codec for a content type and a SyncML version.
 */
public interface ProtocolCodecFactory
{
	/**
	 * @param contentType {@link ProtocolCodec#SYNCML_MEDIA_XML} or
	 *                    {@link ProtocolCodec#SYNCML_MEDIA_WBXML}
	 * @param version     {@link ProtocolCodec#SYNCML_1_1} or {@link ProtocolCodec#SYNCML_1_2}
	 * @throws ConfigurationException when no codec fits
	 */
	public ProtocolCodec getCodec(String contentType, int version) throws ConfigurationException;
}
