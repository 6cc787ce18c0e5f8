package com.torsavio.android.sync.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

/**
 * The Class Permissions.
 */
public final class Permissions {
	
	/** The constant passed to context.checkCallingOrSelfPermission(String) required by the IData service. */
	public final static String READ_WRITE_PROVIDERS = "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS";
	
	/** The constant passed to context.checkCallingOrSelfPermission(String) required by the IConfiguration service. */
	public final static String EXECUTE_ACTIONS = "com.torsavio.android.sync.permission.EXECUTE_ACTIONS";
	
	/** The constant passed to context.checkCallingOrSelfPermission(String) required by the ISyncManager service. */
	public final static String BIND_SYNC_SERVICE = "com.torsavio.android.sync.permission.BIND_SYNC_SERVICE";

	/** The constant passed to context.checkCallingOrSelfPermission(String) required by the ISyncObserver service. */
	public final static String RECEIVE_NOTIFICATIONS = "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS";
	
	/**
	 * Instantiates a new permissions.
	 */
	private Permissions() {}
	
	/**
	 * Checks if is signed and self call.
	 * 
	 * @param context the context
	 * @param permission the permission
	 * @return true, if is signed and self call
	 */
	public static boolean checkSignedAndSelfCall(Context context,  String permission) {
		// No permission to the calling application at all?
		if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		final String self = context.getPackageName();
		final PackageManager pm = context.getPackageManager();
		final String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
		if (packages != null && packages.length != 0) {
			for (String pckg: packages) {
				if (self.equals(pckg)) {
				
					return true; // matching own package, allow access
				}
			}	
		}
		return false;
	}
	
	/**
	 * Check permission.
	 * 
	 * @param context the context
	 * @param permission the permission
	 */
	public static void checkPermission(Context context, String permission) {
		if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission denial: writing to secure settings requires "+permission);
		}
	}
}
