// Stand-in for the handheld's power switch library (a device's JNI library): it switches the built-in
// USB fingerprint reader's power. Off the device there is no switch, so it does nothing.
package com.common.pos.api.util.posutil;

public class PosUtil {

    /** Switches the fingerprint reader's power on (1) or off (0). */
    public static int setFingerPrintPower(int state) {
        return 0;
    }
}
