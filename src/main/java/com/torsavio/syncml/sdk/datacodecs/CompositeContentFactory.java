package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.datacodecs.file.ContentCodecFactoryFile;
import com.torsavio.syncml.sdk.datacodecs.folder.ContentCodecFactoryFolder;
import com.torsavio.syncml.sdk.datacodecs.versit.ContentCodecFactoryVersit;

/**
 * The {@link CompositeContentFactory} is a class which does nothing but
 * creating other {@link ContentCodecFactory} objects, according to the
 * data class received as a parameter.
 */
public class CompositeContentFactory implements ContentCodecFactory
{
    private ContentCodecFactory versit;
    private ContentCodecFactory folder;
    private ContentCodecFactory file;

    /**
     * Synchronized, so each sub-factory is created at most once even with concurrent callers, and
     * is then reused for later calls.
     */
    public synchronized ContentCodec getCodec(
        final int dataclass)
        throws ConfigurationException
    {
        ContentCodec result;
        // Each data class goes to the factory of its family. A value not listed throws instead of
        // returning null.
        switch (dataclass)
        {
            // versit based data classes
            case 1:
            case 2:
            case 4:
            case 8:
            case 64:
                // One versit factory serves all five versit data classes and receives the data
                // class to choose among them.
                if (this.versit == null)
                    this.versit = new ContentCodecFactoryVersit();
                result = this.versit.getCodec(dataclass);
                break;

            // file data class
            case 16:
                if (this.file == null)
                    this.file = new ContentCodecFactoryFile();
                result = this.file.getCodec(dataclass);
                break;

            // folder data class
            case 32:
                if (this.folder == null)
                    this.folder = new ContentCodecFactoryFolder();
                result = this.folder.getCodec(dataclass);
                break;

            default:
                throw new ConfigurationException("unsupported dataclass");
        }

        return result;
    }
}
