package com.torsavio.syncml.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides the streams of the connection used to send a request and read
 * its response.
 *
 */
public interface SocketProvider {

	/**
	 * gets outputstream to send a sync message
	 * 
	 * @return outputstream to send a sync message
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;
	
	/**
	 * gets inputstream to read the response message
	 * 
	 * @return inputstream to read the response message
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;
	
	/**
	 * closes active connections
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;
	
}
