// The host of the start command and of the tests: a plain stand-in for the device and for a client
// app. Robolectric plays Android; this class does the device's part (permissions, the system
// contacts provider, device id, phone number, data connection), creates SyncService as Android
// would, binds it, and makes the ISyncManager calls named in the system property host.calls.
package stubs;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncHost {

	/** The device id the phone reports; the SyncML server is configured for this peer. */
	public static final String DEVICE_ID = "358240051111110";
	/** The phone's number (the account's MDN at the AM server). */
	public static final String PHONE_NUMBER = "5551230001";
	/** The ports of system.properties' am_connection_url and sm_connection_url. */
	public static final int AM_PORT = 18080;
	public static final int SYNCML_PORT = 18081;

	/** The permissions of src/main/AndroidManifest.xml, granted as Android does at install. */
	private static final String[] PERMISSIONS = {
		"com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS",
		"com.torsavio.android.sync.permission.EXECUTE_ACTIONS",
		"com.torsavio.android.sync.permission.BIND_SYNC_SERVICE",
		"com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS",
		"com.torsavio.android.sync.provider.FULL_PERMISSION",
		"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
		"android.permission.CHANGE_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
		"android.permission.WAKE_LOCK", "android.permission.RECEIVE_SMS",
		"android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.READ_CONTACTS",
		"android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS" };

	/** The device's part: permissions, contacts provider, ids, phone number, data connection. */
	public static void prepareDevice() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE_ID);
		shadowOf(tm).setLine1Number(PHONE_NUMBER);
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		setMobileData(true);
	}

	/** Connects or disconnects the mobile data network. */
	public static void setMobileData(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDataState(connected ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
	}

	/** The SyncService that bind() created. */
	public static SyncService service;

	/** Creates SyncService as Android does and binds it as a client app would. */
	public static ISyncManager bind() {
		service = Robolectric.buildService(SyncService.class).create().get();
		IBinder binder = service.onBind(new Intent("com.torsavio.android.sync.rpc.ISyncManager"));
		return ISyncManager.Stub.asInterface(binder);
	}

	/** Delivers the startService intents sent so far to the running SyncService, as Android does. */
	public static void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service.onStartCommand(intent, 0, 1);
		}
	}

	/** The session preferences of the service bind() created (its framework's Session). */
	public static com.torsavio.dsp.service.prefs.Preferences session() throws Exception {
		java.lang.reflect.Field f = com.torsavio.android.sync.service.impl.SyncManagerImpl.class.getDeclaredField("fSystem");
		f.setAccessible(true);
		Object impl = service.onBind(new Intent());
		com.torsavio.dsp.framework.SystemBundle system = (com.torsavio.dsp.framework.SystemBundle) f.get(impl);
		String name = com.torsavio.sync.service.session.Session.class.getName();
		return ((com.torsavio.sync.service.session.Session) system.getContext().getService(name)).getPreferences();
	}

	/** Starts an operation as a client does (setObserver, start, join) and gives its result. */
	public static OperationResult run(IOperation operation) throws Exception {
		operation.setObserver(new IOperationObserver.Stub() {
			public void communicating(IOperation op) {
			}

			public void completed(IOperation op) {
			}
		});
		operation.start();
		return operation.join();
	}

	/** Starts the SyncML server for this device with an empty address book in folder. */
	public static void startSyncMLServer(File folder) throws Exception {
		script("start", folder.getPath(), "" + SYNCML_PORT, DEVICE_ID);
	}

	public static void stopSyncMLServer(File folder) throws Exception {
		script("stop", folder.getPath());
	}

	private static void script(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File("scripts/syncml-server.sh").getAbsolutePath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("scripts/syncml-server.sh " + Arrays.toString(args) + " failed");
		}
	}

	/**
	 * The start command: starts the servers, the device and the service, then makes each call of
	 * host.calls ("name[:KEY=VALUE,...]" separated by spaces) and prints what it gives.
	 */
	@Test
	public void host() throws Exception {
		AmServer am = new AmServer(AM_PORT);
		File syncml = new File("target/syncml-server");
		startSyncMLServer(syncml);
		try {
			prepareDevice();
			ISyncManager manager = bind();
			System.out.println("SyncService started and bound");
			String calls = System.getProperty("host.calls", "");
			for (String call : calls.trim().split("\\s+")) {
				if (call.length() > 0) {
					System.out.println(call + " -> " + call(manager, call));
				}
			}
		} finally {
			stopSyncMLServer(syncml);
			am.stop();
		}
	}

	private static String call(ISyncManager manager, String call) throws Exception {
		String[] parts = call.split(":", 2);
		Map<String, Object> config = new HashMap<String, Object>();
		if (parts.length > 1) {
			for (String pair : parts[1].split(",")) {
				String[] kv = pair.split("=", 2);
				String value = kv.length > 1 ? kv[1] : "true";
				config.put(kv[0], "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
			}
		}
		String name = parts[0];
		if ("doGeneratePIN".equals(name)) {
			return manager.doGeneratePIN();
		}
		if ("getDataclassStatistics".equals(name)) {
			return Arrays.toString(manager.getDataclassStatistics(config.containsKey("force")));
		}
		IOperation op;
		if ("doSynchronize".equals(name)) {
			op = manager.doSynchronize(config, null);
		} else {
			op = (IOperation) ISyncManager.class.getMethod(name, Map.class).invoke(manager, config);
		}
		OperationResult result = run(op);
		return "code " + result.getCode() + ", data " + result.getData() + ", extras " + result.getExtras();
	}
}
