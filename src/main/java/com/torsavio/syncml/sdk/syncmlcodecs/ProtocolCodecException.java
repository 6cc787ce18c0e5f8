package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Exception thrown by {@link ProtocolCodec} operations.
 */
public class ProtocolCodecException extends F1Exception
{
	/**
	 * @param message the exception message
	 */
	public ProtocolCodecException(String message)
	{
		super(message);
	}

	/**
	 * @param message the exception message
	 * @param cause   nested exception
	 */
	public ProtocolCodecException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The name this exception reports, kept as a fixed string.
	 */
	protected String getName()
	{
		return "ProtocolCodecException";
	}
}
