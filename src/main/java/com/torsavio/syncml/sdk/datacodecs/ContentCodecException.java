package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.F1Exception;

/** 
 * Exception thrown by {@link ContentCodec} operations.
 */
public class ContentCodecException extends F1Exception
{
    /**
     * Empty constructor
     */
    public ContentCodecException()
    {
        super();
    }

    /**
     * @param message
     */
    public ContentCodecException(String message)
    {
        super(message);
    }

    /**
     * @param message
     * @param throwable
     */
    public ContentCodecException(String message, Throwable throwable)
    {
        // Keeps the underlying cause, so wrap lower-level failures with this constructor.
        super(message, throwable);
    }

    /**
     * Returns description of the exception
     * @return description of the exception
     * @see com.torsavio.syncml.sdk.F1Exception#getName()
     */
    protected String getName()
    {
        // This fixed name is reported for this exception type and for any subclass that does not
        // override it.
        return "ContentCodecException";
    }
}
