/*
 * A barcode scanning screen built on ScanActivity's scanner. The scan button fakes a press and
 * release of KEYCODE_BUTTON_A, which onKeyDown and onKeyUp pass to the scanner just as they would
 * a hardware key. Decode results arrive in onDecodeResult. In mode 0, which onResume sets every
 * time, the result goes back to the caller as both a string and bytes, and the activity finishes.
 * onPause moves scanState from 1 to 2, and onDestroy turns off code types 1 to 3 on the scanner.
 */
package za.co.brireria.vac;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class NewlandScanActivity extends ScanActivity
{
    /**
     * The decode mode that returns the result to the caller and closes the screen.
     */
    private final static int LAZER_OPEN = 0;

    private static final int MSG_UPDATE_DECODE_RESULT = 0;

    /**
     * -1 matches no case in onDecodeResult. onResume sets it to LAZER_OPEN before any result can
     * be handled.
     */
    private int decodeMode = -1;

    TextView debugView;

    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_UPDATE_DECODE_RESULT:
                {

                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newland_scan);

        Button scan = (Button) findViewById(R.id.scan);
        debugView = (TextView) findViewById(R.id.debug);

        scan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(Config.TAG, "SCAN Clicked");

                // A synthesized down and up pair goes through dispatchKeyEvent to onKeyDown and
                // onKeyUp. That gives the scan button the same path as the hardware trigger.
                NewlandScanActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
                NewlandScanActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));

               }
        });

    }

    @Override
    public void onDecodeResult(String pDecodeResult, String pDecodeTime)
    {
        super.onDecodeResult(pDecodeResult, pDecodeTime);

        // Results that arrive while scanning is false are ignored after the superclass has handled
        // them.
        if (scanning)
        {
            Log.d(Config.TAG, "onDecoderResultChanage decodeTime=" + pDecodeTime + " decodeResult " + pDecodeResult);
            // The map holds the decode time and result for the handler message used by modes 1 and
            // 2.
            HashMap<String, String> item = new HashMap<>();
            item.put("decodeTime", pDecodeTime);
            item.put("decodeResult", pDecodeResult);
            switch (decodeMode)
            {
                case 0:
                    Intent returnIntent = new Intent();

                    returnIntent.putExtra("barcode", pDecodeResult);

                    // Uses the platform default charset. For example, "AB" gives the bytes 0x41
                    // 0x42, whose hex form is logged below.
                    byte[] barcodeBytes = pDecodeResult.getBytes();

                    String hexString = Util.Bytes2HexString(barcodeBytes, barcodeBytes.length);
                    Log.e(Config.TAG, "HEX: " + hexString);
                    Log.e(Config.TAG, "DATA LENGTH" + barcodeBytes.length);

                    // The result is returned both as the decoded string and as its raw bytes.
                    returnIntent.putExtra("barcodeBytes", barcodeBytes);

                    setResult(RESULT_OK, returnIntent);

                    finish();

                    break;
                case 1:
                {
                    // In mode 1 a result is forwarded only while scanState is 1.
                    if (this.scanState == 1)
                    {
                        handler.obtainMessage(MSG_UPDATE_DECODE_RESULT, item).sendToTarget();
                    }
                }
                break;
                case 2:
                {
                    // In mode 2 a result is forwarded only when isBusy reports false.
                    if (!isBusy())
                        handler.obtainMessage(MSG_UPDATE_DECODE_RESULT, item).sendToTarget();
                }
                break;
            }
        }
    }

    public void exitOnClick(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy()
    {
        Log.d(Config.TAG, "onDestroy");
        super.onDestroy();
        // The null check means the code types are turned off only when a scanner was set up.
        if (scanner != null)
        {
            scanner.setCodeEnabled(1, false);
            scanner.setCodeEnabled(2, false);
            scanner.setCodeEnabled(3, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isKeyDown = true;
        Log.d(Config.TAG, "onKeyDown keyCode = " + keyCode + " repeatCount = " + event.getRepeatCount());

        switch (keyCode)
        {
            // The trigger key goes to the scanner and is reported as handled. Every other key gets
            // the default handling.
            case KeyEvent.KEYCODE_BUTTON_A:
                scanner.onKeyEvent(event);
                break;
            default:
            {
                isKeyDown = super.onKeyDown(keyCode, event);
            }
            break;
        }
        return isKeyDown;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean isKeyUp = true;
        Log.d(Config.TAG, "onKeyUp keyCode=" + keyCode);
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BUTTON_A:
                // On key up, the event reaches the scanner only while scanning is true.
                if (scanning)
                    scanner.onKeyEvent(event);
                break;
            default:
            {
                isKeyUp = super.onKeyUp(keyCode, event);
            }
        }
        return isKeyUp;
    }

    @Override
    public void onPause()
    {
        Log.d(Config.TAG, "onPause");
        // Only state 1 changes on pause. Every other scanState value is left as it is.
        if (this.scanState == 1)
        {
            this.scanState = 2;
        }
        super.onPause();

    }

    @Override
    public void onResume()
    {
        Log.d(Config.TAG, "onResume");
        super.onResume();

        // Each resume goes back to mode 0, so a decode result always returns to the caller.
        resetMode();
    }

    private void resetMode()
    {
        decodeMode = LAZER_OPEN;
    }

    /**
     * Takes a View so it can be bound as a click handler.
     */
    public void singleShootOnClick(View view)
    {
        this.scanner.singleShoot();
    }

}
