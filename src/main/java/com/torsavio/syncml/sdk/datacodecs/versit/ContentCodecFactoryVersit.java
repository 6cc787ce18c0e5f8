package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;

/**
 * Content encoder/decoder factory implementation for the VersitContentCodecs
 * The data classes are defined as the integer constants used internally by the
 * SDK.
 *
 */
public class ContentCodecFactoryVersit implements ContentCodecFactory {

    @Override
    public ContentCodec getCodec(int dataclass)
            throws ConfigurationException {
        VersitCodec vc;

        // Each call builds a new codec and nothing is cached. The cases are single-bit values, so
        // a combined value such as 3 (contacts plus calendar) is rejected.
        switch (dataclass) {
        case 1:
            vc = new VersitCodecContacts();
            break;
        case 2:
            vc = new VersitCodecCalendar();
            break;
        case 64:
            vc = new VersitCodecMessages();
            break;
        case 8:
            vc = new VersitCodecNotes();
            break;
        case 4:
            vc = new VersitCodecTasks();
            break;
        default:
            // Any other value, including 0, fails here rather than returning null.
            throw new ConfigurationException("unsupported dataclass");
        }
        return vc;
    }
}
