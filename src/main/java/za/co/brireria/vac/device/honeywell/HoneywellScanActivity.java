package za.co.brireria.vac.device.honeywell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.honeywell.aidc.b_2;
import com.honeywell.aidc.e_2;
import com.honeywell.aidc.f_2;
import com.honeywell.aidc.m_2;
import com.honeywell.aidc.p_2;
import com.honeywell.aidc.q_2;

import java.util.HashMap;
import java.util.Map;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Scan step for the listed Honeywell models, listening for both barcode events and trigger-state
 * changes.
 */
public class HoneywellScanActivity extends Activity implements f_2.c_2, f_2.d_2 {

    private b_2 aidcManager;
    private static f_2 scanner;

    private byte[] barcodeBytes;
    private String barcodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // finish() does not return early, so the rest of onCreate still runs on unsupported
        // models.
        if(!Config.DEVICE.equals("eda50-111") && !Config.DEVICE.equals("EDA52") && !Config.DEVICE.equals("EDA51-1")){
            Util.toastie(HoneywellScanActivity.this, getString(R.string.device_not_supported));
            finish();
        }
        ImageView logo = findViewById(R.id.logo);
        Config.THEME.setLogo(HoneywellScanActivity.this, logo);

        Intent mIntent = getIntent();
        ImageView dataTypeIv = findViewById(R.id.data_type_icon);
        String dataType = mIntent.getStringExtra("dataType");
        Util.setScannerOverlayImage(dataTypeIv, (dataType == null) ? "barcode" : dataType);


        // create the AidcManager providing a Context and a CreatedCallback implementation.
        b_2.d(
                this,
                new b_2.d_2() {
                    @Override
                    public void a(b_2 manager) {

                        //save manager reference so we can use it to create other objects later
                        aidcManager = manager;

                        //save the scanner reference so we can use it directly
                        if (scanner == null) {
                            scanner = aidcManager.e();
                        }


                    }
                });

        // The shared scanner from MainActivity is used here and overwrites the static field, which
        // the callback may replace later.
        scanner = MainActivity.getScanner();
        if (scanner != null) {
            // register bar code event listener
            scanner.a(this);

            // set the trigger mode to automatic control
            try {
                // Auto control lets the hardware trigger start a read; if the mode is rejected,
                // the scanner is still configured and claimed.
                scanner.N("TRIG_CONTROL_MODE", "autoControl");
            } catch (q_2 e) {
                Util.toastie(HoneywellScanActivity.this, getString(R.string.trigger_mode_unsupported));
            }

            // register trigger state change listener
            scanner.c(this);

            // decode settings
            Map<String, Object> properties = new HashMap<String, Object>();
            // enable various symbologies for decode
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);

            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DPR_CHARSET", true);
            properties.put("DEC_PDF417_ENABLED", true);
            scanner.J(properties);

            // activate the scanner
            try {
                scanner.g();
            } catch (m_2 e) {

                Log.e(Config.TAG, "Scanner unavailable: " + e.getMessage());
                Util.toastie(HoneywellScanActivity.this, getString(R.string.scanner_unavailable));
            }
        }
    }

    private void onBarcodeRead(e_2 event){
        // The text is re-encoded with the charset the event reports, so the bytes match what the
        // scanner decoded for that charset.
        barcodeBytes = (barcodeText = event.c()).getBytes(event.d());
        Log.d(Config.TAG, "barcodeData: " + event.c());
        Log.d(Config.TAG, "barcodeCharset: " + event.d());
        Log.d(Config.TAG, "barcodeCodeId: " + event.e());
        Log.d(Config.TAG, "barcodeAIMId: " + event.a());
        Log.d(Config.TAG, "barcodeContentType: " + event.f());
        Log.d(Config.TAG, "barcodeBytes: " + Util.Bytes2HexString(barcodeBytes, barcodeBytes.length));
        finishWithBarcode();
    }
    private void finishWithBarcode() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("barcode", barcodeText);
        resultIntent.putExtra("barcodeBytes", barcodeBytes);
        Log.d(Config.TAG, "Data length: " + barcodeBytes.length);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void b(final e_2 event) {
        // this event will not be in the UI thread, editing UI should be event through runOnUiThread()
        runOnUiThread(() -> onBarcodeRead(event));
    }

    @Override
    public void e(com.honeywell.aidc.d_2 m2) {
        // The trigger state has changed. If you want to display the state of the trigger in the
        // app in some manner, it's best to do it here.
    }

    @Override
    public void a(p_2 event) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scanner != null) {
            // unregister barcode event listener
            scanner.F(this);

            // unregister trigger state change listener
            scanner.I(this);
        }

        // each screen creates its own manager, so it closes it
        if (aidcManager != null) {
            aidcManager.c();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (scanner != null) {
            scanner.D();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (scanner != null) {
            try {
                scanner.g();
            } catch (m_2 e) {
                // Not able to start scan (temporary or permanent failure)
                Log.e(Config.TAG, "Scanner unavailable: " + e.getMessage());
                Util.toastie(HoneywellScanActivity.this, getString(R.string.scanner_unavailable));
            }
        }

    }

}
