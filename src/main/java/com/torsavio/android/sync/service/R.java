package com.torsavio.android.sync.service;

public final class R {
	public static final class attr {}
	/**
	 * <p>
	 * Predefined drawables.
	 * </p>
	 */
	public static final class drawable {
		public static final int icon=0x7f020000;
	}
	
	/**
	 * <p>
	 * Predefined strings.
	 * </p>
	 */
	public static final class string {
		public static final int app_name=0x7f030000;
		public static final int bind_sync_service_label=0x7f030001;
		public static final int bind_sync_service_descr=0x7f030002;
		public static final int execute_actions_label=0x7f030003;
		public static final int execute_actions_descr=0x7f030004;
		public static final int read_write_providers_label=0x7f030005;
		public static final int read_write_providers_descr=0x7f030006;
		public static final int receive_notifications_label=0x7f030007;
		public static final int receive_notifications_descr=0x7f030008;
	}
}
