package com.torsavio.syncml.sdk.datacodecs.file;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;

/**
 * A {@link ContentCodecFactoryFile} implements {@link ContentCodecFactory} interface 
 * providing and supporting creation of the specific codec used for operations with 
 * data records containing "File".
 */
public class ContentCodecFactoryFile implements ContentCodecFactory
{
    public ContentCodec getCodec(
        final int dataclass)
        throws ConfigurationException
    {
        // The data class is ignored, and every call builds a new FileCodec, so instances are not
        // shared between callers.
        return new FileCodec();
    }
}
