/*
 * Mirror of the input wrapper for writes. Each write overload delegates to the wrapped
 * OutputStream. On IOException it rethrows the original when the callback's checkMobileNetwork
 * returns true, and otherwise throws a WrapperIOException holding a TransportException with code
 * 1. flush and close delegate without that translation.
 */
package com.torsavio.android.sync.glue.utils;

import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {
	private final OutputStream os;
	private IOStreamCallbackInterface cbImpl;
	
	public OutputStreamWrapper(OutputStream os , IOStreamCallbackInterface cbInterface) {
		this.os = os;
		this.cbImpl=cbInterface;
	}

	@Override
	public void close() throws IOException {
		os.close();
	}

	@Override
	public void write(int oneByte) throws IOException {
		try {
			os.write(oneByte);
		} catch (IOException io) {
			// The callback is asked only on failure, so successful writes never depend on it.
			if (cbImpl.checkMobileNetwork()) {
				throw io;
			} else {
				TransportException te = new TransportException(io.getMessage(), io, 1);
				throw new WrapperIOException(te);

			}
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		try {
			os.write(buffer);
		} catch (IOException io) {

			if (cbImpl.checkMobileNetwork()) {
				throw io;
			} else {
				TransportException te = new TransportException(io.getMessage(), io, 1);
				throw new WrapperIOException(te);
			}
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
			os.write(buffer, offset, count);

		} catch (IOException io) {

			if (cbImpl.checkMobileNetwork()) {
				throw io;
			} else {
				TransportException te = new TransportException(io.getMessage(), io, 1);
				throw new WrapperIOException(te);
			}
		}
	}

	/**
	 * Errors from flush reach the caller untranslated, unlike write errors.
	 */
	@Override
	public void flush() throws IOException {
		os.flush();
	}

	public OutputStream getOutputStream() {
		return os;
	}
}
