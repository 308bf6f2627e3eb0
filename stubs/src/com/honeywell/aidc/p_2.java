/*
 * Stand-in for the Honeywell data-collection (AIDC) SDK (a vendor AAR, no registry serves it), under
 * the obfuscated names the app calls. Only the members the app calls.
 * p_2 is the TriggerStateChangeEvent.
 */
package com.honeywell.aidc;

public class p_2 {
}
