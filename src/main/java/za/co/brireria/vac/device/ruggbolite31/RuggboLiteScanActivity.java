package za.co.brireria.vac.device.ruggbolite31;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderScanResult;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.telvifen.scan.ScanCallBackListen;
import com.telvifen.scan.ScanManager;
import com.microblink.results.barcode.BarcodeDetailedData;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Arrays;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Activity that reads a barcode either from a serial scan engine or, on request, from a
 * camera-based PDF417/ZXing scanner, and returns it to the caller as extras on RESULT_OK.
 */
public class RuggboLiteScanActivity extends Activity {
	private final static Integer PDF417_REQUEST_CODE = 1;
	private static String logTag = RuggboLiteScanActivity.class.getSimpleName();
	private ScanManager scanEngine;
	private ScanCallback scanCallback;

	static String getLogTag() {
		return RuggboLiteScanActivity.logTag;
	}

	private SharedPreferences preferences;
	/**
	 * Serial device path of the scan engine.
	 */
	private String devicePath;
	private String gpioPin;
	private String outTime;
	private int retryCount;
	private MediaPlayer mediaPlayer;
	private boolean soundPlaying = false;
	private Button scanButton;
	private Button pdf417Button;
	private boolean scanning = false;
	private boolean engineEnabled = false;
	private boolean paused = false;

	private void releaseMediaPlayer() {
		// Release the media player if it currently exists because we are done
		// playing the sound
		if (this.mediaPlayer != null) {
			this.mediaPlayer.stop();
			this.mediaPlayer.release();
			// Set the media player back to null
			this.mediaPlayer = null;
		}
	}

	/**
	 * Converts the supplied bytes to a String, one char per byte, until count reached. NUL, LF and CR bytes are
	 * skipped.
	 *
	 * @param barcodeData the byte array
	 * @param size the number of bytes to convert
	 *
	 * @return the String
	 */
	public static String bytesToString(final byte[] barcodeData, final int size) {
		// Each byte is cast straight to a char, so bytes above 0x7F become chars in the U+FF80 to
		// U+FFFF range rather than being decoded as any charset. For example, bytes {0x41, 0x0D,
		// 0x0A, 0x42} with size 4 give "AB". size must not exceed barcodeData.length, or an
		// ArrayIndexOutOfBoundsException is thrown.
		String response = "";
		for (int i = 0; i < size; i++) {
			if (barcodeData[i] != 0x00 && barcodeData[i] != 0x0a && barcodeData[i] != 0x0d) {
				response = response + ((char) barcodeData[i]);
			}
		}

		return response;
	}

	private void restartScan() {
		// Runs only while a scan is still pending and the activity is in the foreground; once a
		// barcode arrives the callback clears scanning, so the delayed restart does nothing.
		if (this.scanning && !this.paused) {
			this.stopScanEngine();
			this.startScanEngine();
			// Clicking the button starts a new scan, which posts another 3.5 s restart, so an
			// unanswered scan is retried every 3.5 s until a read succeeds or the activity pauses.
			this.scanButton.performClick();
		}
	}

	private void startScan(final View v) {
		this.scanButton.setEnabled(false);
		this.scanning = true;
		this.scanEngine.startBarScan(this.scanCallback);
		final RuggboLiteScanActivity act = this;
		// The 3500 ms delay is the time allowed for a single scan attempt before the engine is
		// power-cycled and the scan is re-triggered.
		new Handler().postDelayed(() -> act.restartScan(), 3500);
	}

	private void launchPdf417Scan(final View v) {
		// The serial engine is stopped before the camera activity opens; it is restarted in
		// onActivityResult only when that activity is cancelled.
		this.stopScanEngine();
		this.scanning = false;
		this.scanButton.setEnabled(false);
		final Intent intent = new Intent(this, Pdf417ScanActivity.class);

		// set the licence key
		intent.putExtra("EXTRAS_LICENSE_KEY", Config.MICROBLINK_KEY);

		// set beep sound which will be played on successful scan
		intent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);

		// create BarDecoderRecognizerSettings - barcode recognizer
		final BarDecoderRecognizerSettings barDecoder = new BarDecoderRecognizerSettings();
		barDecoder.setScanCode39(true);
		barDecoder.setScanCode128(true);
		barDecoder.setTryHarder(true);

		// create ZXingRecognizerSettings - barcode recognizer that uses zxing decoders
		final ZXingRecognizerSettings zxing = new ZXingRecognizerSettings();
		zxing.setScanCode39(true);
		zxing.setScanQRCode(true);
		zxing.setScanITFCode(true);
		zxing.setScanEAN13Code(true);
		zxing.setScanCode128(true);

		// create Pdf417RecognizerSettings - barcode recognizer that can scan Pdf417 barcodes
		final Pdf417RecognizerSettings pdf417 = new Pdf417RecognizerSettings();
		pdf417.setInverseScanning(false);
		pdf417.setUncertainScanning(true);
		pdf417.setNullQuietZoneAllowed(true);

		// create the recognizer settings array and add all previously created settings
		final RecognitionSettings settingsArray = new RecognitionSettings();
		settingsArray.setRecognizerSettingsArray(new RecognizerSettings[] {barDecoder, zxing, pdf417});

		// put created recognizer array to intent extras
		intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", settingsArray);

		intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);

		// start activity for result which will be called when user finishes scanning
		startActivityForResult(intent, RuggboLiteScanActivity.PDF417_REQUEST_CODE.intValue());
	}

	private int configureScanEngine() {
		int ret = -1;

		// Stored preferences override the defaults; devicePath keeps its previous value when no
		// "DEVICE" key is stored.
		this.devicePath = this.preferences.getString("DEVICE", this.devicePath);
		// Integer.decode accepts decimal, "0x" hex or leading-zero octal, and throws
		// NumberFormatException on a malformed stored value.
		final int baudrate =
				Integer.decode(this.preferences.getString("BAUDRATE", this.getString(R.string.defaultBaudrate)));
		final int databits = Integer.decode(this.preferences.getString("DATA", this.getString(R.string.defaultDataBits)));
		final int stopbits =
				Integer.decode(this.preferences.getString("STOP", this.getString(R.string.defaultStopBits)));
		final String strflowcontrol = this.preferences.getString("FLOW", this.getString(R.string.defaultFlowControl));
		final String strParity = this.preferences.getString("PARITY", this.getString(R.string.defaultParity));

		// An empty device path or a baud rate of -1 is rejected by throwing an exception, before
		// any port is opened.
		if (this.devicePath.length() == 0 || baudrate == -1) {
			throw new InvalidParameterException();
		} else {
			// we got the params, now setup the port...
			// translate flow control to internal values
			int flowcontrol = 0;
			if (strflowcontrol.equals("RTS/CTS")) {
				flowcontrol = 1;
			} else if (strflowcontrol.equals("XON/XOFF")) {
				flowcontrol = 2;
			}

			// translate parity to internal value
			int parity = 78;
			if (strParity.equals("Odd")) {
				parity = 79;
			} else if (strParity.equals("Even")) {
				parity = 69;
			}

			int gpio;
			if (this.scanEngine != null) {
				if (this.gpioPin != null) {
					// A non-numeric GPIO preference throws NumberFormatException here.
					gpio = Integer.parseInt(this.gpioPin);
				} else {
					gpio = Integer.parseInt(this.getString(R.string.defaultGpio));
				}
				ret = this.scanEngine.openbardevice(new File(this.devicePath), baudrate, flowcontrol, databits,
						stopbits, parity, gpio);
			} else {
				ret = -1;
			}
			// The button stays disabled unless the engine reports 0 or 1, so a failed
			// configuration leaves scanning unavailable.
			this.scanButton.setEnabled(false);
			if (ret == 0 || ret == 1) {
				// port open and preset was successfully set
				this.scanButton.setEnabled(true);
			} else if (ret == -1) {
				Log.e(logTag, "Permission ERROR");
			} else if (ret == -2) {
				Log.e(logTag, "CONFIG ERROR");
			} else {
				Log.e(logTag, "Unknown ERROR");
			}
		}
		return ret;
	}

	private void playBeepIfScanning() {
		if (this.scanning) {
			// The beep is played only for a scan that is still pending, so a late callback after a
			// stop or timeout stays silent.
			RuggboLiteScanActivity.this.playSound(R.raw.beep);
		}
	}

	private void playSound(final int soundID) {
		// If a sound is currently playing, just do nothing
		if (this.soundPlaying) {
			return;
		}

		// Set the flag to indicate that a sound is now playing
		this.soundPlaying = true;

		// MediaPlayer.create returns null when the resource cannot be loaded, and the calls below
		// would then throw.
		this.mediaPlayer = MediaPlayer.create(RuggboLiteScanActivity.this, soundID);

		// Set the sound playing flag to false once the sound is done playing
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				RuggboLiteScanActivity.this.soundPlaying = false;
				RuggboLiteScanActivity.this.releaseMediaPlayer();
			}
		});

		this.mediaPlayer.start(); // no need to call prepare(); create() does that for you
	}

	private void stopScanEngine() {
		if (this.scanEngine != null) {
			this.scanEngine.stopBarScan();
			this.scanEngine.closeBarDevice();

			// The engine's enable switch is turned off only after the scan is stopped and the port
			// released; startScanEngine reverses this order.
			this.scanEngine.mtSetGPIOValue("sys/dy_control/scan_engine_en", false);
		}
	}

	private void startScanEngine() {
		// The return code is not checked here, so the enable switch is turned on even when
		// configuration failed.
		this.configureScanEngine();
		this.scanEngine.mtSetGPIOValue("sys/dy_control/scan_engine_en", true);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// resultCode 1 equals RESULT_FIRST_USER.
		if (resultCode == 1 && requestCode != RuggboLiteScanActivity.PDF417_REQUEST_CODE.intValue()) {
			this.scanEngine.closeBarDevice();
		}

		// When the camera scan is cancelled, serial scanning comes back: the engine is reopened
		// and the button re-enabled.
		if (resultCode == Activity.RESULT_CANCELED) {
			this.scanButton.setVisibility(View.VISIBLE);
			// Open barcode scanner
			this.startScanEngine();
			this.scanButton.setEnabled(true);
		} else {
			if (requestCode == RuggboLiteScanActivity.PDF417_REQUEST_CODE.intValue()
					&& resultCode == Activity.RESULT_OK) {
				// PDF417 activity finished successfully
				final RecognitionResults recognitionResults =
						data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");
				final BaseRecognitionResult[] dataArray = recognitionResults.getRecognitionResults();
				if (dataArray != null) {
					// finish() is called for each Pdf417, ZXing or bar decoder result, so when there are
					// several, the extras set last are the ones returned.
					for (final BaseRecognitionResult baseResult : dataArray) {
						if (baseResult instanceof Pdf417ScanResult) {
							final Pdf417ScanResult result = (Pdf417ScanResult) baseResult;

							final BarcodeDetailedData barcode = result.getRawData();
							final String barcodeText = result.getStringData();

							final Intent returnIntent = new Intent();
							returnIntent.putExtra("barcode_type", "PDF417");
							returnIntent.putExtra("barcode", barcodeText);
							returnIntent.putExtra("barcode_count", 1);

							if (barcode != null) {
								byte[] barcodeBytes = barcode.getAllData();
								returnIntent.putExtra("barcodeBytes", barcodeBytes);
							}

							this.setResult(Activity.RESULT_OK, returnIntent);

							this.finish();
						}

						if (baseResult instanceof ZXingScanResult) {
							final ZXingScanResult result = (ZXingScanResult) baseResult;

							final Intent returnIntent = new Intent();
							returnIntent.putExtra("barcode", result.getBarcodeData());
							returnIntent.putExtra("barcode_type", String.valueOf(result.getBarcodeFormat()));
							returnIntent.putExtra("barcode_count", 1);

							this.setResult(Activity.RESULT_OK, returnIntent);

							this.finish();
						}

						if (baseResult instanceof BarDecoderScanResult) {
							final BarDecoderScanResult result = (BarDecoderScanResult) baseResult;

							final Intent returnIntent = new Intent();
							returnIntent.putExtra("barcode", result.p());
							returnIntent.putExtra("barcode_count", 1);

							this.setResult(Activity.RESULT_OK, returnIntent);

							this.finish();
						}
					}
				}
			}
		}
	}

	/**
	 * This class handles callbacks from the scan engine.
	 */
	public class ScanCallback implements ScanCallBackListen {
		@Override
		public void onBarReceived(final byte[] barcodeData, final int size) {

			RuggboLiteScanActivity.this.playBeepIfScanning();
			// Cleared before the data is checked, so the pending restartScan does not fire even
			// when an empty read takes the else branch.
			RuggboLiteScanActivity.this.scanning = false;

			getLogTag();
			getLogTag();
			Util.ByteArrToHex(barcodeData);
			getLogTag();
			final String barcode = bytesToString(barcodeData, size);

			// Only a non-empty read ends the activity. On an empty read the scan is stopped and
			// the user has to press scan again.
			if (size > 0 && barcodeData != null) {
				final String barcodeText = bytesToString(barcodeData, size);
				// Only the first size bytes are copied, so any unused tail of the engine buffer is
				// not returned.
				final byte[] encodeddata = Arrays.copyOfRange(barcodeData, 0, size);

				RuggboLiteScanActivity.this.stopScanEngine();

				final Intent intent = new Intent();
				intent.putExtra("barcode", barcodeText);
				intent.putExtra("barcodeBytes", encodeddata);
				RuggboLiteScanActivity.this.setResult(Activity.RESULT_OK, intent);

				RuggboLiteScanActivity.this.finish();
			} else {
				RuggboLiteScanActivity.this.scanEngine.stopBarScan();
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.devicePath = "/dev/ttyS1";
		this.outTime = "10";

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.setContentView(R.layout.activity_scan);

		this.scanCallback = new ScanCallback();
		this.scanEngine = new ScanManager(this);

		// This file name matches the one used by the default shared preferences, so values stored
		// by a settings screen through the default preferences are read here.
		this.preferences = this.getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);

		this.gpioPin = this.preferences.getString("GPIO", this.gpioPin);
		this.outTime = this.preferences.getString("OUTTIME", this.outTime);

		this.pdf417Button = this.findViewById(R.id.pdf417Button);

		final ImageView detailBg = this.findViewById(R.id.detailBackground);
		detailBg.setBackgroundColor(Config.THEME.getBackground());

		final Intent intent = this.getIntent();

		final ImageView imageBg =
				this.findViewById(R.id.dataTypeImage);
		final String dataType = intent.getStringExtra("dataType");
		Util.setScannerOverlayImage(imageBg, dataType != null ? dataType
				: "barcode");

		this.scanButton = this.findViewById(R.id.scanButton);
		this.scanButton.setVisibility(View.VISIBLE);
		this.pdf417Button.setVisibility(View.VISIBLE);
		this.scanButton.setEnabled(true);
		this.scanButton.setOnClickListener(this::startScan);
		this.pdf417Button.setOnClickListener(this::launchPdf417Scan);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.stopScanEngine();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// paused is set here and in onStop and cleared in onResume, so the timed restartScan
		// does not retry while the activity is in the background.
		this.paused = true;
		this.stopScanEngine();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStart and onResume both start the engine, so on a normal launch it is configured twice
		// in a row.
		this.paused = false;
		this.startScanEngine();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.startScanEngine();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.paused = true;
		this.stopScanEngine();
	}

}
