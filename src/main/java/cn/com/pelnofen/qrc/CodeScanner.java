/*
 * Wraps a native code-scanner driver behind one lazily created shared instance. Loading the class
 * loads four native libraries; getInstance then builds the object, whose constructor initializes
 * Terminal with the given context. After that the native methods drive the device. Status calls
 * return int codes from the constants below, and data calls return a Result whose error field
 * holds such a code. The older-named wrapper methods only forward to the native calls.
 */
package cn.com.pelnofen.qrc;

import android.content.Context;

import cn.com.pelnofen.dev.Terminal;
import cn.com.pelnofen.util.Result;

public class CodeScanner {
    /**
     * Shared instance; it stays null until the first getInstance call and is never reset in this
     * class.
     */
    protected static CodeScanner scanner = null;

    public static final int RESULT_OK               = 0;
    public static final int RESULT_FAIL             = -1000; // 操作失败
    public static final int WRONG_CONNECTION        = -1001; // 接口类型错误
    public static final int DEVICE_BUSY             = -1002; // 设备忙
    public static final int DEVICE_NOT_OPEN         = -1003; // 设备未打开
    public static final int TIMEOUT                 = -1004; // 超时
    public static final int NO_PERMISSION           = -1005; // 无权限
    public static final int WRONG_PARAMETER         = -1006; // 参数错
    public static final int DECODE_ERROR            = -1007; // 解码错误
    public static final int INIT_FAIL               = -1008; // 初始化失败
    public static final int UNKNOWN_ERROR           = -1009; // 未知错误
    public static final int NOT_SUPPORT             = -1010; // 不支持
    public static final int NOT_ENOUGH_MEMORY       = -1011; // 内存不足
    public static final int DEVICE_NOT_FOUND        = -1012; // 无有效设备
    public static final int DEVICE_REOPEN           = -1013; // 设备已打开

    static {
        System.loadLibrary("xml2");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("AraBMApiQrc");
    }

    /**
     * Native status calls; the activity treats RESULT_OK as success and compares scan results with
     * TIMEOUT to decide whether to retry.
     */
    public native int open();
    public native int close();
    public native int powerOn();
    public native int powerOff();
    public native Result scan();
    public native Result getFirmwareVersion();
    public native Result getSerial();
    
    /**
     * Only the first call's context reaches Terminal.initialize; later calls return the cached
     * object and ignore their argument, and the deprecated no-argument overload passes null.
     */
    public static CodeScanner getInstance(Context context) {
        if (scanner != null) {
            return scanner;
        }

        scanner = new CodeScanner(context);
        return scanner;
    }

    @Deprecated
    public static CodeScanner getInstance() {
        return getInstance(null);
    }
    
	@Deprecated
    public Result getDriverVersion() {
        return getFirmwareVersion();
    }
    
    public Result getSN() {
        return getSerial();
    }
    
    @Deprecated
    public Result read() {
        return scan();
    }
    
    protected CodeScanner(Context context) {
        Terminal.initialize(context);
    }
}
