package com.torsavio.dsp.service.io;

import java.io.IOException;

/**
 * The {@link ConnectionFactory} interface is needed in order to create {@link Connection}
 * objects for specific {@link ConnectorService} implementations.
 */
public interface ConnectionFactory {
	/**
	 * The service property associated with the io scheme
	 */
	public static final String IO_SCHEME = "io.scheme";
	
	/**
	 * Create a new {@link Connection}
	 * @param name the name of the {@link Connection}
	 * @param mode the {@link Connection} mode
	 * @return the {@link Connection} object
	 * @throws IOException if there is an error creating the connection
	 */
	Connection create(String name, int mode) throws IOException;
}
