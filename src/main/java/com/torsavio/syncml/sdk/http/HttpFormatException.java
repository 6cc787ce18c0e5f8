package com.torsavio.syncml.sdk.http;

import java.io.IOException;

/**
 * the exception HttpFormatException extends IOException and is thrown
 * when an HTTP response cannot be parsed
 * 
 */
public class HttpFormatException extends IOException {

	public HttpFormatException() {
		super();
	}

	/**
	 * Being an IOException, it passes through the connector's IOException throws clauses.
	 */
	public HttpFormatException(String message) {
		super(message);
	}

}
