package com.clj.fastble.utils;

/** Stand-in for FastBle's HexUtil (the FastBle replacement under stubs/). */
public class HexUtil {
    /** The bytes as two lowercase hex digits each, with nothing between them. */
    public static String formatHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
