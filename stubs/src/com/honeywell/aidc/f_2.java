/*
 * Stand-in for the Honeywell data-collection (AIDC) SDK (a vendor AAR, no registry serves it), under
 * the obfuscated names the app calls. Only the members the app calls.
 * f_2 is the BarcodeReader. A claimed reader hands each read (fired by the hardware trigger on the
 * device, by trigger(...) here) to its barcode listeners, off the main thread as the SDK does.
 */
package com.honeywell.aidc;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class f_2 {

    /** BarcodeListener: onBarcodeEvent, onFailureEvent. */
    public interface c_2 {
        void b(e_2 event);

        void e(com.honeywell.aidc.d_2 event);
    }

    /** TriggerListener: onTriggerEvent. */
    public interface d_2 {
        void a(p_2 event);
    }

    private final List<c_2> barcodeListeners = new CopyOnWriteArrayList<>();
    private final List<d_2> triggerListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;

    /** addBarcodeListener */
    public void a(c_2 listener) {
        barcodeListeners.add(listener);
    }

    /** addTriggerListener */
    public void c(d_2 listener) {
        triggerListeners.add(listener);
    }

    /** removeBarcodeListener */
    public void F(c_2 listener) {
        barcodeListeners.remove(listener);
    }

    /** removeTriggerListener */
    public void I(d_2 listener) {
        triggerListeners.remove(listener);
    }

    /** setProperty; the trigger modes are the only string values known. */
    public void N(String name, String value) throws q_2 {
        if (name.equals("TRIG_CONTROL_MODE") && !value.equals("autoControl") && !value.equals("clientControl")
                && !value.equals("disable")) {
            throw new q_2(name + "=" + value);
        }
        properties.put(name, value);
    }

    /** setProperties */
    public void J(Map<String, Object> values) {
        properties.putAll(values);
    }

    /** claim */
    public void g() throws m_2 {
        // Always succeeds in this stub, unlike the SDK, whose claim throws
        // ScannerUnavailableException when the scanner is unavailable.
        claimed = true;
    }

    /** release */
    public void D() {
        claimed = false;
    }

    /**
     * The hardware trigger (stand-in only): a claimed reader in auto-control mode reports the
     * trigger and the read to its listeners on a thread of its own.
     */
    public Thread trigger(String data, Charset charset, String codeId, String aimId) {
        Thread reader = new Thread(() -> {
            if (!claimed || !"autoControl".equals(properties.get("TRIG_CONTROL_MODE"))) {
                return;
            }
            for (d_2 listener : triggerListeners) {
                listener.a(new p_2());
            }
            e_2 event = new e_2(data, charset, codeId, aimId, String.valueOf(System.currentTimeMillis()));
            for (c_2 listener : barcodeListeners) {
                listener.b(event);
            }
        });
        reader.start();
        return reader;
    }
}
