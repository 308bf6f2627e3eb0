/*
 * Static helpers that store the low two or four bytes of a number into a byte array and read two
 * or four bytes back, least significant byte first; reads return unsigned values.
 */
package com.norlezo.util;

/**
 * ByteArrayHandler Class : To Handle ByteArray
 */
public class ByteArrayHandler {
    public static void writeLongToBufferAsInt(byte[] buf, int startIndex, long value) {
        for (int i = 0; i < Integer.BYTES; i++) {
            // Bytes above the fourth are dropped: 0x1_0000_0102L is stored as 02 01 00 00.
            buf[startIndex + i] = (byte) ((value >> (i * Byte.SIZE)) & 0xFF);
        }
    }

    public static void writeLongToBufferAsWord(byte[] buf, int startIndex, long value) {
        for (int i = 0; i < (Integer.BYTES / 2); i++) {
            // Only the low 16 bits are stored.
            buf[startIndex + i] = (byte) ((value >> (i * Byte.SIZE)) & 0xFF);
        }
    }

    public static void writeIntToBufferAsWord(byte[] buf, int startIndex, int value) {
        for (int i = 0; i < (Integer.BYTES / 2); i++) {
            buf[startIndex + i] = (byte) ((value >> (i * Byte.SIZE)) & 0xFF);
        }
    }

    public static void writeIntToBufferAsByte(byte[] buf, int startIndex, int value) {
        // Keeps the low 8 bits, so 300 stores 44.
        buf[startIndex] = (byte) value;
    }

    public static void writeByteToBuffer(byte[] buf, int startIndex, byte value) {
        buf[startIndex] = value;
    }

    public static long read4BytesAsLong(byte[] buf, int startIndex) {

        long result = 0;

        for(int i = 0; i < Integer.BYTES; i++)
        {
            // widen before shifting so the top byte is not sign-extended
            result |= ((long) (buf[startIndex + i] & 0xFF) << (i * Byte.SIZE));
        }

        // Result lies in 0 to 4294967295, never negative.
        return result;
    }

    public static int read2BytesAsInt(byte[] buf, int startIndex) {

        int result = 0;

        for(int i = 0; i < (Integer.BYTES / 2) ; i++)
        {
            // Bytes FF 01 give 0x01FF, which is 511.
            result |= ((buf[startIndex + i] & 0xFF) << (i * Byte.SIZE));
        }

        return result;
    }
}
