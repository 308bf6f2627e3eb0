/*
 * Stand-in for the Honeywell data-collection (AIDC) SDK (a vendor AAR, no registry serves it), under
 * the obfuscated names the app calls. Only the members the app calls.
 * d_2 is the BarcodeFailureEvent.
 */
package com.honeywell.aidc;

public class d_2 {
}
