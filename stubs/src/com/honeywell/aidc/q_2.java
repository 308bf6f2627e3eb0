/*
 * Stand-in for the Honeywell data-collection (AIDC) SDK (a vendor AAR, no registry serves it), under
 * the obfuscated names the app calls. Only the members the app calls.
 * q_2 is the UnsupportedPropertyException.
 */
package com.honeywell.aidc;

public class q_2 extends Exception {
    public q_2(String message) {
        super(message);
    }
}
