/*
 * Stand-in for the Honeywell data-collection (AIDC) SDK (a vendor AAR, no registry serves it), under
 * the obfuscated names the app calls. Only the members the app calls.
 * m_2 is the ScannerUnavailableException.
 */
package com.honeywell.aidc;

public class m_2 extends Exception {
    public m_2(String message) {
        super(message);
    }
}
