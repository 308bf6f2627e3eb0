/*
 * Checks every hardware scan screen against a simulated scanner under Robolectric. Each test
 * delivers a read the way that device does, through a broadcast, a bound service callback, a
 * reader object or a serial file. It then checks that the screen finishes with RESULT_OK, the text
 * in "barcode" and the raw bytes in "barcodeBytes". Where a device codename routes to a screen,
 * wrapperOn starts ScanWrapperActivity, screen checks the wrapper's request, and assertRead feeds
 * the result back to the wrapper to prove it is relayed unchanged. Screens with no route are
 * started by class name, and Config.DEVICE and the static scanner fields are reset around each
 * test.
 */
package za.co.brireria.vac.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.honeywell.aidc.f_2;
import com.scan.service.IScan;
import com.scan.service.IScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.device.PelnofenCodeScanner;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.device.c71.C71ScanActivity;
import za.co.brireria.vac.device.chainway.C70eScanActivity;
import za.co.brireria.vac.device.cipherlab.MercuryGmsScanActivity;
import za.co.brireria.vac.device.honeywell.HoneywellScanActivity;
import za.co.brireria.vac.device.l2.L2ScanActivity;
import za.co.brireria.vac.device.pelnofen.PelnofenBM5500ScanActivity;
import za.co.brireria.vac.device.ruggbolite31.RuggboLiteScanActivity;
import za.co.brireria.vac.device.urovo.UrovoScanActivity;

/**
 * Each hardware scan screen, started as the scan wrapper starts it on its device (or by name where
 * no device routes to it), returns a simulated read of its scanner as "barcode" and "barcodeBytes".
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareScanScreensTest {

    /**
     * Application context: broadcasts are sent through it, and its package manager and
     * bind-service shadows are configured from it.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Captured when the test instance is built, before any test changes it, so restore can put
     * Config.DEVICE back after wrapperOn or a direct assignment.
     */
    private final String device = Config.DEVICE;

    @Before
    public void reset() {
        // Both static scanner fields are cleared so that no test sees a reader object left behind
        // by an earlier one, such as the one the HoneywellScanActivity test installs.
        ReflectionHelpers.setStaticField(MainActivity.class, "scanner", null);
        ReflectionHelpers.setStaticField(HoneywellScanActivity.class, "scanner", null);
        // Every media source gets empty media info, so a screen that plays a sound on a read does
        // not fail on a source the MediaPlayer shadow does not know.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void restore() {
        Config.DEVICE = device;
    }

    /** The wrapper on this codename: the screen it starts, and its request, to relay the result. */
    private ShadowActivity wrapperOn(String codename) {
        // The codename goes into both the app config and the platform's Build.DEVICE, so the
        // wrapper sees the same device through either one.
        Config.DEVICE = codename;
        ShadowBuild.setDevice(codename);
        // setup() runs create, start and resume, so by the time it returns the wrapper has already
        // called startActivityForResult for its device's screen.
        ScanWrapperActivity wrapper = Robolectric.buildActivity(ScanWrapperActivity.class,
                new Intent(app, ScanWrapperActivity.class).putExtra("dataType", "idDocument")).setup().get();
        return shadowOf(wrapper);
    }

    private static <T extends Activity> T screen(Class<T> type, Intent intent) {
        // Proves the wrapper's routing: the request must name exactly the expected screen class
        // and pass the "dataType" extra on unchanged.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals("idDocument", intent.getStringExtra("dataType"));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T screen(Class<T> type) {
        // Builds the same intent the wrapper would, for screens that no codename routes to.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), type).putExtra("dataType", "idDocument");
        return screen(type, intent);
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is how broadcasts sent from the tests
        // and callbacks posted by the screens are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times, 10 ms apart, for about 3 s in total, while work runs on other
        // threads; on timeout it returns quietly, and the assertion that follows reports the
        // failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The screen finished with the read, and the wrapper hands it on to its caller. */
    private static void assertRead(Activity screen, String barcode, byte[] bytes, ShadowActivity wrapper, Intent started) {
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(barcode, shadow.getResultIntent().getStringExtra("barcode"));
        assertArrayEquals(bytes, shadow.getResultIntent().getByteArrayExtra("barcodeBytes"));
        // wrapper is null for screens started by class name, which leaves only the screen's own
        // result to check.
        if (wrapper != null) {
            // Hands the screen's result to the wrapper as the answer to the exact intent it
            // started, as the platform would on return.
            wrapper.receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
            assertEquals(barcode, wrapper.getResultIntent().getStringExtra("barcode"));
            assertArrayEquals(bytes, wrapper.getResultIntent().getByteArrayExtra("barcodeBytes"));
        }
    }

    @Test
    public void mt90ReturnsTheScanServicesBroadcastDecodedAsGbk() throws Exception {
        ShadowActivity wrapper = wrapperOn("NLS-MT90");
        Intent started = wrapper.getNextStartedActivityForResult().intent;
        Activity screen = screen(za.co.brireria.vac.device.mt90.MT90ScanActivity.class, started);

        // a failed read leaves the screen open
        app.sendBroadcast(new Intent("com.android.action.SEND_SCAN_RESULT").putExtra("SCAN_STATE", "fail"));
        idle();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.scan_failed), ShadowToast.getTextOfLatestToast());

        // A string with non-ASCII characters, encoded as GBK: the screen only gets back the same
        // "barcode" text if it decodes these bytes as GBK, since another charset gives different
        // text.
        byte[] bytes = "条码 A1".getBytes("GBK");
        app.sendBroadcast(new Intent("com.android.action.SEND_SCAN_RESULT").putExtra("SCAN_STATE", "ok")
                .putExtra("scan_result_one_bytes", bytes));
        idle();
        assertRead(screen, "条码 A1", bytes, wrapper, started);
    }

    @Test
    public void bh84BindsTheScanServiceAndReturnsItsRead() {
        // These bytes are not the encoding of "AB": they hold a zero and an extra 0x43. This
        // proves the screen returns the service's byte array as given, not bytes rebuilt from the
        // string.
        byte[] bytes = {0x41, 0x42, 0x00, 0x43};
        ComponentName service = new ComponentName("com.scan.service", "com.scan.service.ScanService");
        // The service is registered with an intent filter on the action "com.scan.service", so a
        // bind by that action resolves to this component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.scan.service"));
        // the device's scan service: a scan reads one code and calls the listener back
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IScan.Stub() {
            IScanResult listener;

            @Override
            public void init() {
            }

            @Override
            public void scan() throws android.os.RemoteException {
                listener.onListener("AB", bytes);
            }

            @Override
            public void close() {
            }

            @Override
            public void setOnResultListener(IScanResult l) {
                listener = l;
            }
        });

        ShadowActivity wrapper = wrapperOn("BH84");
        Intent started = wrapper.getNextStartedActivityForResult().intent;
        Activity screen = screen(za.co.brireria.vac.device.bh84.BH84ScanActivity.class, started);
        idle();
        // Exactly one connection shows the screen bound the service once while opening; after
        // idling it has still not finished, because no scan has run yet.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertFalse(screen.isFinishing());

        // the screen triggers the scan 2 s after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertRead(screen, "AB", bytes, wrapper, started);
    }

    @Test
    public void honeywellClaimsMainActivitysReaderAndReturnsItsTriggeredRead() throws Exception {
        f_2 reader = new f_2();
        // The reader object goes into MainActivity's static scanner field; the screen has to take
        // it from there, since the test never hands it over any other way.
        ReflectionHelpers.setStaticField(MainActivity.class, "scanner", reader);
        ShadowActivity wrapper = wrapperOn("eda50-111");
        Intent started = wrapper.getNextStartedActivityForResult().intent;
        Activity screen = screen(HoneywellScanActivity.class, started);
        idle();

        // join() waits for the triggered read to complete, and the idle() that follows then runs
        // whatever the screen posted to the main looper.
        reader.trigger("ZA4201", StandardCharsets.ISO_8859_1, "j", "]C0").join();
        idle();
        // The expected bytes are "ZA4201" in ISO-8859-1, the charset given to trigger, so the
        // returned bytes must match that charset's encoding.
        assertRead(screen, "ZA4201", "ZA4201".getBytes(StandardCharsets.ISO_8859_1), wrapper, started);
    }

    @Test
    public void honeywellOnAnotherModelIsNotSupported() {
        // No wrapper here: on this codename the screen must finish at once with RESULT_CANCELED
        // rather than wait for a read.
        Config.DEVICE = "EDA70";
        Activity screen = screen(HoneywellScanActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void serialScannerIgnoresTheAcknowledgementAndReturnsTheUartAnswer() {
        ShadowActivity wrapper = wrapperOn("M9_LTE");
        Intent started = wrapper.getNextStartedActivityForResult().intent;
        Activity screen = screen(za.co.brireria.vac.SerialScannerActivity.class, started);

        screen.findViewById(R.id.buttonScan).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The latest broadcast is the one the click sent, and it must carry the exact command
        // bytes and the port path.
        Intent trigger = sent.get(sent.size() - 1);
        assertEquals("com.android.tdc.uart.write", trigger.getAction());
        assertArrayEquals(new byte[]{0x1b, 0x31}, trigger.getByteArrayExtra("command"));
        assertEquals("/dev/ttyMT2", trigger.getStringExtra("device"));

        // A one-byte answer is the acknowledgement of the command: the screen has to ignore it and
        // keep waiting.
        app.sendBroadcast(new Intent("com.android.tdc.uart.answer").putExtra("result", new byte[]{0x06}));
        idle();
        assertFalse(screen.isFinishing());

        byte[] answer = "7501031311309".getBytes(StandardCharsets.US_ASCII);
        // The 13-byte code is zero-padded to 16 bytes. The screen must drop the 3 trailing zeros,
        // so "barcodeBytes" equals the 13 code bytes and the text is "7501031311309".
        app.sendBroadcast(new Intent("com.android.tdc.uart.answer").putExtra("result", Arrays.copyOf(answer, 16)));
        idle();
        assertRead(screen, "7501031311309", answer, wrapper, started);
    }

    @Test
    public void c71ScansOnTheKeyBroadcastAndReturnsTheDecodersRead() throws Exception {
        ShadowActivity wrapper = wrapperOn("c71");
        Intent started = wrapper.getNextStartedActivityForResult().intent;
        // Built directly; setup starts the decoder off the main thread, which is why the ready
        // toast is polled for below.
        C71ScanActivity screen = Robolectric.buildActivity(C71ScanActivity.class, started).setup().get();
        idleUntil(() -> "Scanner Ready!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Scanner Ready!", ShadowToast.getTextOfLatestToast());

        com.zebra.adc.decoder.d_2 decoder = com.zebra.adc.decoder.d_2.g();
        // no scan runs before the trigger
        assertEquals(null, decoder.decoded(11, new byte[]{1}));

        // The key broadcast with Keycode 280 is what starts a scan; after it, the decoder's
        // decoded call returns something that join() can wait on.
        app.sendBroadcast(new Intent("com.rscja.android.KEY_DOWN").putExtra("Keycode", 280));
        idle();
        byte[] bytes = "C71-READ".getBytes(StandardCharsets.US_ASCII);
        decoder.decoded(11, bytes).join();
        idle();
        assertRead(screen, "C71-READ", bytes, wrapper, started);
    }

    @Test
    public void c70eStartsTheImagerAndReturnsTheDecodersBroadcast() {
        C70eScanActivity screen = screen(C70eScanActivity.class);
        // Advances the main looper clock by 250 ms, so work the screen delays after opening, such
        // as starting the imager, has run before any broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        // a failed read offers the button to scan again
        app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("resultStatus", "fail").putExtra("barcodeResultCode", -1));
        idle();
        View button = screen.findViewById(R.id.scan_button);
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, button.getVisibility());

        // A read arrives only after scanning again; the OK broadcast carries the text and the
        // bytes separately.
        button.performClick();
        // 0xff is not in "01?": the screen takes "barcodeStringData" as the text and
        // "barcodeByteData" as the bytes, without decoding either one from the other.
        byte[] bytes = {0x30, 0x31, (byte) 0xff};
        app.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("resultStatus", "ok").putExtra("barcodeResultCode", 1)
                .putExtra("barcodeStringData", "01?").putExtra("barcodeByteData", bytes));
        idle();
        assertRead(screen, "01?", bytes, null, null);
    }

    @Test
    public void cipherLabCutsTheDecodersBytesTo720() {
        Activity screen = screen(MercuryGmsScanActivity.class);
        // 721 bytes with markers at index 719 (7) and 720 (9): the result must keep the 7 and lose
        // the 9, which proves the cut is at exactly 720 bytes, while the text stays as sent.
        byte[] bytes = new byte[721];
        bytes[719] = 7;
        bytes[720] = 9;
        app.sendBroadcast(new Intent("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP").putExtra("Decoder_Data", "licence")
                .putExtra("Decoder_DataArray", bytes));
        idle();
        assertRead(screen, "licence", Arrays.copyOf(bytes, 720), null, null);
    }

    @Test
    public void l2ReturnsTheScannersBroadcast() {
        Activity screen = screen(L2ScanActivity.class);
        byte[] bytes = {0x4c, 0x32};
        // Text from "data" and bytes from "source_byte" are both returned as they are.
        app.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "L2").putExtra("source_byte", bytes));
        idle();
        assertRead(screen, "L2", bytes, null, null);
    }

    @Test
    public void urovoReturnsOnlyTheDecodeDataBroadcast() {
        Activity screen = screen(UrovoScanActivity.class);
        // A broadcast on another action, even one carrying "barcode_string", must not finish the
        // screen.
        app.sendBroadcast(new Intent("com.urovo.scanService.decode").putExtra("barcode_string", "ignored"));
        idle();
        assertFalse(screen.isFinishing());

        byte[] bytes = {0x55, 0x52};
        // Only ACTION_DECODE_DATA counts: the bytes come from "barcode" and the text from
        // "barcode_string".
        app.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", bytes).putExtra("barcode_string", "UR")
                .putExtra("length", 2));
        idle();
        assertRead(screen, "UR", bytes, null, null);
    }

    @Test
    public void ruggboLiteReadsTheSerialEngineAndDropsLineEnds() throws Exception {
        // A temporary file serves as the serial port, and the screen opens whatever path the
        // DEVICE preference holds.
        File port = File.createTempFile("ttyS1", null);
        port.deleteOnExit();
        // The read ends in CR LF: the text must come back as "RL-31", 5 characters, while the
        // returned bytes keep all 7, line ends included.
        byte[] bytes = "RL-31\r\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(port.toPath(), bytes);
        // packageName + "_preferences" is the name of the default shared preferences file, and
        // commit() writes synchronously, so the path is stored before the screen reads it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("DEVICE", port.getPath()).commit();

        RuggboLiteScanActivity screen = screen(RuggboLiteScanActivity.class);
        View scan = screen.findViewById(R.id.scanButton);
        // Enabled only once the screen has the port open.
        assertTrue(scan.isEnabled());

        scan.performClick();
        idleUntil(screen::isFinishing);
        assertRead(screen, "RL-31", bytes, null, null);
    }

    @Test
    public void ruggboLiteRetriesAnUnansweredScanAfterAPauseAndResume() throws Exception {
        File port = File.createTempFile("ttyS1", null);
        port.deleteOnExit();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("DEVICE", port.getPath()).commit();
        Intent intent = new Intent(app, RuggboLiteScanActivity.class).putExtra("dataType", "idDocument");
        // Pausing and resuming before any scan checks that the screen can still scan after resume,
        // with the port opened again.
        RuggboLiteScanActivity screen = Robolectric.buildActivity(RuggboLiteScanActivity.class, intent)
                .setup().pause().resume().get();

        // the engine gives nothing to the first trigger; it answers on the port opened again by the retry
        screen.findViewById(R.id.scanButton).performClick();
        // The file is deleted and rewritten, so a new open of the path sees the code while
        // anything already open on the old file does not.
        Files.delete(port.toPath());
        byte[] bytes = "RL-31".getBytes(StandardCharsets.US_ASCII);
        Files.write(port.toPath(), bytes);
        // Advances the main looper clock by 3.5 s, so a retry the screen schedules after an
        // unanswered trigger has come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        idleUntil(screen::isFinishing);
        assertRead(screen, "RL-31", bytes, null, null);
    }

    @Test
    public void pelnofenAsksAgainAfterABlankReadAndCutsA721ByteReadTo720() throws Exception {
        PelnofenBM5500ScanActivity screen = screen(PelnofenBM5500ScanActivity.class);
        // Gives the engine 800 ms of looper time to start, after which the scan button must be
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        View scan = screen.findViewById(R.id.scan);
        assertTrue(scan.isEnabled());

        // a blank read resets the engine and asks for another scan
        scan.performClick();
        // A real pause before the engine answers, since the read is handled off the main looper.
        Thread.sleep(1500);
        // Spaces with CR LF count as a blank read.
        PelnofenCodeScanner.present(" \r\n".getBytes(StandardCharsets.US_ASCII));
        TextView debug = screen.findViewById(R.id.debug);
        // The button becomes enabled again once the engine has been reset and a new scan can be
        // asked for; the debug text then shows try_again.
        idleUntil(scan::isEnabled);
        assertEquals(screen.getString(R.string.try_again), debug.getText().toString());
        assertFalse(screen.isFinishing());

        scan.performClick();
        byte[] bytes = new byte[721];
        // 721 'P' bytes: the text keeps all 721 characters, but "barcodeBytes" is cut to the first
        // 720.
        Arrays.fill(bytes, (byte) 'P');
        PelnofenCodeScanner.present(bytes);
        idleUntil(screen::isFinishing);
        assertRead(screen, new String(bytes, StandardCharsets.US_ASCII), Arrays.copyOf(bytes, 720), null, null);
    }
}
