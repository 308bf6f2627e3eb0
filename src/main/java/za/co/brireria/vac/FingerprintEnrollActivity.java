/*
 * Runs a screen that enrolls named users by capturing a template from an attached reader into an
 * in-memory list, then verifies a later capture against that list. onCreate sets context and then
 * builds the static factory through initFactory. The factory's event override sends attach and
 * detach events to handleDeviceChange, which sets or clears currentDevice from a background
 * thread. enroll and verify do nothing until currentDevice is set, and each passes its own capture
 * callback. appendLog and setStatus post their view updates to the UI thread so the callbacks can
 * call them.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.pos.api.util.posutil.PosUtil;
import b.l.c;
import b.l.h;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FingerprintEnrollActivity extends Activity {
    private static final String TAG = "BioMini Sample";

    private UsbManager usbManager = null;

    // permission intent
    private PendingIntent permissionIntent = null;

    /*
     * BioMiniFactory
     */

    private static b.l.f factory = null;
    /*
     * Current Device Instance
     */
    public b.l.h currentDevice = null;
    /**
     * Set to this in onCreate before initFactory passes it to the factory constructor.
     */
    private FingerprintEnrollActivity context = null;
    private ScrollView scrollView = null;
    private EditText logView = null;
    /**
     * Kept only in memory: entries are lost when the activity is destroyed and are checked in
     * insertion order by verify.
     */
    private ArrayList<EnrolledUser> enrolledUsers = new ArrayList<>();

    /**
     * Default capture options
     */
    private h.a_2 captureOptions = new h.a_2();


    /**
     * Pairs a user name with its own copy of a captured template, so later changes to the
     * capture's array do not alter enrolled data.
     */
    class EnrolledUser {
        String userName;
        byte[] template;

        /**
         * Arrays.copyOf keeps the first count bytes and pads with zeros if count exceeds
         * data.length; callers pass the full length, so the copy is exact.
         */
        public EnrolledUser(final String userName, final byte[] data, final int count) {
            this.userName = userName;
            this.template = Arrays.copyOf(data, count);
        }
    }

    /**
     * Capture Callback
     */
    private b.l.c captureCallback = new c() {
        @Override
        public void a(Object contextObject, final int errorCode, final String errorString) {
            appendLog("onCaptureError : " + errorString);
            if (errorCode != h.c_2.OK.a()) {
                setStatus("FSAIL (" + errorString + ")");
            }
        }

        @Override
        public boolean a(Object contextObj, final Bitmap capturedImage,
                               final h.m capturedTemplate, final h.d fingerState) {
            appendLog("onCapture : Capture successful!");
            setStatus("OK");
            appendLog(((h)contextObj).e());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (capturedImage != null) {
                        // Show fingerprint image
                        ImageView imgView = (ImageView)findViewById(R.id.imagePreview);
                        if (imgView != null) {
                            imgView.setImageBitmap(capturedImage);
                        }
                    }
                }
            });

            return true;
        }
    };

    /**
     * Capture Callback that also logs the image quality
     */
    private b.l.c qualityCallback = new c() {
        @Override
        public void a(Object contextObject, final int errorCode, final String errorString) {
            appendLog("onCaptureError : " + errorString);
            appendLog(((h)contextObject).e());
            if (errorCode != h.c_2.OK.a()) {
                setStatus("FAIL");
            }
        }

        @Override
        public boolean a(Object contextObj, final Bitmap capturedImage,
                               final h.m capturedTemplate, final h.d fingerState) {
            //Handle the response.
            String msg = String.format(Locale.ENGLISH, "captureTemplate.size (%d) , fingerState(%s)", (capturedTemplate==null)?0:capturedTemplate.a.length, String.valueOf(fingerState.a));
            Log.d("CaptureResponsePrev", msg);
            setStatus("OK");

            if(currentDevice!=null)
            {
                byte[] pImage = currentDevice.h();

                if(pImage!=null)
                {
                    msg = String.format(Locale.ENGLISH, "pImage (%d) , FP Quality(%d)", (pImage.length), currentDevice.a(pImage, currentDevice.f(), currentDevice.g(), 2));
                    Log.d("CaptureResponsePrev ", msg);
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (capturedImage != null) {
                        // Show fingerprint image
                        ImageView imgView = (ImageView)findViewById(R.id.imagePreview);
                        if (imgView != null) {
                            imgView.setImageBitmap(capturedImage);
                        }
                    }
                }
            });

            return true;
        }
    };

    /**
     * USB permission receiver
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            if (factory == null) {
                                return;
                            }
                            factory.a(device);
                            appendLog(String.format(Locale.ENGLISH, "Initialized device count- BioMiniFactory (%d)", factory.c()));
                        }
                    } else {
                        Log.d(TAG, "permission denied for device" + device);
                    }
                }
            }
        }
    };



    /**
     * Enroll
     */
    private void enroll() {
        // Without an attached device the button press is silently ignored.
        if (currentDevice == null) {
            return;
        }

        // Final so the capture callback below can use it; only an exactly empty name is rejected,
        // so a name of spaces is accepted.
        final String u = (((EditText)findViewById(R.id.editUsername)).getText()).toString();
        if (u.equals("")) {
            appendLog("<<ERROR>> There is no user name");
            return;
        }

        // Clear the previous preview
        ((ImageView)findViewById(R.id.imagePreview)).setImageBitmap(null);

        // A fresh options object is built per capture with c.a and d set, and verify builds the
        // same settings, so enrollment and verification captures use identical options.
        h.a_2 options = new h.a_2();
        options.c.a = true;
        options.d = true;

        /**
         * Parameter
         * CaptureOptions
         * CaptureCallback
         * set receive image data enable
         */
        currentDevice.a(options, new c(){
            @Override
            public void a(Object contextObject, final int errorCode, final String errorString) {
                appendLog("onCaptureError : " + errorString);
                setStatus("ERROR");
            }

            @Override
            public boolean a(Object contextObj, final Bitmap capturedImage,
                                   final h.m capturedTemplate, final h.d fingerState) {
                // The ImageView must be changed on the UI thread, so the preview is posted rather
                // than set here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (capturedImage != null) {
                            // Show fingerprint image
                            ImageView imgView = (ImageView)findViewById(R.id.imagePreview);
                            if (imgView != null) {
                                imgView.setImageBitmap(capturedImage);
                            }
                        }
                    }
                });

                // A null template adds nothing and reports ERROR. A non-null one is always
                // appended, so enrolling the same name twice gives two separate entries.
                if (capturedTemplate != null) {
                    enrolledUsers.add(new EnrolledUser(u, capturedTemplate.a, capturedTemplate.a.length));
                    appendLog("User data added : " + u);
                    setStatus("OK");
                } else {
                    appendLog("<<ERROR>> Template is not extracted...");
                    setStatus("ERROR");
                }

                appendLog(((h)contextObj).e());

                return true;
            }
        }, true);
    }

    /**
     * Verify
     */
    private void verify() {
        if (currentDevice == null)
            return;

        // Returns before any capture starts, so an empty list never reaches the device.
        if (enrolledUsers.size() == 0) {
            appendLog("There is no enrolled data");
            return;
        }

        h.a_2 options = new h.a_2();
        options.c.a = true;
        options.d = true;

        /**
         * Parameter
         * CaptureOptions
         * CaptureCallback
         * set receive image data enable
         */
        currentDevice.a(options, new c(){
            @Override
            public void a(Object contextObject, final int errorCode, final String errorString) {
                appendLog("onCaptureError : " + errorString);
                setStatus("CAPTURE FAIL");
            }

            @Override
            public boolean a(Object contextObj, final Bitmap capturedImage,
                                   final h.m capturedTemplate, final h.d fingerState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (capturedImage != null) {
                            // Show fingerprint image
                            ImageView imgView = (ImageView)findViewById(R.id.imagePreview);
                            if (imgView != null) {
                                imgView.setImageBitmap(capturedImage);
                            }
                        }
                    }
                });

                if (capturedTemplate != null) {
                    boolean match = false;
                    String userName = "";

                    // Linear scan in enrollment order that stops at the first entry for which
                    // currentDevice.a returns true. For example, if the same finger was enrolled
                    // as "A" and then as "B", "A" is reported.
                    for (EnrolledUser user : enrolledUsers) {
                        if (currentDevice.a(capturedTemplate.a, capturedTemplate.a.length, user.template, user.template.length)) {
                            match = true;
                            userName = user.userName;
                            break;
                        }
                    }

                    // userName stays empty unless a match set it, so it is logged only on the
                    // match branch.
                    if (match) {
                        appendLog("Match found : " + userName);
                        setStatus("VERIFIED");
                    } else {
                        appendLog("No match found : ");
                        setStatus("NO MATCH");
                    }
                } else {
                    appendLog("<<ERROR>> Template is not extracted...");
                    setStatus("VERIFY FAIL");
                }

                return true;
            }
        }, true);
    }

    /**
     * Initialize BioMiniFactory instance
     */
    void initFactory() {
        // Calls b() on any factory left in the static field before a new one replaces it.
        if (factory != null) {
            factory.b();
        }

        // On models whose name contains this string, the PosUtil power call is skipped; on every
        // other model setFingerPrintPower(1) runs before the factory is created.
        if(!Build.MODEL.contains("Biowolf LE")){
            PosUtil.setFingerPrintPower(1);
        }

        // handleDeviceChange polls for factory, so an attach event delivered before this
        // assignment completes still finds it.
        factory = new b.l.f(context) {
            @Override
            public void a(b.l.i.a_2 event, Object dev) {
                appendLog("----------------------------------------");
                appendLog("onDeviceChange : " + event);
                appendLog("----------------------------------------");

                handleDeviceChange(event, dev);
            }
        };
    }

    /**
     * Handle onDeviceChange event
     * @param event
     * @param dev
     */
    void handleDeviceChange(b.l.i.a_2 event, Object dev) {
        // An attach event is acted on only while no device is held, so a second attached reader is
        // logged and otherwise ignored.
        if (event == b.l.i.a_2.DEVICE_ATTACHED && currentDevice == null) {
            // The wait below sleeps, so it runs on its own thread rather than the one that
            // delivered the event.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait for initialize BioMiniFactory
                    int sleepCount = 0;

                    // Polls once a second for up to 20 tries, roughly 20 seconds. If factory is
                    // still null after that, the thread ends and currentDevice stays null.
                    while (factory == null) {
                        if (sleepCount < 20) {
                            android.os.SystemClock.sleep(1000);
                            sleepCount++;
                        } else {
                            break;
                        }
                    }

                    if (factory != null) {
                        // Always takes index 0, whatever device raised the event.
                        currentDevice = factory.a(0);

                        Log.d(TAG, "mCurrentDevice attached : " + currentDevice);

                        if (currentDevice != null) {
                            appendLog(" DeviceName : " + currentDevice.i().a);
                            appendLog("         SN : " + currentDevice.i().b);
                        }
                    }
                }
            }).start();
        } else if (currentDevice != null && event == b.l.i.a_2.DEVICE_DETACHED) {
            if (currentDevice.isEqual(dev)) {
                Log.d(TAG, "mCurrentDevice removed : " + currentDevice);

                currentDevice = null;
            }
        }
    }

    /**
     * Set status string
     * @param text
     */
    synchronized public void setStatus(final CharSequence text) {
        // The text is captured as final and the TextView update is posted, so capture callbacks on
        // other threads can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.status)).setText(text);
            }
        });
    }

    /**
     * Append log message
     * @param message Log message
     */
    synchronized public void appendLog(final String message) {
        // Written to logcat at once, before and regardless of the posted view update.
        Log.d(TAG, message);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If logView is null, the message goes to logcat a second time with an empty tag
                // and nothing is shown on screen.
                if (logView != null) {
                    logView.append(message + "\n");
                    if (scrollView != null) {
                        // Scrolls to the bottom after each append so the newest line stays
                        // visible.
                        scrollView.fullScroll(scrollView.FOCUS_DOWN);
                    } else {
                        Log.d("Log ", "ScrollView is null");
                    }
                } else {
                    Log.d("", message);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_enroll);
        // Must come before initFactory, which hands context to the factory constructor; reversing
        // the order would pass null.
        context = this;

        // Set default capture option
        captureOptions.e = h.e_2.SHIGH;

        if (factory != null) {
            factory.b();
        }

        // Calls b() on any existing factory itself, then builds the factory whose events drive
        // currentDevice.
        initFactory();

        // Setup Enroll button
        final Button buttonEnroll = (Button) findViewById(R.id.buttonEnroll);
        // Both buttons call methods that return early until a device is attached.
        buttonEnroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enroll();
            }
        });

        // Setup Verify button
        final Button buttonVerify = (Button) findViewById(R.id.buttonVerify);
        buttonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Nulling the static field makes the next onCreate build a new factory and leaves b()
        // uncalled on a released instance.
        if (factory != null) {
            factory.b();
            factory = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }
}
