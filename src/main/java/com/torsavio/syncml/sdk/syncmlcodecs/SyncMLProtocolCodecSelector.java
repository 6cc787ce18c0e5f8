/*
 * Chooses a protocol codec by SyncML version: 1 goes to the syncml11 factory and 2 to the syncml12
 * factory, each given the content type. Any other version, including 0, raises
 * ConfigurationException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.ProtocolCodecFactorySyncML;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;

public class SyncMLProtocolCodecSelector implements ProtocolCodecFactory {

    public ProtocolCodec getCodec(String contentType, int version)
            throws ConfigurationException {
        ProtocolCodec codec;
        if (version == 1) {
            // A new factory is created on every call.
            codec = new ProtocolCodecFactorySyncML().getCodec(contentType);
        } else if (version == 2) {
            codec = new ProtocolCodecFactorySyncML12().getCodec(contentType);
        } else {
            throw new ConfigurationException("unsupported SyncML version");
        }
        return codec;
    }
}
