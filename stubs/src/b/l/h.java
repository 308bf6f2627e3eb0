// Stand-in for the USB fingerprint reader SDK (obfuscated; a device's SDK): one reader. The simulated reader
// always has the same finger on it, the fixed test image that the other readers' stand-ins use
// (com.za.finger.ZAZAPI); the template made from it is a digest of that image, and two templates match when
// they are equal.
package b.l;

import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.util.Arrays;

public class h {

    private static final int SIZE = 64;

    /** Capture options: c.a asks for a template, d for the finger's state, e the frame rate. */
    public static class a_2 {
        public final b c = new b();
        public boolean d;
        public e_2 e = e_2.SHIGH;

        /** Template options: a asks for a template with the image. */
        public static class b {
            public boolean a;
        }
    }

    /** Frame rates. */
    public enum e_2 {
        LOW,
        HIGH,
        SHIGH
    }

    /** A parameter: its type and value. */
    public static class g {
        final h_2 type;
        final long value;

        public g(h_2 type, long value) {
            this.type = type;
            this.value = value;
        }
    }

    /** Parameter types. */
    public enum h_2 {
        TEMPLATE_TYPE
    }

    /** Template types. */
    public enum n {
        ISO19794_2(2002);

        private final int code;

        n(int code) {
            this.code = code;
        }

        public int a() {
            return code;
        }
    }

    /** A template: its bytes. */
    public static class m {
        public final byte[] a;

        public m(byte[] data) {
            this.a = data;
        }
    }

    /** Error codes: OK is no error. */
    public enum c_2 {
        OK(0);

        private final int code;

        c_2(int code) {
            this.code = code;
        }

        public int a() {
            return code;
        }
    }

    /** The reader's name (a) and serial number (b). */
    public static class j {
        public final String a;
        public final String b;

        j(String name, String serial) {
            this.a = name;
            this.b = serial;
        }
    }

    private byte[] lastImage;
    private String status = "No capture yet";

    /** The finger's state: a is true when it was a live finger. */
    public static class d {
        public final boolean a;

        public d(boolean live) {
            this.a = live;
        }
    }

    /** Sets a parameter (the simulated reader makes one kind of template whatever the type). */
    public boolean a(g parameter) {
        return true;
    }

    /** Captures the finger on the reader and answers responder before it returns. */
    public boolean a(a_2 options, c responder, boolean async) {
        int[] pixels = new int[SIZE * SIZE];
        byte[] image = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image[y * SIZE + x] = (byte) ((x ^ y) * 4);
                int grey = image[y * SIZE + x] & 0xff;
                pixels[y * SIZE + x] = 0xff000000 | grey << 16 | grey << 8 | grey;
            }
        }
        lastImage = image;
        status = "Captured " + SIZE + "x" + SIZE;
        m template = null;
        if (options.c.a) {
            try {
                template = new m(MessageDigest.getInstance("SHA-256").digest(image));
            } catch (Exception e) {
                status = e.getMessage();
                responder.a(this, 1, e.getMessage());
                return false;
            }
        }
        return responder.a(this, Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888), template,
                options.d ? new d(true) : null);
    }

    /** The text of the reader's last operation. */
    public String e() {
        return status;
    }

    /** The last captured image, one grey byte a pixel, or null. */
    public byte[] h() {
        return lastImage;
    }

    /** The width of a captured image. */
    public int f() {
        return SIZE;
    }

    /** The height of a captured image. */
    public int g() {
        return SIZE;
    }

    /** An image's quality, 0 to 100: the share of pixels that differ from the next one in their row. */
    public int a(byte[] image, int width, int height, int kind) {
        int edges = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 1; x < width; x++) {
                if (image[y * width + x] != image[y * width + x - 1]) {
                    edges++;
                }
            }
        }
        return edges * 100 / (width * height);
    }

    /** The reader's name and serial number. */
    public j i() {
        return new j("Simulated USB reader", "SIM-" + Integer.toHexString(System.identityHashCode(this)));
    }

    /** Compares a captured template with a stored one. */
    public boolean a(byte[] captured, int capturedLength, byte[] stored, int storedLength) {
        return capturedLength > 0 && capturedLength == storedLength
                && Arrays.equals(Arrays.copyOf(captured, capturedLength), Arrays.copyOf(stored, storedLength));
    }

    /** Whether this reader is the device given. */
    public boolean isEqual(Object device) {
        return device == this;
    }
}
