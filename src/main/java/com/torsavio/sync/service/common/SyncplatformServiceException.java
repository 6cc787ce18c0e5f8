package com.torsavio.sync.service.common;

import com.torsavio.syncml.sdk.F1Exception;

/**
 *  This exception should be thrown by any SyncplatformService.
 *  Any service implementation has his own set of possible error codes, depending on a service implementation.
 */
public class SyncplatformServiceException extends F1Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Error code.
     */
    private int fErrorCode;

    /**
     * Creates a new SyncplatformServiceException with specified parameters
     */
    public SyncplatformServiceException(int aErrorCode)
    {
        // Only the code is stored on this path. No message, detail code or cause is passed to the
        // superclass.
        fErrorCode = aErrorCode;
    } 

    /**
     * Creates a new SyncplatformServiceException with specified parameters
     */
    public SyncplatformServiceException(int aErrorCode, String aMessage)
    {
        // The detail code defaults to 0 when the caller gives none.
        this(aErrorCode, aMessage, 0);
    }

    /**
     * Creates a new SyncplatformServiceException with specified parameters
     */
    public SyncplatformServiceException(int aErrorCode, String aMessage, int aExceptionDetailCode)
    {
        // No cause is attached on this path.
        this(aErrorCode, aMessage, aExceptionDetailCode, null);
    }

    /**
     * Creates a new SyncplatformServiceException with specified parameters
     */
    public SyncplatformServiceException(int aErrorCode, String aMessage, int aExceptionDetailCode, Throwable aThrowable)
    {
        super(aMessage, aThrowable, aExceptionDetailCode);
        // Set after super(...), because Java requires the superclass constructor to run first.
        fErrorCode = aErrorCode;
    }

    /**
     * Returns error code associated with this exception
     */
    public int getErrorCode()
    {
        // Any int is accepted. Nothing checks it against ErrorCodes.
        return fErrorCode;
    }
    
    /**
     * Returns exception name
     */
    @Override
    protected String getName()
    {
        return "SyncplatformServiceException";
    }
}
