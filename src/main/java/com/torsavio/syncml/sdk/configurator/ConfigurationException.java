package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Exception thrown when a configured part (a codec, a dataclass, ...) cannot be provided.
 */
public class ConfigurationException extends F1Exception {

	/**
	 * @param message the exception message
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message the exception message
	 * @param cause   nested exception
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The name this exception reports, kept as a fixed string.
	 */
	protected String getName() {
		return "ConfigurationException";
	}
}
