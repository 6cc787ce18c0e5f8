package com.torsavio.android.sync.rpc;

public interface ConfigurationParams
{
	public static final String PARAM_PROVIDER_URI 			= "PROVIDER_URI";
	public static final String PARAM_OPERATION_TRIGGER 		= "OP_TRIGGER";
	public static final String PARAM_FORCED_SYNC 			= "FORCEFULL_SYNC";
	
	public static final String PARAM_PIN					= "PIN";
	public static final String PARAM_NEW_PIN				= "NEW_PIN";
	public static final String PARAM_ALLOW_PIN_REQUEST 		= "ALLOW_PIN_REQUEST";
	
	public static final String PARAM_REUSE_ACCOUNT			= "REUSE_ACCOUNT";
	public static final String PARAM_SYNC_ADAPTER_EXTRAS	= "SYNC_ADAPTER_EXTRAS";
	public static final String PARAM_SYNC_DATACLASSES 		= "SYNC_DATACLASSES";
}
