/*
 * A Connection exchanging whole byte-array messages: receive returns one, send takes TEXT_MESSAGE
 * or BINARY_MESSAGE as its type, and a registered listener is told of arrivals.
 */
package com.torsavio.dsp.service.io.message;

import com.torsavio.dsp.service.io.Connection;

import java.io.IOException;

public interface MessageConnection extends Connection {
	
	public static final int TEXT_MESSAGE = 0x0;
	
	public static final int BINARY_MESSAGE = 0x1;

	public String getAddress();

	public byte[] receive() throws IOException;

	public void send(byte[] buffer, int messageType) throws IOException;

	public void setMessageListener(MessageListener listener);
}
