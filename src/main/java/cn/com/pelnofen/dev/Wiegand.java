/*
 * Sends and receives Wiegand frames through the /dev/wiegand device file, which carries text lines
 * made of a protocol tag followed by hex digits. The constructor refuses to build an instance
 * unless that file exists and is readable and writable. send picks the 26-bit or 34-bit writer by
 * protocol code, and each writer opens the file, writes one line and closes it. receive opens the
 * file, reads once and turns a matching line into a WiegandData holding the bytes, bit count and
 * protocol.
 */
package cn.com.pelnofen.dev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Wiegand {
    public static final int PROTOCOL_26 = 0;
    public static final int PROTOCOL_34 = 1;
    public static final int PROTOCOL_UNKNOWN = 99;

    private static final File WIEGAND_FILE = new File("/dev/wiegand");

    public Wiegand() {
        if (!WIEGAND_FILE.exists() || !WIEGAND_FILE.canRead() || !WIEGAND_FILE.canWrite())
            throw new IllegalStateException("Wiegand file is not exist or cannot access.");
    }

    /**
     * Any protocol other than PROTOCOL_26 or PROTOCOL_34, including PROTOCOL_UNKNOWN, throws.
     */
    public void send(byte[] data, int protocol) {
        switch (protocol) {
            case PROTOCOL_26:
                send26(data);
                break;
            case PROTOCOL_34:
                send34(data);
                break;
            default:
                throw new IllegalArgumentException("Not supported protocol: " + protocol);
        }
    }

    public WiegandData receive() {
        try (FileInputStream fis = new FileInputStream(WIEGAND_FILE)) {
            byte[] buff = new byte[128];
            int read = fis.read(buff);
            // A read of zero or fewer bytes, an unrecognized prefix or a hex field of the wrong
            // length all yield null, as do the I/O and parse errors caught below.
            if (read <= 0) return null;
            String str = new String(buff);
            if (str.startsWith("wiegand26 ")) {
                String substring = str.substring("wiegand26 ".length(), str.indexOf("\n"));
                if (substring.length() != 6) return null;
                // Six hex digits give 24 bits, e.g. "wiegand26 1A2B3C" parses to 0x1A2B3C and
                // becomes the bytes 1A, 2B, 3C.
                return new WiegandData(Integer.parseInt(substring, 16), PROTOCOL_26);
            } else if (str.startsWith("wiegand34 ")) {
                String substring = str.substring("wiegand34 ".length(), str.indexOf("\n"));
                if (substring.length() != 8) return null;
                // Eight hex digits can exceed 7FFFFFFF, so they are parsed as a long and narrowed
                // to the same 32 bits.
                return new WiegandData((int) Long.parseLong(substring, 16), PROTOCOL_34);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void send26(byte[] data) {
        if (data.length != 3)
            throw new IllegalArgumentException("The length of data must be 3 bytes.");
        try (FileOutputStream fos = new FileOutputStream(WIEGAND_FILE)) {
            // %02X prints each byte as two unsigned hex digits, so {0x12, (byte) 0xAB, 0x3C} is
            // written as "wiegand26 12AB3C" plus a newline.
            fos.write(String.format("wiegand26 %02X%02X%02X\n", data[0], data[1], data[2]).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void send34(byte[] data) {
        if (data.length != 4)
            throw new IllegalArgumentException("The length of data must be 4 bytes.");
        try (FileOutputStream fos = new FileOutputStream(WIEGAND_FILE)) {
            fos.write(String.format("wiegand34 %02X%02X%02X%02X\n", data[0], data[1], data[2], data[3]).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For protocol 34, an input of -1, parsed from "FFFFFFFF", splits into four 0xFF bytes; bits
     * records the protocol's frame length, not data.length * 8.
     */
    public static class WiegandData {
        public final byte[] data;
        public final int bits;
        public final int protocol;

        private WiegandData(int data, int protocol) {
            switch (protocol) {
                case PROTOCOL_26:
                    this.data = new byte[]{(byte) (data >> 16), (byte) (data >> 8), (byte) data};
                    this.bits = 26;
                    break;
                case PROTOCOL_34:
                    this.data = new byte[]{(byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data};
                    this.bits = 34;
                    break;
                default:
                    throw new IllegalArgumentException("Protocol invalid.");
            }
            this.protocol = protocol;
        }
    }
}
