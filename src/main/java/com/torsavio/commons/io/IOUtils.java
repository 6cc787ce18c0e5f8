package com.torsavio.commons.io;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

	private IOUtils() {
		super();
	}

	/**
	 * Closes the stream if there is one; an IOException from the close is swallowed.
	 */
	public static void safeClose(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
