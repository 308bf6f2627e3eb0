/*
 * Runs under Robolectric the single-question screens that get their answer from another screen or
 * device: camera, OCR capture, barcode scanner, NFC tag, voice recorder, signature pad and image
 * overlay. Each screen is started through start or ask from QuestionScreensTest with its options
 * string. It is then fed the other side's result through receiveResult, onNewIntent or synthetic
 * touches. The answer comes back in the result intent: plain answers go in response, while file
 * answers set response to ATTACHMENT and put type:path entries in fileList. nfcOn and tag set up
 * NFC state that the platform keeps in statics.
 */
package za.co.brireria.vac.module.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.brireria.vac.module.questions.QuestionScreensTest.ask;
import static za.co.brireria.vac.module.questions.QuestionScreensTest.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.model.NfcModel;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.OCRCaptureActivity;

/** Question screens that capture an attachment or read a code through another screen. */
@RunWith(RobolectricTestRunner.class)
public class QuestionCaptureTest {

    @After
    public void resetLicence() {
        // The static licence flag is set by the ID document test and cleared here so later tests
        // start without it.
        Config.ACCESS_LICENSE = false;
    }

    @Test
    public void photoTakesUpToItsLimitFromTheCameraAndReturnsTheFileList() {
        // Options 2,Back mean at most 2 photos, taken with the back camera.
        QuestionPhoto screen = start(QuestionPhoto.class, "2,Back", "Checklist", true);
        Button add = screen.findViewById(R.id.show_camera_button);
        // Each click starts the camera for a result, and handing back a filePath adds that photo.
        for (String path : new String[]{"/p/one.jpg", "/p/two.jpg"}) {
            add.performClick();
            Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(CameraWrapperActivity.class.getName(), camera.getComponent().getClassName());
            assertEquals("Back", camera.getStringExtra("cameraFacing"));
            shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", path));
        }
        // After the second photo the limit of 2 is reached, so the button is disabled and its text
        // says the limit is reached.
        assertFalse(add.isEnabled());
        assertEquals(screen.getString(R.string.photo_limit_reached), add.getText().toString());

        screen.findViewById(R.id.doneButton).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ATTACHMENT", result.getStringExtra("response"));
        // Each photo is listed as photo:path, comma-joined in the order taken.
        assertEquals("photo:/p/one.jpg,photo:/p/two.jpg", result.getStringExtra("fileList"));
    }

    @Test
    public void ocrReturnsTheTextCaptured() {
        QuestionOCR screen = start(QuestionOCR.class, "", "Checklist", true);
        screen.findViewById(R.id.show_camera_button).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(OCRCaptureActivity.class.getName(), capture.getComponent().getClassName());
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("capturedText", "CA 123-456"));

        // The done button appears only once text has been captured.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.doneButton).getVisibility());
        screen.findViewById(R.id.doneButton).performClick();
        assertEquals("CA 123-456", shadowOf(screen).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void barcodeJoinsEveryCodeOfSeveralMultiScanBatches() {
        // MULTIPLE makes every scan a multi-scan that returns a list of codes.
        QuestionBarcode screen = start(QuestionBarcode.class, "MULTIPLE", "Checklist", true);
        for (String[] batch : new String[][]{{"A1", "B2"}, {"C3"}}) {
            screen.findViewById(R.id.scanButton).performClick();
            Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(ScanWrapperActivity.class.getName(), scan.getComponent().getClassName());
            assertTrue(scan.getBooleanExtra("multi_scan", false));
            shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("EXTRAS_RECOGNITION_RESULTS", new ArrayList<>(Arrays.asList(batch))));
        }
        // Batches add up: 2 codes plus 1 code gives a count of 3 on the button.
        assertEquals(screen.getString(R.string.scannedCountFormat, 3), ((Button) screen.findViewById(R.id.scanButton)).getText().toString());

        screen.findViewById(R.id.confirmButton).performClick();
        // All codes are joined with newlines in the order they were received.
        assertEquals("A1\nB2\nC3", shadowOf(screen).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void idDocumentScanNeedsTheAccessLicence() {
        // as module/access/ExtraActivity starts it for a passenger
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), QuestionBarcode.class)
                .putExtra("question_id", "na").putExtra("questionText", "Passenger ID")
                .putExtra("question_options", "ID_DOCUMENT").putExtra("container_type", "na")
                .putExtra("container_id", "na").putExtra("required", false);
        // The ID_DOCUMENT option asks for an identity document scan.
        QuestionBarcode screen = Robolectric.buildActivity(QuestionBarcode.class, intent).setup().get();
        screen.findViewById(R.id.scanButton).performClick();
        // Without the access licence, a click only shows a toast and starts nothing.
        assertEquals(screen.getString(R.string.idScanUnavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // With the licence, the same click starts the scanner with dataType idDocument and the
        // sadl extra set.
        Config.ACCESS_LICENSE = true;
        screen.findViewById(R.id.scanButton).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("idDocument", scan.getStringExtra("dataType"));
        assertTrue(scan.getBooleanExtra("sadl", false));
    }

    @Test
    public void nfcAcceptsOnlyATagOfTheAskedTypeAndReturnsItsId() {
        // Robolectric's MediaPlayer shadow fails on a data source it has no media info for. This
        // gives every source an empty one, so any playback the screen starts does not stop the
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NfcModel site = new NfcModel();
        site.setId(15);
        site.setName("North gate");
        site.setNotes("Site");
        // A stored tag record with id 15, name North gate and notes Site. The notes match the
        // option the question below asks for.
        new NfcController(ApplicationProvider.getApplicationContext()).create(site);
        nfcOn();

        QuestionNFC screen = start(QuestionNFC.class, "Site", "Checklist", true);
        // The id is right but the MIME type is wrong: a user_id tag is refused as invalid, and no
        // done button shows.
        screen.onNewIntent(tag("application/vnd.instacom.user_id", "15"));
        assertEquals(screen.getString(R.string.invalid_tag), ((TextView) screen.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.doneButton).getVisibility());

        // A site_id tag with payload 15 matches the stored record, so the message shows its name,
        // id and notes.
        screen.onNewIntent(tag("application/vnd.instacom.site_id", "15"));
        assertEquals(screen.getString(R.string.tag_details, "North gate", "15", "Site"),
                ((TextView) screen.findViewById(R.id.message)).getText().toString());
        screen.findViewById(R.id.doneButton).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("15", result.getStringExtra("response"));
        // The answer is the tag's id, with type NFC.
        assertEquals("NFC", result.getStringExtra("type"));
    }

    @Test
    public void nfcShowsAnInvalidTagForAUriTagWithNoMimeType() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        nfcOn();
        QuestionNFC screen = start(QuestionNFC.class, "Site", "Checklist", true);
        // A URI record carries no MIME type, so it cannot match the asked tag type and is shown as
        // invalid.
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://example.com/site/15"));
        screen.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setData(Uri.parse("https://example.com/site/15"))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[]{message}));

        assertEquals(screen.getString(R.string.invalid_tag), ((TextView) screen.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.doneButton).getVisibility());
    }

    @Test
    public void nfcExitsTheChecklistWhenAllowedAndAnswersAtOnceWithoutNfc() {
        nfcOn();
        // The allow_exit extra adds a button that leaves the whole checklist.
        Intent resumed = ask(QuestionNFC.class, "Scan the site", "", "Checklist", true).putExtra("allow_exit", true);
        QuestionNFC screen = Robolectric.buildActivity(QuestionNFC.class, resumed).setup().get();
        screen.findViewById(R.id.exit_checklist_button).performClick();
        // Exiting returns result code 9999 with exit_checklist set to true.
        assertEquals(9999, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("exit_checklist", false));

        // Without NFC hardware, the screen finishes at once and answers with a fixed text instead
        // of waiting for a tag.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        QuestionNFC noNfc = start(QuestionNFC.class, "", "Checklist", true);
        assertTrue(noNfc.isFinishing());
        assertEquals("NFC Not supported", shadowOf(noNfc).getResultIntent().getStringExtra("response"));
    }

    @Test
    public void voiceNoteReturnsTheRecordedFile() {
        QuestionVoiceNote screen = start(QuestionVoiceNote.class, "", "Checklist", true);
        // Submitting before anything is recorded is ignored, and the screen stays open.
        screen.findViewById(R.id.submitButton).performClick();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.recordButton).performClick();
        // Stopping a recording enables the play button.
        screen.findViewById(R.id.stopButton).performClick();
        assertTrue(screen.findViewById(R.id.playButton).isEnabled());
        screen.findViewById(R.id.submitButton).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("ATTACHMENT", result.getStringExtra("response"));
        String file = result.getStringExtra("fileList");
        // The recording lies in the app's external music folder and is listed as voice_note:path.
        assertTrue(file, file.startsWith("voice_note:" + screen.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC) + File.separator));
    }

    @Test
    public void signatureIsSavedOnceSignedAndReturnedAsAnAttachment() {
        QuestionSignature screen = start(QuestionSignature.class, "", "Checklist", true);
        View pad = screen.findViewById(R.id.signature_pad);
        // Done stays disabled until the pad has a stroke.
        assertFalse(screen.findViewById(R.id.doneButton).isEnabled());
        draw(pad);
        assertTrue(screen.findViewById(R.id.doneButton).isEnabled());
        screen.findViewById(R.id.doneButton).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ATTACHMENT", result.getStringExtra("response"));
        String file = result.getStringExtra("fileList");
        // The file behind signature:path must exist and hold at least one byte.
        assertTrue(file, file.startsWith("signature:") && new File(file.substring("signature:".length())).length() > 0);
    }

    @Test
    public void overlayMarksTheStoredImageAndReturnsTheMarkedCopy() throws Exception {
        // A blank 40 by 30 PNG in the plans folder under external storage is the image the
        // question marks. The option plans/car.png below points at it.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/co.za.brireria.vac/plans");
        folder.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, "car.png"))) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Picasso allows one singleton per process, so setting it a second time throws
        // IllegalStateException, which is ignored here.
        try {
            // what Picasso's own provider does in the app
            com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(ApplicationProvider.getApplicationContext()).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test in this sandbox
        }
        QuestionImageOverlay screen = start(QuestionImageOverlay.class, "plans/car.png", "Checklist", true);
        DrawableImageView image = screen.findViewById(R.id.drawingView);
        // Picasso decodes on its own threads and hands the result on after a short delay
        for (int i = 0; i < 300 && image.getDrawable() == null; i++) {
            // The loop runs up to 300 rounds. Each round sleeps 10 ms of real time for Picasso's
            // threads and then advances the main looper by 50 ms, so the wait gives up after about
            // 3 seconds of real sleep.
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(image.getDrawable() != null);

        // Submitting before any mark is drawn shows the required-question toast and keeps the
        // screen open.
        screen.findViewById(R.id.submitButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.requiredQuestionMessage), ShadowToast.getTextOfLatestToast());

        draw(image);
        screen.findViewById(R.id.submitButton).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ATTACHMENT", result.getStringExtra("response"));
        // The marked copy is written to a new file, listed as overlay_image:path.
        assertTrue(new File(result.getStringExtra("fileList").substring("overlay_image:".length())).exists());
    }

    /**
     * Draws one stroke: touch down at 5,5, two moves, then lift at 60,35, spread over 60 ms of
     * event time.
     */
    private static void draw(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 25, 20, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_MOVE, 45, 30, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 60, 35, 0));
    }

    /**
     * Turns NFC on for the app: the feature is reported present, and the adapter is looked up
     * again and marked enabled.
     */
    private static void nfcOn() {
        Context context = ApplicationProvider.getApplicationContext();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NfcAdapter keeps its first look at the device's features in statics for the whole JVM
        org.robolectric.util.ReflectionHelpers.setStaticField(NfcAdapter.class, "sIsInitialized", false);
        // After the reset, getDefaultAdapter reads the feature just set, and its shadow is then
        // marked enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /**
     * Builds the intent a discovered NDEF tag delivers. The MIME type goes on the intent, and the
     * extras hold one message with a single MIME record containing the payload bytes in the
     * default charset.
     */
    private static Intent tag(String mimeType, String payload) {
        NdefMessage message = new NdefMessage(NdefRecord.createMime(mimeType, payload.getBytes()));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(mimeType)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[]{message});
    }
}
