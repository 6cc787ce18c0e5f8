package com.torsavio.android.sync.rpc;

public interface ErrorCodes
{
	public static final int NO_ERRORS			=  0;
	
	public static final int INVALID_SERVICE_STATE_ERROR 		=  1;
	public static final int PARAMETERS_MISSING_ERROR 			=  2;
	public static final int INVALID_PARAMETERS_ERROR 			=  3;
	public static final int UNSUPPORTED_DATACLASS_ERROR 		=  4;
	public static final int COMMUNICATION_ERROR 				=  5;
	public static final int AUTHENTICATION_ERROR 				=  6;
	public static final int CONFIGURATION_ERROR 				=  7;
	public static final int SERVER_BUSY_ERROR 					=  8;
	public static final int SECURITY_ERROR					 	=  9;
	public static final int DATABASE_ERROR     					= 10;
	
	public static final int UNKNOWN_ERROR 						= 11;
	public static final int PIN_FORMAT_INCORRECT 				= 12;
	public static final int UPDATE_REQUIRED 					= 13;
	public static final int MANDATORY_UPDATE_REQUIRED 			= 14;
	
	public static final int MDN_CHANGED 						= 15;
	public static final int ACCOUNT_ALREADY_EXISTS 				= 16;
	
	public static final int UNSUPPORTED_ROAMING_NETWORK_TYPE 	= 18;
	public static final int USER_NOT_ELIGIBLE					= 19;
	public static final int DEVICE_LOCKED       				= 20;
	public static final int ACCOUNT_LOCKED      				= 21;
	public static final int FMS_CONNECTION_FAILED   			= 22;
	public static final int OPERATION_NOT_ALLOWED 				= 23;
	public static final int OPERATION_FAILED    				= 24;
	public static final int SYNC_UNAUTHORIZED_ERROR 			= 25;
	
	public static final int WIFI_IS_ENABLED 					= 26;
	public static final int INVALID_ACCOUNT_STATE				= 27;
	public static final int INVALID_SYNC_REQUEST 				= 28;
	
	public static final int SERVER_UNAVAILABLE_ERROR 			= 29;
	public static final int CONTACTS_SYNC_DISABLED 				= 30;
	public static final int SERVER_FORBIDDEN_ERROR 				= 31;
	
	public static final int SYNC_TEMPORARILY_DISABLED 			= 32;
}
