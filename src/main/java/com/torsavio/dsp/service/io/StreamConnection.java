/*
 * A Connection that can also hand out an input and an output byte stream.
 */
package com.torsavio.dsp.service.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection extends Connection {
	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;
}
