// Stand-in for the terminal vendor's fingerprint power switch (a device; the real one drives the
// reader's power line through the vendor ROM). Off the device there is no reader to power.
package com.zenridex.tps550.api.fingerprint;

public class FingerPrint {

    public static void fingerPrintPower(int on) {
    }
}
