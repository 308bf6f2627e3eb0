// Stand-in for the card-decoder library's camera scan screen (co.za.fenvinor.pdf417, not here), which
// DarwinBarcodeScanner starts once the permissions are granted. Its camera reader (Google's vision API) is not
// here, so it reads nothing and closes at once.
package co.za.fenvinor.pdf417;

import android.app.Activity;
import android.os.Bundle;

public class DarwinBarcodeScannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
