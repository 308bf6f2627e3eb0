/*
 * Runs one face liveness capture session on screen, from an onboarding screen through camera
 * capture, server checks and optional retries, to a single result handed back to the SDK's client
 * callbacks. onCreate builds the API client, gathers device, app and location details into SdkInfo
 * and mounts the liveness fragment. Tapping start opens a server session, and capture begins only
 * once both that session's data and the onSessionReady signal have arrived. Detected images go to
 * the server, whose reply either brings up the retry panel or ends the session. Every exit path
 * fills lastResults and clears the shared FaceSdk session fields, so later events do not reach the
 * client.
 */
package com.ralnevio.facesdk;

import enums.CameraAvailability;
import enums.LivenessOutcome;
import enums.LivenessStatus;
import enums.OnboardingImageKey;
import enums.OnboardingTextKey;
import enums.ProcessingErrorCode;
import enums.SessionStep;
import enums.ThemeColorKey;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import callback.ClientCallback;
import callback.CompletionCallback;

import com.ralnevio.common.utils.BitmapUtils;
import com.ralnevio.common.utils.Logger;
import com.ralnevio.facesdk.api.ApiClientFactory;
import com.ralnevio.facesdk.api.FaceApiClient;
import com.ralnevio.facesdk.api.ProcessingStage;
import com.ralnevio.facesdk.api.ResultCallback;
import com.ralnevio.facesdk.api.SdkInfo;
import com.ralnevio.facesdk.api.SessionCallback;
import com.ralnevio.facesdk.api.SessionData;
import com.ralnevio.facesdk.api.SessionResult;
import com.ralnevio.facesdk.configuration.ColorConfiguration;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.exception.FaceSdkException;
import com.ralnevio.facesdk.fragment.DefaultLivenessFragment;
import com.ralnevio.facesdk.fragment.LivenessFragment;
import com.ralnevio.facesdk.fragment.LivenessListener;
import com.ralnevio.facesdk.model.ClientResults;
import com.ralnevio.facesdk.model.results.LivenessResults;
import com.ralnevio.facesdk.model.results.ResultsBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class LivenessCaptureActivity extends BaseLivenessActivity implements SensorEventListener, LivenessListener {

    /**
     * Latest raw accelerometer and magnetometer readings, kept between sensor events because each
     * event carries only one sensor and the rotation matrix needs both.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * Azimuth, pitch and roll in radians, rewritten in place on every sensor event and read by
     * buildHeadPoseJson.
     */
    private final float[] orientationAngles = new float[3];

    /**
     * Set in onCreate to the configured custom fragment or, if that cannot be built, the default
     * one; it is not null after onCreate completes its setup.
     */
    private LivenessFragment contentFragment;

    private SensorManager sensorManager;

    /**
     * Result reported when the session ends. It is filled by server replies, camera errors or
     * background building, and cleared by resetState before each capture.
     */
    private LivenessResults lastResults;

    /**
     * livenessRunning is true while capture is active, sessionReady is set by onSessionReady and
     * cleared in onPause, and sessionActive is true from sending a request until a retry or a
     * cancel.
     */
    private boolean livenessRunning, sessionReady, sessionActive;

    /**
     * Frame from the latest stage change, decoded into the result image if the session ends by
     * timeout or cancel.
     */
    private byte[] capturedFrame;

    FaceApiClient faceApi;

    /**
     * Strong references to the callbacks that are passed to faceApi only inside WeakReferences;
     * without these fields the lambdas could be garbage collected and server replies would never
     * reach this activity.
     */
    private SessionCallback sessionCallbackHolder;

    private ResultCallback resultCallbackHolder;

    /**
     * Converts the stored orientation angles from radians to degrees and returns them as a
     * yaw/pitch/roll JSON string, or null if serializing fails.
     */
    @Override
    protected String buildHeadPoseJson() {
        if (orientationAngles == null) return null;

        JSONObject headPose = new JSONObject();
        try {
            headPose.put("yaw", Math.toDegrees(orientationAngles[0]));
            // Pitch is negated, so the sign of the reported pitch is the opposite of the sign that
            // SensorManager.getOrientation gives.
            headPose.put("pitch", -Math.toDegrees(orientationAngles[1]));
            headPose.put("roll", Math.toDegrees(orientationAngles[2]));
            return headPose.toString();
        } catch (JSONException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * A session id set in the configuration takes priority over the one returned by the server.
     * Without either, the result is null.
     */
    @Override
    protected String getSessionId() {
        final String overridden = ((LivenessConfiguration) configuration).getSessionId();
        if (overridden != null) return overridden;

        return sessionData != null ? sessionData.sessionId : null;
    }

    @Override
    protected Float getThresholdOverride() {
        return null;
    }

    @Override
    protected Integer getRetryLimitOverride() {
        return null;
    }

    @Override
    protected Integer getStageCountOverride() {
        return null;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Service URL priority is the intent extra first, then the SDK instance value, then the
        // built-in default below.
        String serviceUrl = FaceSdk.getInstance().serviceUrl;

        if (intent != null) {
            if (intent.getStringExtra("serviceUrl") != null) serviceUrl = intent.getStringExtra("serviceUrl");
            // Both flags default to true, so only an explicit false skips the rest of setup. In
            // that case faceApi stays null, which is why onDestroy checks it before releasing.
            if (!intent.getBooleanExtra("PermissionGranted", true)
                    || !intent.getBooleanExtra("AnyCameraAvailable", true)) {
                return;
            }
        }

        if (serviceUrl == null) {
            Objects.requireNonNull(FaceSdk.getInstance());
            serviceUrl = "https://faceapi.example";
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Replies to startSession arrive in onSessionStarted through this weakly held callback.
        sessionCallbackHolder = this::onSessionStarted;
        final WeakReference<SessionCallback> sessionCallback = new WeakReference<>(sessionCallbackHolder);
        faceApi = ApiClientFactory.create(serviceUrl, FaceSdk.getInstance().requestParams, sessionCallback);
        cameraPreview.setPreviewSize(1280, 960);
        final Context appContext = getApplicationContext();
        final PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            final String versionName = packageInfo.versionName;
            final String versionCode = String.valueOf(packageInfo.versionCode);

            SdkInfo.packageName = appContext.getPackageName();
            // Stored as name plus code, so versionName "2.1" with versionCode 42 becomes "2.1
            // (42)".
            SdkInfo.appVersion = versionName + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SdkInfo.cameraInfo = getCameraInfo();
        SdkInfo.deviceInfo = SdkInfo.getDeviceInfo(appContext);
        // The location is attached only when the configuration enables it, a provider exists, one
        // of the two location permissions is granted and a last known fix exists. Otherwise
        // SdkInfo.location is left unchanged.
        if (((LivenessConfiguration) configuration).isLocationEnabled()) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String provider = locationManager.getBestProvider(new Criteria(), false);
            if (provider != null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    final Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        SdkInfo.location = location;
                    }
                }
            }
        }

        setupOnboardingScreen();

        // The custom fragment class is built through its public no-argument constructor. Any
        // reflection failure is only logged, and the default fragment is used instead.
        if (((LivenessConfiguration) configuration).getCustomFragment() != null) {
            try {
                contentFragment = (LivenessFragment) ((LivenessConfiguration) configuration).getCustomFragment()
                        .getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                Logger.error(e);
            }
        }
        if (contentFragment == null) {
            contentFragment = new DefaultLivenessFragment();
        }

        // Called here, setupOnboardingScreen may already have started a session when onboarding is
        // skipped. The fragment is mounted only after that.
        final LivenessFragment fragment = contentFragment;
        getSupportFragmentManager().beginTransaction().C(R.id.fragment_container, fragment).r();

        // begin face detection from device camera
        binding.faceView.startDetection();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    /**
     * Each event updates only the matching sensor's copy and then recomputes the orientation from
     * both copies. Until the other sensor has reported, its copy is still zeros.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.length);
        }
        final float[] rotationMatrix = new float[9];
        // When getRotationMatrix cannot build a matrix it returns false and the result is ignored,
        // so the angles are then computed from whatever the matrix holds.
        SensorManager.getRotationMatrix(rotationMatrix, null,
                accelerometerValues, magnetometerValues);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
    }

    @Override
    protected Float getScaleOverride() {
        return null;
    }

    @Override
    protected Float getAngleOverride() {
        return null;
    }

    @Override
    protected boolean isOnboardingSkipped() {
        return false;
    }

    @Override
    protected boolean isFullscreen() {
        return true;
    }

    @Override
    protected boolean checkSessionStart() {
        throw null;
    }

    @Override
    protected void onSessionFinished() {
        super.onSessionFinished();
        contentFragment.finishSession();
    }

    /**
     * Shows onboarding, themes it from the live UI configuration and wires its buttons. When the
     * configuration skips the onboarding step, a programmatic click runs the same startSession
     * path without waiting for the user.
     */
    private void setupOnboardingScreen() {
        final boolean skipOnboarding = Arrays.asList(((LivenessConfiguration) configuration).getSkipSteps())
                .contains(SessionStep.ONBOARDING_STEP);
        final SharedPreferences pref = getSharedPreferences("FaceSDK",
                Context.MODE_PRIVATE);
        // Records on first display that the go button state flag is true. Later calls find it set
        // and write nothing.
        if (!pref.getBoolean("go_button_state", false)) {
            pref.edit().putBoolean("go_button_state", true).apply();
        }
        // The observer is held in a local so that close and start can both remove exactly this
        // instance from the UI configuration.
        final Observer<ColorConfiguration> theming = this::applyOnboardingTheme;
        FaceSdk.getInstance().getCustomization().getUiConfiguration().observe(this, theming);
        binding.onboarding.getRoot().setVisibility(View.VISIBLE);
        // A no-op listener on the onboarding root takes the touches, so taps on empty parts of the
        // overlay do not reach the views beneath it.
        binding.onboarding.getRoot().setOnClickListener(LivenessCaptureActivity::ignoreClick);
        binding.onboarding.closeButton.setOnClickListener(view ->
                closeOnboarding(theming, view));
        binding.onboarding.startButton.setOnClickListener(view ->
                startSession(theming, view));
        if (skipOnboarding) {
            // fake click
            binding.onboarding.startButton.performClick();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelByBackButton();
        onSessionFinished();
    }

    /**
     * Clears per-attempt state before capture starts, so an old result or frame from an earlier
     * attempt cannot leak into the new one.
     */
    private void resetState() {
        Logger.debug("Set up default values");
        useDetector = true;
        faceDetector.reset();
        lastResults = null;
        capturedFrame = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (faceApi != null) {
            faceApi.release();
        }
    }

    private static void ignoreClick(View view) {
    }

    private void closeOnboarding(Observer<ColorConfiguration> theming, final View v) {
        FaceSdk.getInstance().getCustomization().getUiConfiguration().removeObserver(theming);
        onCloseClick();
    }

    /**
     * Called on every UI configuration change while onboarding is shown, to apply background,
     * button, font, text color and image settings from the theme. All four message labels share
     * one font key and one color.
     */
    private void applyOnboardingTheme(ColorConfiguration theme) {
        binding.onboarding.getRoot().setBackgroundColor(
                theme.getColor(ThemeColorKey.ONBOARDING_SCREEN_BACKGROUND, getResources())
        );
        theme.applyButtonImage(binding.onboarding.closeButton, getResources(),
                OnboardingImageKey.ONBOARDING_SCREEN_CLOSE_BUTTON);
        theme.applyBackground(binding.onboarding.startButton, getResources(),
                ThemeColorKey.ONBOARDING_SCREEN_START_BUTTON_BACKGROUND);
        binding.onboarding.startButton.setTextColor(
                theme.getColor(ThemeColorKey.ONBOARDING_SCREEN_START_BUTTON_TITLE, getResources())
        );
        theme.applyButtonFont(OnboardingTextKey.ONBOARDING_SCREEN_START_BUTTON, this,
                binding.onboarding.startButton);
        theme.applyLabelFont(OnboardingTextKey.ONBOARDING_SCREEN_TITLE_LABEL, this,
                binding.onboarding.titleLabel);
        theme.applyLabelFont(OnboardingTextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this,
                binding.onboarding.descriptionMessage);
        theme.applyLabelFont(OnboardingTextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this,
                binding.onboarding.illuminationMessage);
        theme.applyLabelFont(OnboardingTextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this,
                binding.onboarding.accessoriesMessage);
        theme.applyLabelFont(OnboardingTextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this,
                binding.onboarding.cameraLevelMessage);
        binding.onboarding.titleLabel.setTextColor(theme.getColor(ThemeColorKey.ONBOARDING_SCREEN_TITLE_LABEL_TEXT,
                getResources()));
        final int color = theme.getColor(ThemeColorKey.ONBOARDING_SCREEN_MESSAGE_LABEL_TEXT, getResources());
        binding.onboarding.descriptionMessage.setTextColor(color);
        binding.onboarding.illuminationMessage.setTextColor(color);
        binding.onboarding.accessoriesMessage.setTextColor(color);
        binding.onboarding.cameraLevelMessage.setTextColor(color);
        theme.applyImage(binding.onboarding.illuminationImage, getResources(),
                OnboardingImageKey.ONBOARDING_SCREEN_ILLUMINATION);
        theme.applyImage(binding.onboarding.accessoriesImage, getResources(),
                OnboardingImageKey.ONBOARDING_SCREEN_ACCESSORIES);
        theme.applyImage(binding.onboarding.cameraLevelImage, getResources(),
                OnboardingImageKey.ONBOARDING_SCREEN_CAMERA_LEVEL);
    }

    /**
     * Hides onboarding, stops theming it and asks the server for a session. The reply comes back
     * asynchronously in onSessionStarted.
     */
    private void startSession(Observer<ColorConfiguration> theming, final View v) {
        notifyStatus(LivenessStatus.START);
        binding.onboarding.getRoot().setVisibility(View.INVISIBLE);
        FaceSdk.getInstance().getCustomization().getUiConfiguration().removeObserver(theming);
        notifyStatus(LivenessStatus.PREPARING);
        final Context appContext = getApplicationContext();
        // screen brightness in percent, -1 when it cannot be read
        faceApi.startSession(getSessionId(), appContext != null
                ? (int) (Settings.System.getInt(appContext.getContentResolver(), "screen_brightness", -1)
                / 255.0 * 100.0) : -1, SdkInfo.getMetadata(getApplicationContext()));
    }

    /**
     * Ends the session with the given results at most once; once finished is set, later calls only
     * log. A pass shows the success screen and waits one second before ending, unless the success
     * step is skipped, in which case it ends at once.
     */
    private void notifyResults(LivenessResults results) {
        if (finished) {
            Logger.debug("Notify with results to already finished activity");
            return;
        }
        Logger.debug("Notify with results, liveness: " + results.getLiveness()
                + ", error: " + (results.getException() == null ? "no error" : results.getException().getErrorCode()));
        if (results.getLiveness() == LivenessOutcome.PASSED
                && !Arrays.asList(((LivenessConfiguration) configuration).getSkipSteps())
                .contains(SessionStep.SUCCESS_STEP)) {
            contentFragment.showSuccess();
            notifyClient(LivenessStatus.SUCCESS, results);
            // Within that second the fragment shows success and the client already has the SUCCESS
            // status. The completion callback is called only afterwards, and the session fields
            // are then cleared so no further status reaches the client.
            new Handler().postDelayed(() -> {
                onSessionFinished();
                SdkSession session = FaceSdk.getInstance();
                CompletionCallback completionCallback = session.completionCallback;
                if (completionCallback != null) completionCallback.onCompleted(results);
                session.completionCallback = null;
                session.clientCallback = null;
                session.inProgress = false;
                session.activeConfiguration = null;
                finish();
            }, 1000L);
        } else {
            onSessionFinished();
            SdkSession session = FaceSdk.getInstance();
            CompletionCallback completionCallback = session.completionCallback;
            if (completionCallback != null) completionCallback.onCompleted(results);
            session.completionCallback = null;
            session.clientCallback = null;
            session.inProgress = false;
            session.activeConfiguration = null;
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sessionReady = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (livenessRunning) {
            Logger.debug("Stop liveness by timeout");
            // Only the part that currently drives capture is stopped: the face detector when it is
            // in use, otherwise the camera.
            if (useDetector) {
                Logger.debug("Abort face detector module");
                faceDetector.abort();
            } else {
                stopCamera();
            }
            stopReason = 3;
            stopLiveness();
            releaseResources();
        }
    }

    /**
     * Does nothing unless capture is running. Otherwise it stops the face view and frame source,
     * then builds a timeout result in the background and shows it through onTimeoutResult.
     */
    private void stopLiveness() {
        if (!livenessRunning) return;
        Logger.debug("Stop liveness");
        binding.faceView.stopDetection();
        binding.frameSource.stop();

        runAfterProcessing(ProcessingErrorCode.PROCESSING_TIMEOUT, this::onTimeoutResult);
    }

    /**
     * Runs on a background thread. It builds lastResults from the session id, the session hash,
     * the given error and the captured frame if one exists, and then posts the callback to the UI
     * thread, so the callback always sees the new lastResults.
     */
    private void buildResultsAndNotify(final ProcessingErrorCode error, Runnable callback) {
        final ResultsBuilder builder = new ResultsBuilder();
        final String sessionId = getSessionId(), sessionHash = sessionData == null ? null : sessionData.sessionHash;
        final FaceSdkException exception = new FaceSdkException(error);
        final Bitmap[] images;

        if (capturedFrame != null) {
            final int width = cameraPreview.getFrameWidth(), height = cameraPreview.getFrameHeight(),
                    rotation = cameraPreview.getFrameRotation();
            final Bitmap bitmap = BitmapUtils.decodeFrame(capturedFrame, width, height);
            final Matrix matrix = new Matrix();
            // The decoded frame is turned by the camera's frame rotation so the saved image is
            // upright. The image array is null when no stage was ever reached.
            matrix.postRotate(rotation);
            images = new Bitmap[]{Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true)};
        } else {
            images = null;
        }

        lastResults = builder.setData(sessionId, sessionHash, exception,
                images).build();
        uiHandler.post(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer,
                        SensorManager.SENSOR_DELAY_NORMAL,
                        SensorManager.SENSOR_DELAY_UI);
            }
            final Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer,
                        SensorManager.SENSOR_DELAY_NORMAL,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Handles the server's answer to a liveness request. Answers that arrive when no request is
     * active, such as after a cancel or a retry prompt, are ignored.
     */
    private void onLivenessResult(SessionResult result) {
        livenessRunning = false;
        if (sessionActive) {
            // errorMessages is keyed by session hash. The first answer for a hash records it, and
            // any later answer for the same hash calls showError instead.
            final String timerKey = result.getResults().getSessionHash();
            final String timerId = errorMessages.get(timerKey);
            if (timerId != null) {
                showError(retryCount, timerId);
            } else {
                errorMessages.put(timerKey, timerKey);
            }
            if (finished) {
                Logger.debug("Activity has already finished");
                return;
            }
            lastResults = result.getResults();
            // An incomplete result that still has attempts left shows the retry panel with the
            // server's retry messages. A completed result, or one with no attempts left, ends the
            // session.
            if (!result.isCompleted() && canRetry()) {
                int[] stages = result.getRetryMessages();
                if (finished) {
                    Logger.debug("Skip show liveness results when activity has finished");
                    return;
                }
                notifyStatus(LivenessStatus.FAILED);
                sessionActive = false;
                contentFragment.showRetry(stages);
                binding.faceOverlay.setVisibility(View.INVISIBLE);
                binding.guideOverlay.setVisibility(View.INVISIBLE);
                binding.resultPanel.setVisibility(View.VISIBLE);
            } else {
                notifyResults(lastResults);
            }
        }
    }

    /**
     * Delivers lastResults to the completion callback and clears the session fields without
     * finishing the activity; the back press handled by the base class takes care of leaving the
     * screen.
     */
    private void deliverLastResults() {
        SdkSession session = FaceSdk.getInstance();
        CompletionCallback completionCallback = session.completionCallback;
        if (completionCallback != null) completionCallback.onCompleted(lastResults);
        session.completionCallback = null;
        session.clientCallback = null;
        session.inProgress = false;
        session.activeConfiguration = null;
    }

    /**
     * Every call uses up one attempt, since it increments retryCount before comparing. With an
     * attempts count of 3, the calls return true, true, true and then false. A count of 0 or less
     * means unlimited retries.
     */
    private boolean canRetry() {
        retryCount++;
        final int maxCount = ((LivenessConfiguration) configuration).getAttemptsCount();
        final boolean canRetry = maxCount <= 0 || retryCount <= maxCount;
        Logger.debug("Do user has ability to retry: " + canRetry);
        return canRetry;
    }

    /**
     * Stops any session in progress and reports a cancel result. If no result exists yet, a
     * CANCELLED result is built in the background first, and detection is aborted at once while
     * that happens.
     */
    private void cancelProcess() {
        Logger.debug("Cancel process");
        sessionActive = false;
        livenessRunning = false;
        if (lastResults != null) {
            notifyResults(lastResults);
        } else {
            // Here notifyResults runs later on the UI thread, after the close handler has already
            // returned.
            runAfterProcessing(ProcessingErrorCode.CANCELLED, this::notifyLastResults);
        }
        if (useDetector) {
            faceDetector.abort();
        }
    }

    private void cancelByBackButton() {
        Logger.debug("Cancel process by back button");
        sessionActive = false;
        livenessRunning = false;
        if (lastResults != null) {
            deliverLastResults();
        } else {
            runAfterProcessing(ProcessingErrorCode.CANCELLED, this::deliverLastResults);
        }
    }

    private void notifyLastResults() {
        notifyResults(lastResults);
    }

    /**
     * Creates a new single-thread executor for each call, so the frame decoding and bitmap work in
     * buildResultsAndNotify stays off the UI thread.
     */
    private void runAfterProcessing(final ProcessingErrorCode error, Runnable callback) {
        Executors.newSingleThreadExecutor().execute(() -> buildResultsAndNotify(error, callback));
    }

    /**
     * Runs after a timeout result has been built. If an attempt is left, it shows the retry panel
     * with fixed timeout and conditions hints; otherwise it ends the session with the timeout
     * result.
     */
    private void onTimeoutResult() {
        if (canRetry()) {
            Logger.debug("Show result by timeout");
            final int[] resultText = new int[]{
                    R.string.retry_hint_timeout,
                    R.string.retry_hint_conditions
            };
            if (finished) {
                Logger.debug("Skip show liveness results when activity has finished");
                return;
            }
            notifyStatus(LivenessStatus.FAILED);
            sessionActive = false;
            contentFragment.showRetry(resultText);
            binding.faceOverlay.setVisibility(View.INVISIBLE);
            binding.guideOverlay.setVisibility(View.INVISIBLE);
            binding.resultPanel.setVisibility(View.VISIBLE);
        } else {
            notifyResults(lastResults);
        }
    }

    @Override
    protected void onCameraStatusError(CameraAvailability status) {
        super.onCameraStatusError(status);
        ProcessingErrorCode errorCode = ProcessingErrorCode.CAMERA_NO_PERMISSION;
        if (status == CameraAvailability.CAMERA_NOT_AVAILABLE) {
            errorCode = ProcessingErrorCode.CAMERA_NOT_AVAILABLE;
        }
        lastResults = new ResultsBuilder().setException(new FaceSdkException(errorCode)).build();
    }

    @Override
    protected void notifyStatus(LivenessStatus status) {
        notifyClient(status, lastResults);
    }

    /**
     * Starts a new attempt from the retry panel. It clears sessionData so the capture waits for a
     * new server session, then switches back from the result panel to the capture overlays.
     */
    public void restartSession() {
        notifyClient(LivenessStatus.RETRY, lastResults);
        Logger.debug("Restart liveness session");
        stopReason = 0;
        captureController.setDetectionEnabled(true);
        binding.faceView.resetDetection();
        sessionData = null;
        notifyClient(LivenessStatus.PREPARING, lastResults);
        final Context appContext = getApplicationContext();
        // screen brightness in percent, -1 when it cannot be read
        faceApi.startSession(getSessionId(), appContext != null
                ? (int) (Settings.System.getInt(appContext.getContentResolver(), "screen_brightness", -1)
                / 255.0 * 100.0) : -1, SdkInfo.getMetadata(getApplicationContext()));
        binding.faceOverlay.setVisibility(View.VISIBLE);
        binding.guideOverlay.setVisibility(View.VISIBLE);
        binding.resultPanel.setVisibility(View.INVISIBLE);
        binding.faceView.invalidate();
    }

    /**
     * Every status goes to the client wrapped together with the latest results, which may still be
     * null. Nothing is sent once the session's client callback has been cleared.
     */
    protected static void notifyClient(LivenessStatus status, LivenessResults results) {
        Logger.debug("NotifyClient " + status);

        final ClientResults clientResults = new ClientResults.ClientResultsBuilder()
                .setStatus(status, results).build();

        final ClientCallback callback = FaceSdk.getInstance().clientCallback;

        if (callback != null) {
            callback.onClientResults(clientResults);
        }
    }

    public void onCancelButtonClick() {
        Logger.debug("Click on cancel button in liveness activity");
        cancelProcess();
        super.onCloseClick();
    }

    @Override
    public void onCloseClick() {
        Logger.debug("Click on close button in liveness activity");
        cancelProcess();
        super.onCloseClick();
    }

    /**
     * Ends the session straight away with a frame processing error, without offering a retry.
     */
    @Override
    public void onFrameFailed() {
        notifyResults(new ResultsBuilder().setException(
                new FaceSdkException(
                        ProcessingErrorCode.PROCESSING_FRAME_FAILED
                )).build());
    }

    @Override
    public void onNextStage(byte[] image, int sessionStep) {
        super.onNextStage(image, sessionStep);
        Logger.debug("Moved to new stage");
        notifyClient(LivenessStatus.NEXT_STAGE, lastResults);
        capturedFrame = image;
        binding.faceView.setStage(ProcessingStage.eFL_ProcessingStage_Near);
        captureController.hideHint();
        captureController.setDetectionEnabled(false);
        stageTransition = true;
        uiHandler.postDelayed(this::resumeDetection, 1000L);
    }

    private void resumeDetection() {
        stageTransition = false;
        faceDetector.resume();
    }

    /**
     * A timeout from the capture core stops capture, which also schedules the timeout result, and
     * then still sends the core's image to the server through onAbort.
     */
    @Override
    public void onCoreTimeout(byte[] imageData, String publicKey) {
        super.onCoreTimeout(imageData, publicKey);
        Logger.debug("timeout from Core");
        stopReason = 2;
        stopLiveness();
        onAbort(imageData, publicKey);
    }

    @Override
    public void onFaceDetectionComplete(String timerId, byte[] imageBytes, String timerKey) {
        super.onFaceDetectionComplete(timerId, imageBytes, timerKey);
        Logger.debug("face detection complete");
        captureController.hideHint();
        notifyClient(LivenessStatus.PROCESSING, lastResults);
        contentFragment.showProcessing();
        sessionActive = true;
        faceApi.setRequestParams(FaceSdk.getInstance().requestParams);
        resultCallbackHolder = this::onLivenessResult;
        final WeakReference<ResultCallback> resultCallback = new WeakReference<>(resultCallbackHolder);
        faceApi.setResultCallback(resultCallback);
        faceApi.sendLivenessRequest(getApplicationContext(), timerId, imageBytes, timerKey, sessionData.sessionHash,
                sessionData.sessionId);
    }

    @Override
    public void onSessionReady(boolean timerErrorCode) {
        super.onSessionReady(timerErrorCode);
        sessionReady = true;
        captureController.setHintVisibility(View.INVISIBLE);
        if (sessionData != null) {
            resetState();
            if (super.checkSessionStart()) {
                stageTransition = false;
                livenessRunning = true;
                captureController.start(FaceSdk.getInstance().createProcessingParams(getApplicationContext(),
                        sessionToken, R.string.liveness_processing_hint));
            } else {
                final LivenessResults results = new ResultsBuilder().setException(
                        new FaceSdkException(ProcessingErrorCode.SESSION_START_FAILED)).build();
                onSessionFinished();
                SdkSession session = FaceSdk.getInstance();
                CompletionCallback completionCallback = session.completionCallback;
                if (completionCallback != null) completionCallback.onCompleted(results);
                session.completionCallback = null;
                session.clientCallback = null;
                session.inProgress = false;
                session.activeConfiguration = null;
                finish();
            }
        }
    }

    /**
     * Always stops detection and the frame source. The image is sent only when both the data and
     * the key are present, and it is sent without a timer id using the current session's hash and
     * id.
     */
    @Override
    public void onAbort(byte[] imageData, String publicKey) {
        Logger.debug("Abort operation called");
        binding.faceView.stopDetection();
        binding.frameSource.stop();

        if (imageData == null || publicKey == null) {
            Logger.warning("Request body or public key is null");
            return;
        }
        // Uses the same hash bookkeeping as onLivenessResult, so a repeat for one session hash
        // calls showError.
        final String timerErrorCode = sessionData.sessionHash;
        final String timerId = errorMessages.get(timerErrorCode);
        if (timerId != null) {
            showError(retryCount, timerId);
        } else {
            errorMessages.put(timerErrorCode, timerErrorCode);
        }
        faceApi.setRequestParams(FaceSdk.getInstance().requestParams);
        faceApi.sendLivenessRequest(getApplicationContext(), null, imageData, publicKey, sessionData.sessionHash,
                sessionData.sessionId);
    }

    /**
     * Handles the server reply to startSession. An error ends the session at once; otherwise the
     * data is stored and capture starts only if the screen has already reported ready, while a
     * reply that comes first simply waits for onSessionReady.
     */
    private void onSessionStarted(SessionData sessionData) {
        FaceSdkException error = sessionData.error;
        if (error != null) {
            notifyResults(new ResultsBuilder().setException(error).build());
            return;
        }
        this.sessionData = sessionData;
        if (!sessionReady) return;
        resetState();
        if (super.checkSessionStart()) {
            stageTransition = false;
            livenessRunning = true;
            captureController.start(FaceSdk.getInstance().createProcessingParams(getApplicationContext(),
                    sessionToken, R.string.liveness_processing_hint));
        } else {
            final LivenessResults results = new ResultsBuilder().setException(
                    new FaceSdkException(ProcessingErrorCode.SESSION_START_FAILED)).build();
            onSessionFinished();
            SdkSession session = FaceSdk.getInstance();
            CompletionCallback completionCallback = session.completionCallback;
            if (completionCallback != null) completionCallback.onCompleted(results);
            session.completionCallback = null;
            session.clientCallback = null;
            session.inProgress = false;
            session.activeConfiguration = null;
            finish();
        }
    }
}
