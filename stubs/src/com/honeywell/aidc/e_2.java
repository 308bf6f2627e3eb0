/*
 * Stand-in for the Honeywell data-collection (AIDC) SDK (a vendor AAR, no registry serves it), under
 * the obfuscated names the app calls. Only the members the app calls.
 * e_2 is the BarcodeReadEvent.
 */
package com.honeywell.aidc;

import java.nio.charset.Charset;

public class e_2 {
    private final String data, codeId, aimId, timestamp;
    private final Charset charset;

    public e_2(String data, Charset charset, String codeId, String aimId, String timestamp) {
        this.data = data;
        this.charset = charset;
        this.codeId = codeId;
        this.aimId = aimId;
        this.timestamp = timestamp;
    }

    /** getBarcodeData */
    public String c() {
        return data;
    }

    /** getCharset */
    public Charset d() {
        return charset;
    }

    /** getCodeId */
    public String e() {
        return codeId;
    }

    /** getAimId */
    public String a() {
        return aimId;
    }

    /** getTimestamp */
    public String f() {
        return timestamp;
    }
}
