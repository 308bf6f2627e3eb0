package com.norlezo.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BytesConverter Class : To Convert between Bytes and Others
 */
public class BytesConverter {

    /**
     * @brief     Convert short to bytes
     * @param value
     * @param byteOrder
     * @return bytes
     */
    public static byte[] shortToBytes(short value, ByteOrder byteOrder) {
        ByteBuffer buff = ByteBuffer.allocate(Short.BYTES);
        buff.order(byteOrder);
        buff.putShort(value);
        return buff.array();
    }

    /**
     * @brief     Convert integer to bytes
     * @param value
     * @param byteOrder
     * @return bytes
     */
    public static byte[] intToBytes(int value, ByteOrder byteOrder) {
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.order(byteOrder);
        buff.putInt(value);
        return buff.array();
    }

    /**
     * @brief     Convert bytes to short
     * @param value
     * @param byteOrder
     * @return short
     */
    public static short bytesToShort(byte[] value, ByteOrder byteOrder) {
        // value must hold at most 2 bytes or put throws BufferOverflowException; with fewer, the
        // missing trailing bytes read as zero.
        ByteBuffer buff = ByteBuffer.allocate(Short.BYTES);
        buff.order(byteOrder);
        buff.put(value);
        ((Buffer) buff).flip();
        return buff.getShort();
    }

    /**
     * @brief     Convert bytes to short
     * @param value
     * @param startIndex
     * @param byteOrder
     * @return short
     */
    public static short bytesToShort(byte[] value, int startIndex, ByteOrder byteOrder) {
        // Copies exactly 2 bytes; startIndex + 2 past the array end throws
        // IndexOutOfBoundsException.
        byte[] ba = new byte[2];
        System.arraycopy(value, startIndex, ba, 0, 2);

        ByteBuffer buff = ByteBuffer.allocate(Short.BYTES);
        buff.order(byteOrder);
        buff.put(ba);
        ((Buffer) buff).flip();
        return buff.getShort();
    }

    /**
     * @brief     Convert bytes to integer
     * @param value
     * @param byteOrder
     * @return integer
     */
    public static int bytesToInt(byte[] value, ByteOrder byteOrder) {
        // value longer than 4 bytes overflows the buffer; shorter input leaves zero bytes at the
        // end before getInt.
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.order(byteOrder);
        buff.put(value);
        ((Buffer) buff).flip();
        return buff.getInt();
    }

    /**
     * @brief     Convert bytes to integer
     * @param value
     * @param startIndex
     * @param byteOrder
     * @return integer
     */
    public static int bytesToInt(byte[] value, int startIndex, ByteOrder byteOrder) {
        // Needs 4 bytes from startIndex; in BIG_ENDIAN, 00 00 01 02 gives 258.
        byte[] ba = new byte[4];
        System.arraycopy(value, startIndex, ba, 0, 4);

        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.order(byteOrder);
        buff.put(ba);
        ((Buffer) buff).flip();
        return buff.getInt();
    }
}
