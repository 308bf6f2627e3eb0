// Stand-in for the card-decoder library's camera scanner builder (co.za.fenvinor.pdf417, not here): the members
// SadlScanner and DarwinBarcodeScanner call. It keeps the activity, its content view and the result listener;
// there is no camera scan here (see DarwinBarcodeScannerActivity), so the camera settings are taken and not kept.
package co.za.fenvinor.pdf417;

import android.app.Activity;
import android.view.View;

public class DarwinBarcodeScannerBuilder {
    private Activity mActivity;
    View mRootView;
    private DarwinBarcodeScanner.OnResultListener mResultListener;

    public DarwinBarcodeScannerBuilder withActivity(Activity activity) {
        mActivity = activity;
        mRootView = activity.findViewById(android.R.id.content);
        return this;
    }

    public DarwinBarcodeScannerBuilder withEnableAutoFocus(boolean enabled) {
        return this;
    }

    public DarwinBarcodeScannerBuilder withFlashLightEnabledByDefault() {
        return this;
    }

    public DarwinBarcodeScannerBuilder withBarcodeFormats(int formats) {
        return this;
    }

    public DarwinBarcodeScannerBuilder withBleepEnabled(boolean enabled) {
        return this;
    }

    public DarwinBarcodeScannerBuilder withBackfacingCamera() {
        return this;
    }

    public DarwinBarcodeScannerBuilder withText(String text) {
        return this;
    }

    public DarwinBarcodeScannerBuilder withResultListener(DarwinBarcodeScanner.OnResultListener listener) {
        mResultListener = listener;
        return this;
    }

    /** A scanner for these settings that hands its result to the listener. */
    public DarwinBarcodeScanner build() {
        DarwinBarcodeScanner scanner = new DarwinBarcodeScanner(this);
        scanner.setOnResultListener(mResultListener);
        return scanner;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** Lets go of the activity once a scan is done; a new scan needs a new builder. */
    public void clean() {
        mActivity = null;
        mRootView = null;
    }
}
