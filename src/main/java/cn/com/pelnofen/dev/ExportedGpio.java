/*
 * Exposes the GPIO lines reported by native code, each as a name plus capability flags. The static
 * initializer loads three native libraries and fetches the whole list once, before any method can
 * run. Lookups then search this cached array, and every read, write or direction change goes to
 * native code by line name.
 */
package cn.com.pelnofen.dev;

public final class ExportedGpio {
    private static final int FLAG_SUPPORT_INPUT = 1;
    private static final int FLAG_SUPPORT_OUTPUT = 2;
    private static ExportedGpio[] sGPIOs;

    static {
        System.loadLibrary("xml2");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("AraBMApiDev");

        sGPIOs = nativeGetAll();
    }

    private String mName;
    private int mFlags;

    private ExportedGpio(String name, int flags) {
        mName = name;
        mFlags = flags;
    }

    public static ExportedGpio[] getAll() {
        return sGPIOs;
    }

    public static ExportedGpio get(String name) {
        // Returns null when the native list is null or no name is given; otherwise it returns the
        // first line whose name matches exactly.
        if (sGPIOs == null || name == null) return null;
        for (ExportedGpio gpio : sGPIOs) {
            if (name.equals(gpio.mName)) return gpio;
        }
        return null;
    }

    public String getName() {
        return mName;
    }

    /**
     * Bit 0 of mFlags marks input and bit 1 marks output, so flags 3 report both and flags 2
     * report output only.
     */
    public boolean isSupportInput() {
        return (mFlags & FLAG_SUPPORT_INPUT) != 0;
    }

    public boolean isSupportOutput() {
        return (mFlags & FLAG_SUPPORT_OUTPUT) != 0;
    }

    public int directionInput() {
        return nativeDirectionInput(mName);
    }

    public int directionOutput() {
        return nativeDirectionOutput(mName);
    }

    public int getValue() {
        return nativeGetValue(mName);
    }

    public void setValue(int value) {
        nativeSetValue(mName, value);
    }

    private static native ExportedGpio[] nativeGetAll();

    private static native int nativeDirectionInput(String name);

    private static native int nativeDirectionOutput(String name);

    private static native int nativeGetValue(String name);

    private static native void nativeSetValue(String name, int value);
}
