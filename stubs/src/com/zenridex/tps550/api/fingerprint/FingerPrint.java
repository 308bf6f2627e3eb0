// Stand-in for the fingerprint-module power switch of one vendor's terminal SDK (outside code, not
// available here). This machine has no such module, so switching its power does nothing.
package com.zenridex.tps550.api.fingerprint;

public class FingerPrint {

    public static void fingerPrintPower(int on) {
    }
}
