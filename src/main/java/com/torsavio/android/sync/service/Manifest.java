package com.torsavio.android.sync.service;

public final class Manifest {
	public static final class permission {
		/** The constant passed to context.checkCallingOrSelfPermission(String) required by the IData service. */
		public static final java.lang.String READ_WRITE_PROVIDERS = "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS";
		
		/** The constant passed to context.checkCallingOrSelfPermission(String) required by the IConfiguration service. */
		public static final java.lang.String EXECUTE_ACTIONS = "com.torsavio.android.sync.permission.EXECUTE_ACTIONS";
		
		/** The constant passed to context.checkCallingOrSelfPermission(String) required by the ISyncManager service. */
		public static final java.lang.String BIND_SYNC_SERVICE = "com.torsavio.android.sync.permission.BIND_SYNC_SERVICE";

		/** The constant passed to context.checkCallingOrSelfPermission(String) required by the ISyncObserver service. */
		public static final java.lang.String RECEIVE_NOTIFICATIONS = "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS";
		
		/** The constant passed to context.checkCallingOrSelfPermission(String) required by the content providers. */
		public static final java.lang.String FULL_PERMISSION = "com.torsavio.android.sync.provider.FULL_PERMISSION";
	}
}
