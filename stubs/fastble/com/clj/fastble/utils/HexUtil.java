/* Replacement for FastBle (com.clj.fastble; no registry serves it), over Android's own Bluetooth API: only what this app calls. */
package com.clj.fastble.utils;

public class HexUtil {
    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    public static String formatHexString(byte[] data, boolean addSpace) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            if (addSpace && hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
