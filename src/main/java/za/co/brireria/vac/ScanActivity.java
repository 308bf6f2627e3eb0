package za.co.brireria.vac;

import android.app.Activity;
import android.os.Bundle;

import com.nlscan.android.scan.ScanDecoder;

/**
 * Base of a scan screen on a device with a built-in scan engine: it holds the engine's decoder and hands
 * each read to onDecodeResult. scanning is set while the screen is in front; scanState is 1 once it has been
 * in front (a subclass moves it on when it pauses).
 */
public class ScanActivity extends Activity implements ScanDecoder.Listener {

    protected boolean scanning;
    protected int scanState;
    protected ScanDecoder scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The decoder exists only from onCreate on; isBusy before then would dereference null.
        scanner = new ScanDecoder(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanning = true;
        // Set to 1 on every resume, not only the first, so a subclass's later state is reset each
        // time the screen returns.
        scanState = 1;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so nothing reads the screen as scanning once pausing has
        // begun.
        scanning = false;
        super.onPause();
    }

    /** Whether the engine is decoding. */
    public boolean isBusy() {
        return scanner.isBusy();
    }

    @Override
    public void onDecodeResult(String pDecodeResult, String pDecodeTime) {
    }
}
