/*
 * Wraps an InputStream so that read failures are sorted by a callback. Every read overload passes
 * data and end-of-stream results through unchanged. On IOException it asks checkMobileNetwork:
 * true rethrows the original exception, while false wraps it in a TransportException with code 1
 * inside a WrapperIOException. skip, available, mark, reset, markSupported and close delegate
 * directly and never translate errors.
 */
package com.torsavio.android.sync.glue.utils;

import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends InputStream {

	private InputStream is = null;
	private IOStreamCallbackInterface cbImpl;
	
	//IOStreamCallbackInterface is Callback interface which sets as part of 
	//of Callback parameter during initialization
	public InputStreamWrapper(InputStream is , IOStreamCallbackInterface cbInterface) {
		this.is = is;
		this.cbImpl=cbInterface;
	}

	public void close() throws IOException {
		 is.close();
	}

	public int read() throws IOException {

		try {
			int i = is.read();
			return i;
		} catch (IOException io) {
			// The callback is consulted only after a read fails, and only its boolean answer
			// matters. The original exception is kept either way, directly or as the
			// TransportException's cause.
			if (cbImpl.checkMobileNetwork()) {
				throw io;
			} else {
				TransportException te = new TransportException(io.getMessage(), io, 1);
				throw new WrapperIOException(te);
			}
		}
	}

	public int read(byte[] result) throws IOException {
		try {

			int i = is.read(result);
			return i;

		} catch (IOException io) {

			if (cbImpl.checkMobileNetwork()) {
				throw io;
			} else {
				TransportException te = new TransportException(io.getMessage(), io, 1);
				throw new WrapperIOException(te);
			}
		}
	}

	public int read(byte[] result, int off, int len) throws IOException {

		try {
			int i = is.read(result, off, len);

			return i;

		} catch (IOException io) {

			if (cbImpl.checkMobileNetwork()) {
				throw io;
			} else {
				TransportException te = new TransportException(io.getMessage(), io, 1);
				throw new WrapperIOException(te);
			}
		}
	}

	public long skip(long n) throws IOException {
		return is.skip(n);

	}

	public int available() throws IOException {
		return is.available();
	}

	public synchronized void mark(int readlimit) {
		is.mark(readlimit);
	}

	public synchronized void reset() throws IOException {
		is.reset();
	}

	public boolean markSupported() {
			
		return is.markSupported();
	}

	/**
	 * Callers who read from the returned stream bypass the error translation above.
	 */
	public InputStream getInputStream() {

		return is;
	}
}
