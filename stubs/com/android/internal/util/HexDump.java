/*
 * Stand-in for the device framework's com.android.internal.util.HexDump, with the two members that
 * this project calls. The HexDump in org.robolectric:android-all lacks byteToString.
 */
package com.android.internal.util;

public class HexDump {
    /** Hex text of either case, two characters a byte. */
    public static byte[] hexStringToByteArray(String hexString) {
        byte[] buffer = new byte[hexString.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) ((Character.digit(hexString.charAt(2 * i), 16) << 4)
                    | Character.digit(hexString.charAt(2 * i + 1), 16));
        }
        return buffer;
    }

    /** The characters of data[start .. start + len), ending at the first zero byte. */
    public static String byteToString(byte[] data, int start, int len) {
        int end = start;
        while (end < start + len && data[end] != 0) {
            end++;
        }
        return new String(data, start, end - start);
    }
}
