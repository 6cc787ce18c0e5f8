/*
 * Rejects an event when the device is roaming on a mobile network type outside an allowed set.
 * start must run before any event: it fetches the Android Context from the framework and builds
 * the allowed set as a bitmask, taking a configured value when one is found and the
 * UNKNOWN-to-HSPA default otherwise. handleEventInternal then tests the bit for the current
 * network type against that mask and throws SyncplatformServiceException with code 18 on a miss.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.SyncplatformServiceException;

public class NetworkTypeChecker extends AbstractHandler {

    // Bit masks: each network type is represented as 1 << TelephonyManager network type
    public static final int NETWORK_TYPE_1xRTT = 128;
    public static final int NETWORK_TYPE_CDMA = 16;
    public static final int NETWORK_TYPE_EDGE = 4;
    public static final int NETWORK_TYPE_EVDO_0 = 32;
    public static final int NETWORK_TYPE_EVDO_A = 64;
    public static final int NETWORK_TYPE_GPRS = 2;
    public static final int NETWORK_TYPE_HSDPA = 256;
    public static final int NETWORK_TYPE_HSPA = 1024;
    public static final int NETWORK_TYPE_HSUPA = 512;
    public static final int NETWORK_TYPE_UMTS = 8;
    public static final int NETWORK_TYPE_UNKNOWN = 1;
    /**
     * LTE and EHRPD masks are defined but are not in the default set built in start, so roaming on
     * them fails unless the configured value includes their bits.
     */
    public static final int NETWORK_TYPE_LTE          = 8192;
    public static final int NETWORK_TYPE_EHRPD = 16384;		// 2^14

    public static final String SUPPORTED_ROAMING_NETWORK_TYPES = "sup.roam.net.types";
    public static final String NETWORK_TYPE_CHECKER_PID = NetworkTypeChecker.class.getName() + "/pid";

    private Context fAndroidContext;

    /**
     * Allowed roaming types, one bit per network type number; a configured value replaces the
     * default entirely rather than adding to it.
     */
    private int fSupRoamNetTypes;

    public NetworkTypeChecker() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        TelephonyManager tm = (TelephonyManager) fAndroidContext.getSystemService(Context.TELEPHONY_SERVICE);
        // When the device is not roaming, every network type passes without a check.
        if (tm.isNetworkRoaming()) {
            int curNetType = tm.getNetworkType();
            // Example: type 3 gives 1 << 3 = 8, which the default mask 2047 contains; type 13
            // gives 8192, which it does not, so the exception is thrown.
            if ((fSupRoamNetTypes & (1 << curNetType)) == 0) {
                throw new SyncplatformServiceException(18, "Unsupported network type: " + curNetType);
            }
        }
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        fAndroidContext  = (Context) fContext.getService(Context.class.getName());
        // Default: all network types from UNKNOWN through HSPA (2047)
        fSupRoamNetTypes =  NETWORK_TYPE_UNKNOWN | NETWORK_TYPE_GPRS | NETWORK_TYPE_EDGE | NETWORK_TYPE_UMTS |
                            NETWORK_TYPE_CDMA | NETWORK_TYPE_EVDO_0 | NETWORK_TYPE_EVDO_A | NETWORK_TYPE_1xRTT |
                            NETWORK_TYPE_HSDPA | NETWORK_TYPE_HSUPA | NETWORK_TYPE_HSPA;
        ServiceReference ref = fContext.getServiceReferenceByPid(NETWORK_TYPE_CHECKER_PID);
        if (ref != null) {
            Integer supNetTypes =  (Integer) ref.getProperty(SUPPORTED_ROAMING_NETWORK_TYPES);
            if (supNetTypes != null)
                fSupRoamNetTypes = supNetTypes.intValue();
        }
    }
}
