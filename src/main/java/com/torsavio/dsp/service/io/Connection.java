/*
 * Minimal contract for an open resource whose close may fail with IOException.
 */
package com.torsavio.dsp.service.io;

import java.io.IOException;

public interface Connection {
	void close() throws IOException;
}
