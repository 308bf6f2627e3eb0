/*
 * Reads a barcode from a serial scanner module by broadcasting commands to a UART service and
 * listening for its answers. The module is powered on and the answer receiver registered in
 * onResume; both are undone in onPause. onCreate sends "1b30" and the scan button sends "1b31".
 * Each answer passes through the handler on the main thread; the first one that is not the "06"
 * acknowledgement is returned to the caller as text and raw bytes, and the activity then finishes.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SerialScannerActivity extends Activity {

    private final static int MSG_BARCODE_RESULT = 1000;
    private final static String ANSWER_ACTION = "com.android.tdc.uart.answer";
    TextView label;

    /**
     * Created on the main thread with the no-argument constructor, so it handles messages on the
     * main looper, where setResult and finish are called.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_BARCODE_RESULT:
                    handleScanResponse((byte[]) msg.obj);
                    break;
            }
        }
    };

    private void powerOff() {
        Intent i = new Intent("com.android.tdc.module.poweroff");
        sendBroadcast(i);
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            byte[] bRec = intent.getByteArrayExtra("result");
            // Missing or empty answers are dropped here, so handleScanResponse always gets at
            // least one byte.
            if (bRec == null || bRec.length == 0) {
                return;
            }
            // Queues the answer ahead of any other pending messages on the main thread.
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_BARCODE_RESULT, bRec));
        }
    };

    private void handleScanResponse(byte[] bRec) {

        // "06" is only an acknowledgement; anything else carries the scanned data
        if (!Util.ByteArrToHex(bRec).equals("06")) {
            final byte[] barcodeBytes = Util.HexToByteArr(Util.ByteArrToHex(bRec));
            final Intent barcodeData = new Intent();
            // new String uses the platform default charset, which is UTF-8 on Android; the raw
            // bytes are also returned so the caller can decode them another way.
            barcodeData.putExtra("barcode",new String(barcodeBytes));
            barcodeData.putExtra("barcodeBytes",barcodeBytes);
            // The caller reads "barcode" and "barcodeBytes" from the result intent.
            setResult(RESULT_OK, barcodeData);
            finish();
        }
    }

    private void powerOn() {
        Intent i = new Intent("com.android.tdc.module.poweron");
        sendBroadcast(i);
    }

    private void onScanClicked(final View v) {
        // Uses the same device path and baud rate as the command sent in onCreate.
        sendCommand("1b31", "/dev/ttyMT2", "9600");
    }

    private void writeUart(byte[] bOutArray, String device, String baudrate) {

        Intent intent = new Intent("com.android.tdc.uart.write");
        intent.putExtra("device", device);
        intent.putExtra("baudrate", baudrate);
        intent.putExtra("command", bOutArray);
        sendBroadcast(intent);
    }

    public void sendCommand(String sHex, String device, String baudrate) {
        // Converts the hex text to bytes with Util, then hands them to writeUart; the device path
        // and baud rate travel as strings.
        byte[] bRead = Util.hexStringToByteArray(sHex);
        writeUart(bRead, device, baudrate);
    }

    @Override
    public void onBackPressed() {
        // No result is set on this path, so the caller receives RESULT_CANCELED.
        powerOff();
        finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_scanner);
        Button scanBtn = (Button) findViewById(R.id.buttonScan);
        label = (TextView) findViewById(R.id.textMessage);
        final Intent intent = this.getIntent();
        // dataType only selects the overlay image and defaults to "barcode" when absent.
        String scanId = intent.getStringExtra("dataType");
        if(scanId == null) {
            scanId = "barcode";
        }
        ImageView scannerIconView = (ImageView)findViewById(R.id.imageScanner);
        Util.setScannerOverlayImage(scannerIconView, scanId);
        sendCommand("1b30", "/dev/ttyMT2", "9600");
        scanBtn.setOnClickListener((v) -> {
            onScanClicked(v);
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Paired with powerOff in onPause, so the module is only powered while this screen is in
        // front.
        powerOn();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ANSWER_ACTION);
        // The answers come from the device's UART service, another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    // onPause()
    @Override
    protected void onPause() {
        super.onPause();
        powerOff();
        // Registered in each onResume and removed in each onPause, so the receiver is never
        // registered twice.
        unregisterReceiver(resultReceiver);
    }

}
