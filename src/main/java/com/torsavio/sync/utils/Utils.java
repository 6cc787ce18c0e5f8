/*
 * Helpers for a sync service. They build a Base64 MD5 authentication hash from user name, device
 * id and PIN, check the PIN format, and convert between lists of dataclass names and a bit mask.
 * The two getDataclasses overloads are inverses for the six known names, and
 * isSupportedDataclasses compares two such masks.
 */
package com.torsavio.sync.utils;

import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;

public final class Utils {
    /**
     * Returns null when any input is null. Each string is encoded with the platform's default
     * charset, so non-ASCII input can hash differently on devices with different defaults.
     */
    public static String createAuthHash(String pin,
            String userName, String deviceId) {
        /* calculates the hash using "userName:deviceId:pin" */
        if (pin == null || userName == null || deviceId == null) {
            return null;
        }

        MD5Digest digest = new MD5Digest();
        byte[] buff = new byte[digest.getDigestSize()];

        byte[] userNameBytes = userName.getBytes();
        digest.update(userNameBytes, 0, userNameBytes.length);

        // The same separator bytes are fed twice: once between user name and device id, and once
        // between device id and PIN.
        byte[] columnBytes = ":".getBytes();
        digest.update(columnBytes, 0, columnBytes.length);

        byte[] deviceIdBytes = deviceId.getBytes();
        digest.update(deviceIdBytes, 0, deviceIdBytes.length);

        digest.update(columnBytes, 0, columnBytes.length);

        byte[] pinBytes = pin.getBytes();
        digest.update(pinBytes, 0, pinBytes.length);

        // doFinal writes the 16-byte digest into buff, and the result is those bytes in Base64, a
        // 24-character string.
        digest.doFinal(buff, 0);

        return new String(Base64.encode(buff));
    }

    /**
     * Accepts 4 to 8 characters, all digits, so "1234" passes while "12a4" and "123" fail.
     * Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public static boolean isPinFormatValid(String pin) {
        boolean result = false;

        if (pin != null && pin.length() >= 4
                && pin.length() <= 8) {

            result = true;
            // The loop stops at the first non-digit, because result then turns false.
            for (int c = 0; c < pin.length() && result; c++) {
                result = Character.isDigit(pin.charAt(c));
            }
        }

        return result;
    }

    /**
     * Null input yields 0, and a repeated name just sets the same bit again. For example,
     * ["contacts", "sms"] gives 0x41.
     */
    public static int getDataclasses(String[] dataclasses)
                throws SyncplatformServiceException {

        int mask = 0;
        if (dataclasses != null) {
            for (int i = 0; i < dataclasses.length; i++) {
                // Names are compared case-sensitively. Any name outside the six below aborts the
                // whole conversion with code 4 instead of being skipped.
                if ("contacts".equals(dataclasses[i])) {
                    mask |= 1;
                } else if ("calendar".equals(dataclasses[i])) {
                    mask |= 2;
                } else if ("tasks".equals(dataclasses[i])) {
                    mask |= 4;
                } else if ("notes".equals(dataclasses[i])) {
                    mask |= 8;
                } else if ("sms".equals(dataclasses[i])) {
                    mask |= 0x40;
                } else if ("groups".equals(dataclasses[i])) {
                    mask |= 0x80;
                } else {
                    // unknown dataclass name
                    throw new SyncplatformServiceException(4);
                }
            }
        }

        return mask;
    }

    /**
     * Names come out in fixed bit order, not input order, so 0x43 gives contacts, calendar, sms.
     * Bits other than the six known ones add nothing.
     */
    public static String[] getDataclasses(int mask) {
        Vector v = new Vector();

        if ((mask & 1) > 0) {
            v.addElement("contacts");
        }

        if ((mask & 2) > 0) {
            v.addElement("calendar");
        }

        if ((mask & 4) > 0) {
            v.addElement("tasks");
        }

        if ((mask & 8) > 0) {
            v.addElement("notes");
        }

        if ((mask & 0x40) > 0) {
            v.addElement("sms");
        }

        if ((mask & 0x80) > 0) {
            v.addElement("groups");
        }

        String[] result = new String[v.size()];
        v.copyInto(result);

        return result;
    }

    public static boolean isSupportedDataclasses(int dataclasses, int supportedDataclasses) {
        // True when every bit in dataclasses is also in supportedDataclasses. For example, 0x41
        // against 0x03 leaves 0x40 and returns false, and a request of 0 is always supported.
        return (~supportedDataclasses & dataclasses) == 0;
    }
}
