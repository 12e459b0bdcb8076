package com.hp.lpp.util;

/**
 * Hex formatting for logs.
 */
public final class Bytes {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Bytes() {
    }

    public static String toHex(byte[] bytes) {
        return bytes == null ? "null" : toHex(bytes, 0, bytes.length);
    }

    /**
     * Formats length bytes from offset; bytes past the array end are left out.
     */
    public static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = offset; i < offset + length && i < bytes.length; i++) {
            out.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return out.toString();
    }
}
