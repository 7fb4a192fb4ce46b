/*
 * Converts raw pen values: pressure into the range 0 to 1, and hex text into bytes.
 */
package com.dalrilor.bpen.common;

public class ByteCodec {
    /** The pen's raw pressure is 10 bits wide: 0 to 1023. */
    public static final int MAX_RAW_PRESSURE = 1023;

    /** Raw pressure to 0..1; values outside the raw range are held at its ends. */
    public static float normalizePressure(int rawPressure) {
        // For example, 2000 is held at 1023 and gives 1.0, while 341 gives about 0.333.
        int clamped = Math.max(0, Math.min(MAX_RAW_PRESSURE, rawPressure));
        return clamped / (float) MAX_RAW_PRESSURE;
    }

    /** "0A1B" to {0x0A, 0x1B}; two hex digits a byte, either case. */
    public static byte[] hexToBytes(String hex) {
        // The length is halved, so an odd final digit is not read.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
