package com.torsavio.syncml.sdk.datacodecs.folder;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;

/**
 * A {@link ContentCodecFactoryFolder} implements {@link ContentCodecFactory} interface 
 * providing and supporting creation of the specific codec used for operations with 
 * data records containing "Folder" (directory abstraction).
 */
public class ContentCodecFactoryFolder implements ContentCodecFactory
{
    public ContentCodec getCodec(
        final int dataclass)
        throws ConfigurationException
    {
        // Every call builds a new FolderCodec, and the data class is ignored.
        return new FolderCodec();
    }
}
