package com.torsavio.sync.service.common;

/**
 * ErrorCodes interface contains all error codes that
 * are used for SyncplatformServiceException
 */
public interface ErrorCodes
{
    /** Internal Error. Invalid service state*/
    public final int INVALID_SERVICE_STATE_ERROR = 1;
    
    /** Internal Error: missing required parameters*/ 
    public final int PARAMETERS_MISSING_ERROR = 2;

    /** Internal Error: invalid parameters*/
    public final int INVALID_PARAMETERS_ERROR = 3;

    /** Internal Error: unsupported dataclass*/
    public final int UNSUPPORTED_DATACLASS_ERROR = 4;

    /** Communication error. Unable to connect */
    public final int COMMUNICATION_ERROR = 5;

    /** Authentication error */
    public final int AUTHENTICATION_ERROR = 6;

    /** Internal Error: configuration error. */
    public final int CONFIGURATION_ERROR = 7;

    /** Internal Error: server is busy*/ 
    public final int SERVER_BUSY_ERROR = 8;
    
    /** Internal Error: unknown database error*/
    public final int DATABASE_ERROR = 10;

    /** Internal Error: unknown error*/
    public final int UNKNOWN_ERROR = 11;
    
    /** PIN format is incorrect */
    public final int PIN_FORMAT_INCORRECT = 12;

    /** Update required to install new client */
    public final int UPDATE_REQUIRED = 13;

    /** Update required to install new client */
    public final int MANDATORY_UPDATE_REQUIRED = 14;    
    
    /**
     * The MDN of the device has changed.
     */
    public final int MDN_CHANGED = 15;
    
    /**
     * When attempting to recover account, a corresponding account already exist.
     */
    public final int ACCOUNT_ALREADY_EXISTS = 16;
    
    /**
     * Server side configuration required service that is not supported/provisioned 
     * subscriber.
     */    
    public final int REQUIRED_SERVICE_MISSING = 17;
    
    /**
     * The device is roaming on an unsupported network type.
     */    
    public final int UNSUPPORTED_ROAMING_NETWORK_TYPE = 18;
    
    /**
     * The device user associated with this device is not eligible for sync.
     */    
    public final int USER_NOT_ELIGIBLE = 19;     
    
    /**
     * The device is locked.
     */
    public final int DEVICE_LOCKED = 20;
    
    /**
     * The account is locked.
     */
    public final int ACCOUNT_LOCKED = 21;
    
    /**
     * Connection to FMS failed.
     */
    public final int FMS_CONNECTION_FAILED = 22;   

    /**
     * This error is when a transaction with UCS returns 406, Operation Not Allowed
     */
    public final int OPERATION_NOT_ALLOWED = 23;

    /**
     * This error is when a transaction with UCS returns 409, Result Failed
     */
    public final int RESULT_FAILED = 24;

    /**
     * This error is when a transaction with UCS returns 401, Unauthorized
     */
    public final int SYNC_UNAUTHORIZED_ERROR = 25;
    
    /**
     * This status ist a generic status indicating that the ucs account
     * is no longer valid and needs to be re provisioned.
     */
	public static final int INVALID_ACCOUNT_STATE = 27;
	
	/**
	 * User attempting to sync has requested "pause sync"
	 * indicating there is no valid sync configured.
	 */
	public static final int INVALID_SYNC_REQUEST = 28;
	
	/** 
	 * Cannot contact a ucs server.
	 */
	public static final int SERVER_UNAVAILABLE_ERROR = 29;
	
	/**
	 *  Contact sync is disabled for this device 
	 */
	public static final int CONTACTS_SYNC_DISABLED = 30;
	
	/**
	 * This error is when a transaction with UCS returns 403, Forbidden
	 */
	public static final int SERVER_FORBIDDEN_ERROR = 31;
	
	/**
	 * Sync is temporarily disabled
	 */
    public final int SYNC_TEMPORARILY_DISABLED = 32;
	
}
