/*
 * Builds outgoing command headers and parses fixed-layout replies for a USB device, with the byte
 * order chosen field by field. toByteArray fills a zero-padded request from reportID, commandType,
 * command and subcommand. readByteArray overwrites those fields, plus error and the nested
 * FrameInfo and FrameDevInfo, from a reply. The static helpers do the byte packing for both
 * directions.
 */
package com.norlezo.usb;

/**
 * Mirrors a device command packet: toByteArray encodes the request header, readByteArray decodes a
 * fixed-layout reply of at least 36 bytes.
 */
public class CommandPacketHandler {

    public int reportID = 0;
    public int commandType = 0;
    public int command = 0;
    public int subcommand = 0;
    public int error = 0;
    public FrameInfo frameInfo = new FrameInfo();

    /**
     * Filled by readByteArray from reply offsets 6 to 17 and 34 to 35, with frameDevInfo taking
     * offsets 18 to 33.
     */
    public class FrameInfo{
        public int dataSize;
        public int width;
        public int height;
        public FrameDevInfo frameDevInfo = new FrameDevInfo();
        public int frameInfoLen;
    };

    public class FrameDevInfo{
        public int seqNo = 0;
        public long timeStamp = 0;
        public int frameType = 0;
        public int exposure = 0;
        public int gain = 0;
        public int touchOn = 0;
        public int fingerOn = 0;
        public int lastcapture = 0;
        public byte[] marker = new byte[2];
    };

    /**
     * Request layout: bytes 0, 1 and 2 hold the low bytes of reportID, commandType and command,
     * bytes 3 and 4 hold subcommand big-endian (0x1234 gives 0x12, 0x34), and every later byte
     * stays zero; size must be at least 5 or the writes throw.
     */
    public byte[] toByteArray(int size){
        int idx=0;
        byte[] buf = new byte[size];
        writeIntToBufferAsByte(buf, idx, reportID); idx++;
        writeIntToBufferAsByte(buf, idx, commandType); idx++;
        writeIntToBufferAsByte(buf, idx, command); idx++;
        writeIntToBufferAsWord(buf, idx, subcommand); idx+=2;

        return buf;       
    }

    public void readByteArray(byte[] buf){
        // A null or short buffer returns at once and leaves every field with its previous value.
        if (buf == null || buf.length < 36){
            return;
        }

        int idx=0;
        // Single-byte fields are sign-extended Java bytes, so reply bytes 0x80 to 0xFF come out as
        // -128 to -1.
        reportID = buf[idx]; idx++;
        commandType = buf[idx]; idx++;
        command = buf[idx]; idx++;
        subcommand = read2BytesAsInt(buf, idx); idx+=2;
        error = buf[idx]; idx++;
        frameInfo.dataSize = read4BytesAsInt(buf, idx); idx+=4;
        frameInfo.width = read4BytesAsInt(buf, idx); idx+=4;
        frameInfo.height = read4BytesAsInt(buf, idx); idx+=4;
        frameInfo.frameDevInfo.marker[0] = buf[idx]; idx++;
        frameInfo.frameDevInfo.marker[1] = buf[idx]; idx++;
        // seqNo, frameType and exposure are read little-endian, unlike the big-endian subcommand
        // and frame sizes above.
        frameInfo.frameDevInfo.seqNo = read2Bytes(buf, idx); idx+=2;
        // timeStamp uses the pair-swapped order of read4Bytes.
        frameInfo.frameDevInfo.timeStamp = read4Bytes(buf, idx); idx+=4;
        frameInfo.frameDevInfo.frameType = read2Bytes(buf, idx); idx+=2;
        frameInfo.frameDevInfo.exposure = read2Bytes(buf, idx); idx+=2;
        frameInfo.frameDevInfo.gain = buf[idx]; idx++;
        frameInfo.frameDevInfo.touchOn = buf[idx]; idx++;
        frameInfo.frameDevInfo.fingerOn = buf[idx]; idx++;
        frameInfo.frameDevInfo.lastcapture = buf[idx]; idx++;
        // Ends at offset 36, which is why shorter buffers are rejected.
        frameInfo.frameInfoLen = read2BytesAsInt(buf, idx); idx+=2;
    }

    /**
     * Little-endian: byte startIdx gets the lowest 8 bits of val.
     */
    public static void writeLongToBufferAsInt(byte[] buf, int startIdx, long val){
        for (int i=0; i<4; i++){
            buf[startIdx+i] = (byte)((val >> i*8 ) & 0x00ff);
        }
    }

    public static void writeLongToBufferAsWord(byte[] buf, int startIdx, long val){
        for (int i=0; i<2; i++){
            buf[startIdx+i] = (byte)((val >> i*8 ) & 0x00ff);
        }
    }

    /**
     * Big-endian, unlike the two long writers: 0x0102 is written as 0x01, 0x02.
     */
    public static void writeIntToBufferAsWord(byte[] buf, int startIdx, int val){
        for (int i=0; i<2; i++){
            buf[startIdx+i] = (byte)((val >> (1-i)*8) & 0x00ff);
        }
    }
    
    public static void writeIntToBufferAsByte(byte[] buf, int startIdx, int val){
        buf[startIdx] = (byte) val;
    }

    public static void writeByteToBuffer(byte[] buf, int startIdx, byte val){
        buf[startIdx] = val;
    }

    /**
     * Big-endian: bytes 00 00 01 00 give 256.
     */
    public static int read4BytesAsInt(byte[] buf, int startIdx){
        int ret = 0;
        for(int i=0; i<4; i++){
            ret = ret | ( ( (int)buf[startIdx+i] & 0xff ) << (3-i)*8);
        }
        return ret;
    }

    /**
     * Each byte pair is big-endian and the second pair forms the high 16 bits: bytes 01 02 03 04
     * give 0x03040102.
     */
    public static int read4Bytes(byte[] buf, int startIdx){
        int ret = 0;

        ret = ret | ( ( (int)buf[startIdx+0] & 0xff ) << 8);
        ret = ret | ( ( (int)buf[startIdx+1] & 0xff ) << 0);
        ret = ret | ( ( (int)buf[startIdx+2] & 0xff ) << 24);
        ret = ret | ( ( (int)buf[startIdx+3] & 0xff ) << 16);
        return ret;
    }

    /**
     * Same big-endian order as read4BytesAsInt, returned as a long.
     */
    public static long read4BytesAsLong(byte[] buf, int startIdx){
        long ret = 0;
        for(int i=0; i<4; i++){
            ret = ret | ( ( (int)buf[startIdx+i] & 0xff ) << (3-i)*8);
        }
        return ret;
    }

    public static int read2BytesAsInt(byte[] buf, int startIdx){
        int ret = 0;
        for(int i=0; i<2; i++){
            ret = ret | ( ( (int)buf[startIdx+i] & 0xff ) << (1-i)*8);
        }
        return ret;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234, where read2BytesAsInt would give 0x3412.
     */
    public static int read2Bytes(byte[] buf, int startIdx){
        int ret = 0;
        for(int i=0; i<2; i++){
            ret = ret | ( ( (int)buf[startIdx+i] & 0xff ) << (i)*8);
        }
        return ret;
    }
}
