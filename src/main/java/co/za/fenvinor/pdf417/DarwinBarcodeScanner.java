/*
 * Runs one scan through Google Mobile Vision's Barcode type and EventBus: startScan registers this
 * object as a subscriber, checks camera, internet and phone-state permissions, and either asks for
 * the first missing one or posts itself as a sticky event and starts DarwinBarcodeScannerActivity.
 * A Barcode posted as a sticky event then reaches onBarcodeScannerResult on the main thread, which
 * turns its rawValue into ISO-8859-1 bytes, hands them to the OnResultListener, then removes the
 * event, unregisters and cleans the builder. The builder is the shared state, supplying the
 * activity and the root view for permission snackbars. A listener must be set before any result
 * arrives.
 */
package co.za.fenvinor.pdf417;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.za.fenvinor.R;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Darwin Barcode Scanner
 * A "plug and play" barcode scanner solution based on google mobile's vision library.
 * <p>
 * Usage:
 * <p>
 * DarwinBarcodeScanner barcodeScanner = new DarwinBarcodeScanner(
 * new DarwinBarcodeScannerBuilder()
 * .withActivity(activity)
 * .withEnableAutoFocus(true)
 * .withBleepEnabled(true)
 * .withBackfacingCamera()
 * .withText("Scanning...")
 * );
 * barcodeScanner.setOnResultListener(this);
 * barcodeScanner.startScan();
 **/
public class DarwinBarcodeScanner {

    public static final int SCANNER_MODE_FREE = 1;
    public static final int SCANNER_MODE_CENTER = 2;

    /**
     * Request codes handed to ActivityCompat.requestPermissions, which the activity gets back in
     * its permission-result callback to tell the requests apart.
     */
    public static final int RC_HANDLE_CAMERA_PERM = 2;
    public static final int RC_HANDLE_PHONE_PERM = 5;
    public static final int RC_HANDLE_INTERNET_PERM = 10;

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 101;

    /**
     * Read on every call rather than cached: getActivity supplies the context for every permission
     * check, request and the launch intent, mRootView anchors the rationale snackbars, and clean()
     * runs after each result.
     */
    protected final DarwinBarcodeScannerBuilder mDarwinBarcodeScannerBuilder;
    /**
     * Invoked without a null check when a barcode arrives, so it must be set before a result can
     * be delivered; otherwise the subscriber throws a NullPointerException.
     */
    private OnResultListener onResultListener;

    private FrameLayout mContentView;

    /**
     * The builder is kept as is, so its activity and root view are read at each later call rather
     * than captured here.
     */
    public DarwinBarcodeScanner(@NonNull DarwinBarcodeScannerBuilder builder) {
        mDarwinBarcodeScannerBuilder = builder;
    }

    private boolean checkAndRequestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.CAMERA);
        int phoneStatePermission = ContextCompat.checkSelfPermission(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.READ_PHONE_STATE);
        int internetPermission = ContextCompat.checkSelfPermission(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.INTERNET);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(mDarwinBarcodeScannerBuilder.getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * When the system says a rationale should be shown, the request waits for the OK action of an
     * indefinite snackbar on the builder's root view; otherwise the system dialog is requested at
     * once.
     */
    private void requestCameraPermission() {
        final String[] mPermissions = {Manifest.permission.CAMERA};

        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.CAMERA);

        if (!shouldShowRequestPermissionRationale) {
            ActivityCompat.requestPermissions(mDarwinBarcodeScannerBuilder.getActivity(), mPermissions, RC_HANDLE_CAMERA_PERM);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    ActivityCompat.requestPermissions(mDarwinBarcodeScannerBuilder.getActivity(), mPermissions, RC_HANDLE_CAMERA_PERM);
                }
            };

            Snackbar.make(mDarwinBarcodeScannerBuilder.mRootView, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, listener)
                    .show();
        }
    }

    /**
     * Same flow as requestCameraPermission, for INTERNET, with its own rationale text.
     */
    private void requestInternetPermission() {
        final String[] mPermissions = {Manifest.permission.INTERNET};

        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.INTERNET);

        if (!shouldShowRequestPermissionRationale) {
            ActivityCompat.requestPermissions(mDarwinBarcodeScannerBuilder.getActivity(), mPermissions, RC_HANDLE_PHONE_PERM);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    ActivityCompat.requestPermissions(mDarwinBarcodeScannerBuilder.getActivity(), mPermissions, RC_HANDLE_PHONE_PERM);
                }
            };

            Snackbar.make(mDarwinBarcodeScannerBuilder.mRootView, R.string.permission_internet_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, listener)
                    .show();
        }
    }

    /**
     * Same flow as requestCameraPermission, for READ_PHONE_STATE, with its own rationale text.
     */
    private void requestPhoneStatePermission() {
        final String[] mPermissions = {Manifest.permission.READ_PHONE_STATE};

        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.READ_PHONE_STATE);

        if (!shouldShowRequestPermissionRationale) {
            ActivityCompat.requestPermissions(mDarwinBarcodeScannerBuilder.getActivity(), mPermissions, RC_HANDLE_INTERNET_PERM);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    ActivityCompat.requestPermissions(mDarwinBarcodeScannerBuilder.getActivity(), mPermissions, RC_HANDLE_INTERNET_PERM);
                }
            };

            Snackbar.make(mDarwinBarcodeScannerBuilder.mRootView, R.string.permission_phone_state_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, listener)
                    .show();
        }
    }

    public DarwinBarcodeScannerBuilder getDarwinBarcodeScannerBuilder() {
        return mDarwinBarcodeScannerBuilder;
    }

    /**
     * Because the subscription is sticky, a Barcode posted before this instance registered is
     * delivered as soon as it registers; MAIN mode runs the listener on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBarcodeScannerResult(Barcode barcode) {
        String newRawData = barcode.rawValue;
        String displayData = barcode.displayValue;

        char[] newRawCharData = toCharacterArray(newRawData);
        char[] newDisplayCharData = toCharacterArray(displayData);

        byte[] newRawDataLatin = newRawData.getBytes(StandardCharsets.ISO_8859_1);
        byte[] newRawDataAscii = newRawData.getBytes(StandardCharsets.US_ASCII);
        byte[] newDisplayDataLatin = displayData.getBytes(StandardCharsets.ISO_8859_1);
        byte[] newDisplayDataAscii = displayData.getBytes(StandardCharsets.US_ASCII);
        // ISO-8859-1 turns each char up to U+00FF into one byte of the same value; chars beyond
        // that range are replaced by the charset's replacement byte, so only such payloads lose
        // information here.
        byte[] dataBytes = barcode.rawValue.getBytes(StandardCharsets.ISO_8859_1);
        byte[] dataBytes2 = barcode.rawValue.getBytes(StandardCharsets.US_ASCII);

        // Pass on the raw barcode bytes
        onResultListener.onRawResult(dataBytes);

        // Removing the sticky Barcode stops it from being delivered again when a Barcode
        // subscriber registers later, including this instance on its next startScan.
        EventBus.getDefault().removeStickyEvent(barcode);
        // Unregistering ends this scan: later Barcode events reach this instance only after
        // startScan registers it again.
        EventBus.getDefault().unregister(this);
        mDarwinBarcodeScannerBuilder.clean();
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    /**
     * Registration comes first and is guarded because EventBus refuses to register the same
     * subscriber twice.
     */
    public void startScan() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Every later step needs the activity, so a missing one stops here with a RuntimeException
        // instead of a NullPointerException further down.
        if (mDarwinBarcodeScannerBuilder.getActivity() == null) {
            throw new RuntimeException("Could not start scan: Activity reference lost (please rebuild the DarwinBarcodeScanner before calling startScan)");
        }

        int cameraPermission = ContextCompat.checkSelfPermission(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.CAMERA);
        int internetPermission = ContextCompat.checkSelfPermission(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.INTERNET);
        int phoneStatePermission = ContextCompat.checkSelfPermission(mDarwinBarcodeScannerBuilder.getActivity(), Manifest.permission.READ_PHONE_STATE);

        // Each flag starts true and is cleared when its permission is missing, whether or not a
        // request is sent for it in this call.
        boolean cameraPermissionAllowed = true;
        boolean internetPermissionAllowed = true;
        boolean phoneStatePermissionAllowed = true;

        // Only the first missing permission is requested per call. The scanner activity is launched only
        // when all three were already granted, so a call that requests permissions has to be
        // repeated once they are granted.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            cameraPermissionAllowed = false;
        }

        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            if (cameraPermissionAllowed) {
                requestInternetPermission();
            }
            internetPermissionAllowed = false;
        }

        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            if (cameraPermissionAllowed && internetPermissionAllowed) {
                requestPhoneStatePermission();
            }
            phoneStatePermissionAllowed = false;
        }

        // Example: with camera granted and internet and phone state missing, only the internet
        // request is sent and nothing launches; a second call after that grant sends the
        // phone-state request, and only a third call launches.
        if (cameraPermissionAllowed && internetPermissionAllowed && phoneStatePermissionAllowed) {
            // Posted sticky before the activity starts, so a subscriber for this type that
            // registers afterwards still receives this instance.
            EventBus.getDefault().postSticky(this);
            Intent intent = new Intent(mDarwinBarcodeScannerBuilder.getActivity(), DarwinBarcodeScannerActivity.class);
            // Started with startActivity, not for a result, so the scan outcome comes back only
            // through the Barcode event handled above.
            mDarwinBarcodeScannerBuilder.getActivity().startActivity(intent);
        } else {
            final View.OnClickListener cameraListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                }
            };

            final View.OnClickListener internetListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                }
            };

            final View.OnClickListener phoneStateListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                }
            };
        }
    }

    /**
     * Returns a new array on each call and throws NullPointerException for a null string.
     */
    public char[] toCharacterArray(String s) {
        char[] charArray = s.toCharArray();
        return charArray;
    }

    /**
     * Receives the payload as ISO-8859-1 bytes, once for each Barcode delivered to a registered
     * scanner, on the main thread.
     */
    public interface OnResultListener {
        void onRawResult(byte[] rawBarcode);
    }
}
