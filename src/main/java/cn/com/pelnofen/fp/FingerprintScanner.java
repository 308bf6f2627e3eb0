package cn.com.pelnofen.fp;

import android.content.Context;

import cn.com.pelnofen.dev.Terminal;
import cn.com.pelnofen.util.Result;

/**
 * Fingerprint Scanner
 */
public class FingerprintScanner {

    /**
     * Native calls return 0 on success and negative codes on failure. The -1000 range covers
     * device and driver errors, and the -2000 range covers finger state.
     */
    public static final int RESULT_OK = 0;

    public static final int LFD_LEVEL_OFF = 0;
    public static final int LFD_LEVEL_EXTRA_LOW = 1;
    public static final int LFD_LEVEL_LOW = 2;
    public static final int LFD_LEVEL_MEDIUM = 3;
    public static final int LFD_LEVEL_HIGH = 4;
    public static final int LFD_LEVEL_ULTRA_HIGH = 5;

    public static final int LIGHT_ID_RED = 0;
    public static final int LIGHT_ID_GREEN = 1;
    public static final int LIGHT_ID_BLUE = 2;

    public static final int RESULT_FAIL = -1000;
    /**
     * The codes are not in numeric order. -1007, -1008, -1012 and -1013 are declared out of
     * sequence, so look a code up by its value, not by its position.
     */
    public static final int WRONG_CONNECTION = -1001;                    // Wrong Connection!
    public static final int DEVICE_BUSY = -1002;                         // Device is busy!
    public static final int DEVICE_NOT_OPEN = -1003;                     // Device has not been opened!
    public static final int TIMEOUT = -1004;                             // Device timeout!
    public static final int NO_PERMISSION = -1005;                       // No permission to access the device!
    public static final int WRONG_PARAMETER = -1006;                     // Wrong parameter!
    public static final int UNKNOWN_ERROR = -1009;                       // Unknown error!

    public static final int INIT_FAIL = -1008;                           // Init fail!
    public static final int DECODE_ERROR = -1007;                        // Decode error!
    public static final int NOT_SUPPORT = -1010;                         // The function is not supported!
    public static final int NOT_ENOUGH_MEMORY = -1011;                   // Not enough memory!
    public static final int DEVICE_REOPEN = -1013;                   // Device has been reopen!
    public static final int DEVICE_NOT_FOUND = -1012;                   // Device is not found!

    /**
     * NO_FINGER and FAKE_FINGER are the codes a capture can report for an absent finger or a
     * finger rejected as fake.
     */
    public static final int NO_FINGER = -2005;
    public static final int FAKE_FINGER = -2009;

    /**
     * Process-wide singleton, created lazily in getInstance.
     */
    protected static FingerprintScanner scanner = null;

    static {
        // Same load order as in FingerprintImage. Whichever class loads first loads the libraries;
        // the second set of calls is repeated for the same libraries.
        System.loadLibrary("xml2");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("ftrScanAPI");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("ncnn");
        System.loadLibrary("AraBMApiFpAlgorithm");
        System.loadLibrary("AraBione");
        System.loadLibrary("WSQ_library_android");
        System.loadLibrary("AraBMApiFp");
    }

    /**
     * Protected so that subclasses can extend the scanner. Terminal is initialised with whatever
     * context is passed, including null.
     */
    protected FingerprintScanner(Context context) {
        Terminal.initialize(context);
    }

    /**
     * get FingerprintScanner instance
     *
     * @param context Context
     * @return the shared scanner instance
     */
    public static FingerprintScanner getInstance(Context context) {
        // There is no synchronisation, so two threads calling this at the same time can each
        // create an instance. Once created, the instance keeps the context from the first call,
        // and later contexts are ignored.
        if (scanner == null) {
            scanner = new FingerprintScanner(context);
        }

        return scanner;
    }

    @Deprecated
    public static FingerprintScanner getInstance() {
        // Passes a null context to Terminal.initialize when this call creates the instance.
        return getInstance(null);
    }

    /**
     * open device
     *
     * @return error code
     */
    public native int open();

    /**
     * close device
     *
     * @return error code
     */
    public native int close();

    /**
     * turn the device on
     *
     * @return error code
     */
    public native int powerOn();

    /**
     * turn the device off
     *
     * @return error code
     */
    public native int powerOff();

    /**
     * check if there is a finger on the device
     *
     * @return error code
     */
    @Deprecated
    public native Result hasFinger();

    /**
     * prepare for scanning finger
     *
     * @return error code
     */
    public native int prepare();

    /**
     * finish scanning finger
     *
     * @return error code
     */
    public native int finish();

    /**
     * set brightness of the light
     *
     * @return error code
     */
    public native int setLightBrightness(int lightID, int nValue);

    /**
     * set LFD level, LFD_LEVEL_OFF(0) LFD_LEVEL_EXTRA_LOW(1)  LFD_LEVEL_LOW(2) LFD_LEVEL_MEDIUM(3) LFD_LEVEL_HIGH(4) LFD_LEVEL_ULTRA_HIGH(5)
     *
     * @return error code
     */
    public native int setLfdLevel(int lfdLevel);

    /**
     * get device serial number
     *
     * @return error code
     */
    @Deprecated
    public Result getSN() {
        // Kept as an alias of getSerial.
        return getSerial();
    }

    /**
     * get device serial number
     *
     * @return error code
     */
    public native Result getSerial();

    /**
     * get a model name of the device
     *
     * @return error code
     */
    @Deprecated
    public Result getSensorName() {
        // Kept as an alias of getModel.
        return getModel();
    }

    /**
     * get model name of the device
     *
     * @return error code
     */
    public native Result getModel();

    /**
     * capture and return a native fingerprint feature
     *
     * @return error code
     */
    public Result captureAndGetFeature() {
        // algorithm 1: native feature, 2: ISO feature
        return captureAndGetFeature(1, 0);
    }

    /**
     * capture and return a ISO feature
     *
     * @return error code
     */
    public Result captureAndGetIsoFeature() {
        // The first argument selects the algorithm: 1 for native features and 2 for ISO features.
        // The index passed is 0, the same as for native capture.
        return captureAndGetFeature(2, 0);
    }

    /**
     * capture and return both native and ISO fingerprint feature
     *
     * @return error code
     */
    public native Result capture();

    /**
     * The algorithm id must be 1 or 2, matching the public wrappers around it.
     */
    private native Result captureAndGetFeature(int algorithm, int index);

    /**
     * get native fingerprint feature from the template of the specific fingerID
     *
     * @return error code
     */
    public Result getFeatureFromChip(int fingerID, int index) {
        // Algorithm 1 selects the native feature format. The ISO variant below uses 2 with the
        // same fingerID and index.
        return getFeatureFromChip(1, fingerID, index);
    }

    /**
     * get ISO feature from the Template of the specific fingerID
     *
     * @return error code
     */
    public Result getIsoFeatureFromChip(int fingerID, int index) {
        return getFeatureFromChip(2, fingerID, index);
    }

    private native Result getFeatureFromChip(int algorithm, int fingerID, int index);

    /**
     * download native fingerprint templates to sensor
     *
     * @return error code
     */
    public int downloadTemplateAndStoreOnChip(int fingerID, byte[] feature1, byte[] feature2, byte[] feature3) {
        // The three features are stored as one template under fingerID. Algorithm 1 means native
        // features.
        return downloadTemplateAndStoreOnChip(1, fingerID, feature1, feature2, feature3);
    }

    /**
     * download ISO fingerprint template to sensor
     *
     * @return error code
     */
    public int downloadIsoTemplateAndStoreOnChip(int fingerID, byte[] feature1, byte[] feature2, byte[] feature3) {
        // Same as the native version, but with algorithm 2, so the three features must be ISO
        // features.
        return downloadTemplateAndStoreOnChip(2, fingerID, feature1, feature2, feature3);
    }

    private native int downloadTemplateAndStoreOnChip(int algorithm, int fingerID, byte[] feature1, byte[] feature2, byte[] feature3);

    /**
     * Download a native fingerprint feature to the sensor and verify if it matches
     * the native fingerprint features of the capturing fingerprint
     *
     * @return Result
     */
    public Result downloadFeatureAndVerifyOnChip(byte[] buffer, int timeout) {
        // Algorithm 1 means the buffer must hold a native feature. The timeout is passed to native
        // code as given.
        return downloadFeatureAndVerifyOnChip(1, buffer, timeout);
    }

    /**
     * Download a ISO fingerprint feature to the sensor and verify if it matches
     * the ISO fingerprint features of the capturing fingerprint
     *
     * @param buffer  ISO feature buffer
     * @param timeout timeout
     * @return Result
     */
    public Result downloadIsoFeatureAndVerifyOnChip(byte[] buffer, int timeout) {
        // Algorithm 2 means the buffer must hold an ISO feature.
        return downloadFeatureAndVerifyOnChip(2, buffer, timeout);
    }

    private native Result downloadFeatureAndVerifyOnChip(int algorithm, byte[] buffer, int timeout);

    /**
     * Download one native fingerprint feature to the sensor and identify it from templates stored.
     *
     * @param feature Fingerprint feature
     * @return Result
     */
    public Result downloadFeatureAndIdentifyOnChip(byte[] feature) {
        // Algorithm 1 means the feature is compared against the native templates stored on the
        // sensor.
        return downloadFeatureAndIdentifyOnChip(1, feature);
    }

    private native Result downloadFeatureAndIdentifyOnChip(int algorithm, byte[] buffer);

    /**
     * Download one ISO fingerprint feature to the sensor and identify it from templates stored.
     *
     * @param feature Fingerprint feature
     * @return Result
     */
    public Result downloadIsoFeatureAndIdentifyOnChip(byte[] feature) {
        // Algorithm 2 means the feature is matched as ISO.
        return downloadFeatureAndIdentifyOnChip(2, feature);
    }

    /**
     * delete the specified template on the sensor
     *
     * @return error code
     */
    public native int deleteTemplateFromChip(int fingerID);

    /**
     * clear templates on the sensor
     *
     * @return error code
     */
    public native int clearDatabaseOfChip();

    /**
     * get the capacity of sensor template
     *
     * @return error code
     */
    public native int getCapacityOfChip();

    /**
     * get the number of the templates on the sensor
     *
     * @return error code
     */
    public native int getEnrolledCountOnChip();

    /**
     * get the list of templates enrolled on the sensor
     *
     * @return error code
     */
    public native Result getEnrolledListFromChip();

    /**
     * get FW version
     *
     * @return error code
     */
    public native Result getFirmwareVersion();

    /**
     * get fingerprint driver version
     *
     * @return error code
     */
    @Deprecated
    public native Result getDriverVersion();

    /**
     * enroll a template for a specified finger ID and save on the sensor
     *
     * @return error code
     */
    public native int enrollOnChip(int fingerID, int start, int end);

    /**
     * extract fingerprint feature from image
     * @return error code
     */
    private native Result extractFeatureOnChip(int algorithm, byte[] image, int width, int higth, int dpi);

    /**
     * Convenience overload that unpacks the image fields. The public methods below call the native
     * method directly.
     */
    private Result extractFeatureOnChip(int algorithm, FingerprintImage image) {
        return extractFeatureOnChip(algorithm, image.raw, image.width, image.height, image.dpi);
    }

    /**
     * extract native fingerprint feature from image
     * @param image Fingerprint image
     * @return Result
     */
    public Result extractFeatureOnChip(FingerprintImage image) {
        // Algorithm 1 means a native feature is extracted from the image's raw buffer, using its
        // own geometry and DPI.
        return extractFeatureOnChip(1, image.raw, image.width, image.height, image.dpi);
    }

    /**
     * extract ISO fingerprint feature from image
     * @param image Fingerprint image
     * @return Result
     */
    public Result extractIsoFeatureOnChip(FingerprintImage image) {
        // Algorithm 2 means an ISO feature is extracted.
        return extractFeatureOnChip(2, image.raw, image.width, image.height, image.dpi);
    }

    public native Result identifyOnChip(int timeout);

    public native Result verifyOnChip(int fingerID, int timeout);
}
