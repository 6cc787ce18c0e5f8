package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;

/**
 * A {@link ContentCodecFactory} interface is a mechanism for creating 
 * specific (such as versit, binary, etc) {@link ContentCodec} objects.
 */
public interface ContentCodecFactory
{
    /**
     * Throws ConfigurationException for a data class the factory cannot serve.
     */
    ContentCodec getCodec(
        int dataclass)
        throws ConfigurationException;
}
