/*
 * Drives an NFC clocking screen. The first tag scanned is taken as the clock point and posted as a
 * new clocking. A later scan either sends the user's tag as an update or posts a fresh clocking
 * carrying both tags, depending on tagOnly. Scans arrive through the launch intent or, while the
 * activity is resumed, through foreground dispatch into onNewIntent; both paths end in
 * handleNfcIntent. Captured photos are stamped with the time, shrunk and written as JPEG to a
 * parallel list of files, and both photo lists are deleted when the activity is destroyed.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ClockActivity extends Activity {
    TextView debugView, instructionsView;
    Button takePhotoButton, submitButton, exitButton;
    /**
     * Only results carrying this request code are treated as camera returns in onActivityResult.
     */
    Integer photoRequestCode = 1;
    /**
     * clockId stays null until the first scan, and that null check is what separates the
     * clock-point scan from the user scan in handleNfcIntent.
     */
    String clockId, direction, userTag = null;
    /**
     * Parallel lists indexed by photoIndex: photoFiles holds the raw camera output and
     * pendingPhotoFiles the stamped, shrunk copy written from it.
     */
    List<File> photoFiles = new ArrayList<>(), pendingPhotoFiles = new ArrayList<>();
    /**
     * Starts at -1 so no slot is selected; a cancelled capture steps it back by one.
     */
    Integer photoIndex = -1;
    String logId = null, pendingTagId, pendingLogId;
    /**
     * Chooses the second-scan path: true sends the user tag as an update, false posts a new
     * clocking carrying both tags.
     */
    Boolean tagOnly = true;
    CountDownTimer timeoutTimer;

    /**
     * Only the first record of the first NDEF message is read; any further messages or records are
     * ignored.
     */
    void handleNfcIntent(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        NdefMessage[] msgs = new NdefMessage[rawMsgs.length];

        for (int i = 0; i < rawMsgs.length; i++) {
            msgs[i] = (NdefMessage) rawMsgs[i];
        }

        byte[] payload = msgs[0].getRecords()[0].getPayload();
        if (payload != null) {
            StringBuilder sb = new StringBuilder();
            // Each byte becomes one char in the range 0–255 with no charset decoding, so the tag
            // id mirrors the raw payload byte for byte.
            for (byte b : payload) {
                sb.append((char) b);
            }
            String tagId = sb.toString();

            // First scan: remember it as the clock point and post a clocking with no user tag yet.
            if (clockId == null) {
                clockId = tagId;
                sendNewClocking(clockId, null);
            } else if (userTag == null) {
                if (tagOnly)
                    sendUpdate(tagId);
                else
                    sendNewClocking(clockId, tagId);
            } else {
                debugView.setTextColor(0xFFFF0000);
                debugView.setText(R.string.follow_instructions);
            }
        }
    }

    /**
     * Sends the user's tag against the current logId, together with the device IMEI and app
     * version; a ClockUpdateListener bound to this activity is attached to the request.
     */
    public void sendUpdate(String userTagId) {
        debugView.setText(R.string.sending);

        String url = Globals.baseUrl + "clocking/update.json";
        b.b.b.j.c_2 req = b.b.a_2.b(url);
        req.a("imei", Globals.imei);
        req.a("log_id", logId);
        req.a("tag_id", userTagId);
        req.a("version", Globals.version);
        req.a(b.b.b.o.HIGH);
        req.a().a(new ClockUpdateListener(this));
    }

    /**
     * Posts a clocking with the local time, the default time zone id, the last known GPS fix,
     * battery level and device and SIM identifiers. userTagId is not part of the request; it is
     * only handed to the NewClockListener.
     */
    public void sendNewClocking(String clockTagId, String userTagId) {
        debugView.setText(R.string.sending);

        String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

        String url = Globals.baseUrl + "clocking/new.json";
        b.b.b.j.c_2 req = b.b.a_2.b(url);
        req.a("timezone", TimeZone.getDefault().getID());
        req.a("timestamp", timestamp);
        req.a("gps_long", Globals.gpsLongitude.toString());
        req.a("gps_lat", Globals.gpsLatitude.toString());
        req.a("direction", direction);
        req.a("imei", Globals.imei);
        req.a("tag_id", clockTagId);
        req.a("mobile_number", Globals.mobileNumber);
        req.a("sim_card_id", Globals.simCardId);
        req.a("version", Globals.version);
        req.a("batt_lvl", String.valueOf(Globals.batteryLevel));
        req.a(b.b.b.o.HIGH);
        req.a().a(new NewClockListener(this, userTagId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == photoRequestCode) {
            // Cancelled or failed capture: the slot reserved for this attempt is given back by
            // decrementing photoIndex.
            if (resultCode != RESULT_OK) {
                photoIndex = photoIndex - 1;
                Log.e(Globals.logTag, "Photo index: " + photoIndex);

                // On this one model the newest gallery photo is deleted even on cancel, and a
                // media scan of its path is broadcast so the gallery drops the entry.
                if (Globals.deviceModel.equals("P809V50")) {
                    Log.d(Globals.logTag, "This is a P809V50 (KORESERV) device and it's polluting DCIM");
                    String filePath = PhotoUtils.getLastPhotoPath();
                    File file = new File(filePath);
                    if (file.delete()) {
                        Log.d(Globals.logTag, file.getAbsolutePath() + " DELETED");
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                }
            } else {
                takePhotoButton.setText(R.string.photo_captured);
                takePhotoButton.setEnabled(false);
                submitButton.setVisibility(View.VISIBLE);
                instructionsView.setText("");
                try {
                    // Reads the camera file at photoIndex and writes to the pending file at the
                    // same index, so both lists must already hold an entry there.
                    FileOutputStream out = new FileOutputStream(pendingPhotoFiles.get(photoIndex));
                    Bitmap orig = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath());
                    // decodeFile gives back an immutable bitmap, and Canvas needs a mutable one,
                    // hence the ARGB_8888 copy. If decoding fails, orig is null and the fallback
                    // branch below runs instead.
                    Bitmap tmpBitmap = orig == null ? null : orig.copy(Bitmap.Config.ARGB_8888, true);
                    // The ENGLISH locale keeps digits and separators in ASCII whatever the device
                    // language.
                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                            .format(Calendar.getInstance().getTime());
                    if (tmpBitmap != null) {
                        Canvas tmpCanvas = new Canvas(tmpBitmap);
                        Paint tmpPaint = new Paint();
                        float textSize = 100;
                        tmpPaint.setTextSize(textSize);
                        tmpPaint.setColor(Color.YELLOW);
                        tmpPaint.setStyle(Paint.Style.FILL);
                        tmpCanvas.drawBitmap(orig, 0, 0, null);
                        // draw the timestamp on it
                        tmpCanvas.drawText(date, 20, 20 + tmpPaint.measureText("yY"), tmpPaint);
                        // Scale factor by largest side: a 4000x3000 photo passes the 2000
                        // threshold, giving 20% and an 800x600 output; above 5000 it is 15%, above
                        // 8000 10%, otherwise 25%.
                        int percent = 25;

                        // figure out a % to scale to
                        if (orig.getHeight() > 8000 || orig.getWidth() > 8000)
                            percent = 10;
                        else if (orig.getHeight() > 5000 || orig.getWidth() > 5000)
                            percent = 15;
                        else if (orig.getHeight() > 2000 || orig.getWidth() > 2000)
                            percent = 20;

                        // The stamp was drawn at full size before scaling, so at 20% the size-100
                        // text ends up about 20 px tall. Integer math truncates: 4032*20/100 gives
                        // 806.
                        Bitmap tmp = Bitmap.createScaledBitmap(tmpBitmap,
                                orig.getWidth() * percent / 100,
                                orig.getHeight() * percent / 100,
                                false);
                        tmp.compress(Bitmap.CompressFormat.JPEG, Globals.jpegQuality, out);
                        // write the damn thing
                        out.flush();

                    } else {
                        // Full-resolution decode returned null: retry at half resolution
                        // (inSampleSize 2), then at a quarter (inSampleSize 4).
                        Log.d(Globals.logTag, "Trying inSample 2");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        Bitmap tmp = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                        if (tmp == null) {
                            Log.d(Globals.logTag, "Trying inSample 4");
                            // With inSampleSize 4 a 4000x3000 photo decodes at 1000x750 and is
                            // stamped with no further scaling; if this decode also fails, the
                            // IOException below ends processing and is only logged.
                            options.inSampleSize = 4;
                            orig = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                            if (orig == null)
                                throw new IOException("Photo could not be decoded");
                            tmpBitmap = orig.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas tmpCanvas = new Canvas(tmpBitmap);
                            Paint tmpPaint = new Paint();
                            float textSize = 100;
                            tmpPaint.setTextSize(textSize);
                            tmpPaint.setColor(Color.YELLOW);
                            tmpPaint.setStyle(Paint.Style.FILL);
                            tmpCanvas.drawBitmap(orig, 0, 0, null);
                            // draw the timestamp on it
                            tmpCanvas.drawText(date, 20, 20 + tmpPaint.measureText("yY"), tmpPaint);
                            tmpBitmap.compress(Bitmap.CompressFormat.JPEG, Globals.jpegQuality, out);
                            // write the damn thing
                            out.flush();

                        } else {
                            // The half-resolution image is shrunk again to 70%: 4000x3000 decodes
                            // at 2000x1500 and becomes 1400x1050.
                            int percent = 70;
                            Bitmap tmpBitmap2 = Bitmap.createScaledBitmap(tmp,
                                    tmp.getWidth() * percent / 100,
                                    tmp.getHeight() * percent / 100,
                                    false);
                            // orig now points at the scaled image, so it is the source drawn onto
                            // the mutable copy's canvas.
                            orig = tmpBitmap2;
                            tmpBitmap2 = tmpBitmap2.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas tmpCanvas2 = new Canvas(tmpBitmap2);
                            Paint tmpPaint2 = new Paint();
                            float textSize = 100;
                            tmpPaint2.setTextSize(textSize);
                            tmpPaint2.setColor(Color.YELLOW);
                            tmpPaint2.setStyle(Paint.Style.FILL);
                            tmpCanvas2.drawBitmap(orig, 0, 0, null);
                            // draw the timestamp on it
                            tmpCanvas2.drawText(date, 20, 20 + tmpPaint2.measureText("yY"), tmpPaint2);
                            tmpBitmap2.compress(Bitmap.CompressFormat.JPEG, Globals.jpegQuality, out);
                            // write the damn thing
                            out.flush();
                        }
                    }
                    out.close();

                    // deal with the androids habit of polluting the DCIM folder
                    if (Build.VERSION.SDK_INT == 19 || Globals.deviceModel.equals("P809V50")) {
                        Log.d(Globals.logTag, "This is a kit kat device and it's polluting DCIM");
                        String filePath = PhotoUtils.getLastPhotoPath();
                        File file = new File(filePath);
                        if (file.delete()) {
                            Log.d(Globals.logTag, file.getAbsolutePath() + " DELETED");
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        }
                    }
                } catch (IOException e) {
                    // Only decode and write failures land here; the buttons and instructions were
                    // already switched to the captured state above.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // if photo proof is required for exit, tell the user
        if (Globals.exitPhotoRequired && takePhotoButton.getVisibility() == View.VISIBLE) {
            // Back is blocked only while exit photos are required and the photo button is still
            // showing; otherwise it goes through the exit button's listener, so both share one
            // exit path.
            Toast toast = Toast.makeText(this, "Photo required!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 20, 400);
            toast.show();
        } else
            // otherwise handle the exit the normal way
            exitButton.performClick();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clocking);

        // make sure that the device is licensed for clocking
        if (!Globals.clockingLicensed) {
            Toast.makeText(this, "This device is not currently licensed for clocking.", Toast.LENGTH_LONG).show();
            finish();
        }

        debugView = (TextView) findViewById(R.id.debug);
        instructionsView = (TextView) findViewById(R.id.instructions);
        submitButton = (Button) findViewById(R.id.submit);
        exitButton = (Button) findViewById(R.id.exit);
        takePhotoButton = (Button) findViewById(R.id.take_photo);
        // logo image
        ImageView image = (ImageView) findViewById(R.id.logo);
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);

        // The logo follows Globals.client: three known values each pick their own drawable, any
        // other value gets the default drawable, and one value leaves the layout's image as is.
        if (!Globals.client.equals("instacom")) {
            if (Globals.client.equals("mtn"))
                image.setImageResource(R.drawable.mtn);
            else if (Globals.client.equals("vodacom"))
                image.setImageResource(R.drawable.vodacom);
            else if (Globals.client.equals("securitas"))
                image.setImageResource(R.drawable.securitas);
            else
                image.setImageResource(R.drawable.instacom);
        }

        // The direction field is null on a fresh instance, so the "direction" extra is used, and
        // that extra may itself be absent.
        Intent intent = getIntent();
        // check to see if the handle/direction was explicity set
        if (direction == null)
            direction = intent.getStringExtra("direction");

        // Logged before direction is defaulted, so a missing extra shows as "null" here.
        debugView.append("Direction: " + direction + " ClockID: " + clockId + " User Tag: " + userTag + "\n");

        // A missing direction becomes "unknown", which, like any value other than "in" or "out",
        // later brings up the direction pop-up.
        if (direction == null)
            direction = "unknown";
        else if (direction.equals("in"))
            instructionsView.setText(R.string.clock_in);
        else if (direction.equals("out"))
            instructionsView.setText(R.string.clock_out);


        // No NFC hardware: close and return so nothing below touches the missing adapter. NFC
        // switched off: the settings screen is opened, but setup continues so the screen is ready
        // when the user comes back.
        if (mAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (!mAdapter.isEnabled()) {
            debugView.setText(R.string.nfc_disabled);
            Toast.makeText(this, "NFC is currently disabled, please enable before using this feature.",
                Toast.LENGTH_LONG).show();
            // send user to nfc settings
            Intent settings = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(settings);
        } else
            debugView.setText("");

        // ask user whether they're clocking out or in
        if (!direction.equals("in") && !direction.equals("out")) {
            // build the alert dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            // The pop-up reuses the direction layout, and both button listeners receive the same
            // dialog instance. While the pop-up is shown, a tag in the launch intent is not
            // handled here.
            View popUpDialog = inflater.inflate(R.layout.activity_direction, new LinearLayout(this), false);
            final AlertDialog messageBox = new AlertDialog.Builder(this).create();
            final Button checkInBtn = (Button) popUpDialog.findViewById(R.id.check_in);
            final Button checkOutBtn = (Button) popUpDialog.findViewById(R.id.check_out);

            checkInBtn.setOnClickListener(new CheckInClickListener(this, messageBox));
            checkOutBtn.setOnClickListener(new CheckOutClickListener(this, messageBox));

            messageBox.setView(popUpDialog);
            messageBox.show();
        } else
            // finally check if we were started by an nfc scan
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
                handleNfcIntent(getIntent());

        // setup button listeners
        takePhotoButton.setOnClickListener(new TakePhotoClickListener(this));
        exitButton.setOnClickListener(new ClockExitClickListener(this));

        // 300000 ms is five minutes, ticking every 1000 ms; the timer is only constructed here.
        timeoutTimer = new ClockTimeoutTimer(this, 300000, 1 * 1000);
        submitButton.setOnClickListener(new ClockSubmitClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the raw camera files and their processed copies are removed.
        PhotoUtils.deletePhotos(photoFiles, pendingPhotoFiles);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent() return the new scan, which handleNfcIntent then reads.
        setIntent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
            handleNfcIntent(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be turned off before the activity leaves the foreground; the
        // adapter null check skips devices without NFC.
        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // route nfc scans to this activity while it is in the foreground
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
            this, ClockActivity.class
        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        // The pending intent targets this same activity with SINGLE_TOP, so a scan while resumed
        // arrives through onNewIntent instead of stacking a new instance; null filters and tech
        // lists send every tag here.
        NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, mPendingIntent, null, null);
    }
}
