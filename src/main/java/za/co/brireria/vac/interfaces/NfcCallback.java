/*
 * Single-method callback handing an NfcModel result back to the caller.
 */
package za.co.brireria.vac.interfaces;

import za.co.brireria.vac.model.NfcModel;

public interface NfcCallback {
    void onResult(NfcModel nfcModel);
}
