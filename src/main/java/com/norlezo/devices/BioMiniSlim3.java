/*
 * Drives a USB fingerprint sensor that returns 400 x 500 byte frames, using command packets for
 * mode changes, streaming and frame reads. A capture starts through startCapturing (preview) or
 * captureSingle, and both reach captureFrameStart. That method starts the device stream, reads a
 * background frame and then starts a producer thread (PreviewCaptureThread or ImageCaptureThread).
 * The producer reads N/A frame pairs into _imageQueue, and its consumer thread takes them out,
 * preprocesses them against _imageBg through native calls, and passes results to the
 * ICaptureResponder and into m_ImageLast. The threads coordinate only through the _continue* and
 * _isCapturing flags and the queue. Setting is expected to run first, so that device info is
 * filled in and the device is taken out of factory mode.
 */
package com.norlezo.devices;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.norlezo.IBioMiniDevice;
import com.norlezo.ICaptureResponder;
import com.norlezo.android.BioMiniJni;
import com.norlezo.enums.Command;
import com.norlezo.enums.CommandType;
import com.norlezo.enums.Subcommand;
import com.norlezo.enums.Subcommand2;
import com.norlezo.usb.CommandPacketHandler;
import com.norlezo.util.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * BioMiniBase device for the Slim 3 sensor; the capture pipeline lives in the inner thread classes
 * at the end of the class.
 */
public class BioMiniSlim3 extends BioMiniBase {

    /**
     * Serves both as the log tag and as the device name that Setting reports.
     */
    final String TAG = "BioMini Slim 3";

    final String ACTION_USB_PERMISSION =
            "com.norlezo.USB_PERMISSION";

    /* Slim3 Constants */
    final int SLIM3_RAWIMAGE_WIDTH = 400;                   // Bulk image width
    final int SLIM3_RAWIMAGE_HEIGHT = 500;                  // Bulk image height
    /**
     * This size and SLIM3_RAW_IMG_SIZE are used interchangeably (captureFrameStart copies a
     * BULK-sized buffer using the RAW size as count), so both must stay equal to width times
     * height.
     */
    final int SLIM3_BULK_FRAME_SIZE = 200000;               // Bulk width (400) * Bulk height (500)
    final int SLIM3_RAW_IMG_SIZE = 200000;                  // Bulk width (400) * Bulk height (500)
    // -----------------------------------------------------------------------------------------------------------------------
    final int CAPTURE_MODE_PREVIEW = 0;
    /**
     * Chooses ImageCaptureThread over PreviewCaptureThread in captureFrameStart.
     */
    final int CAPTURE_MODE_SIGNLE = 1;

    // -----------------------------------------------------------------------------------------------------------------------
    // Capture variables
    protected ICaptureResponder _responder;
    /**
     * Wall-clock time in ms at which captureFrameStart last began.
     */
    protected long m_Start;
    /**
     * Set by _startCapturing and _captureSingle, cleared when a producer thread exits or when the
     * background read fails; while true, new captures are rejected.
     */
    protected boolean _isCapturing = false;
    /**
     * Loop condition of ImageCaptureThread; cleared by _abortCapturing or once a final frame is
     * found.
     */
    protected boolean _continueCaptureThread = false;
    /**
     * Loop condition of ImageProcessThread; the synchronous branch of captureSingle also polls it
     * to learn when the final frame has been stored.
     */
    protected boolean _continueProcessThread = false;
    /**
     * Loop condition of PreviewCaptureThread, cleared by _abortCapturing.
     */
    protected boolean _continuePreviewCaptureThread = false;
    /**
     * Loop condition of PreviewProcessThread, cleared by PreviewCaptureThread when it exits.
     */
    protected boolean _continuePreviewProcessThread = false;

    /**
     * Background frame: written by captureFrameStart and by SynthBGGet in both process threads,
     * and passed to every GetPreprocessedImage call.
     */
    byte _imageBg[] = new byte[SLIM3_BULK_FRAME_SIZE];
    /**
     * Last processed frame; only the first width x height bytes are read by rotateImage,
     * getCaptureImageAsRAW_8 and the 19794-4 encoder.
     */
    private byte[] m_ImageLast = new byte[SLIM3_BULK_FRAME_SIZE + 4096];
    /**
     * Filled with 0xFF bytes by clearCaptureImageBuffer.
     */
    private final byte[] m_ImageIntermediate = new byte[SLIM3_RAW_IMG_SIZE];

    /**
     * Hand-off between a producer thread and its consumer; both lock on this object around offer
     * and poll.
     */
    protected ImageQueue _imageQueue = new ImageQueue();

    public BioMiniSlim3() {
        // With a size of 1, offer drops any pair still waiting, so the consumer always gets the
        // newest pair and frames are skipped when processing is slower than reading.
        _imageQueue.setQueueSize(1);
    }


    @Override
    protected void rotateImage() {
        int imageSize = getImageHeight() * getImageWidth();
        byte[] m_ImageTemp = new byte[imageSize];
        for (int i = 0; i < imageSize; i++) {
            m_ImageTemp[i] = m_ImageLast[getImageHeight() * getImageWidth() - 1 - i];
        }
        System.arraycopy(m_ImageTemp, 0, m_ImageLast, 0, getImageHeight() * getImageWidth());
    }

    @Override
    public byte[] getCaptureImageAs19794_4() {
        if(!isCaptured) {
            m_LastError = IBioMiniDevice.ErrorCode.ERR_NOT_CAPTURED;
            return null;
        }

        if (getImageHeight() > 0 && getImageHeight() > 0) {
            byte[] outImage = new byte[getImageWidth() * getImageHeight() + 1024];
            int[] outImageSize = new int[4];

            int nWidth = getImageWidth();
            int nHeight = getImageHeight();
            int res = BioMiniJniCommon.GetCaptureImageBufferTo197944ImageBuffer(m_ImageLast, nWidth, nHeight, outImage, outImageSize);

            // m_LastError reflects the native result whether the encoding succeeded or failed.
            m_LastError = IBioMiniDevice.ErrorCode.fromInt(res);

            if(res == IBioMiniDevice.ErrorCode.OK.value()) {
                Logger.d("19794_4 encoding successful : " + outImageSize[0]);
                // The result is trimmed to the length the encoder reported, not the size of the
                // working buffer.
                byte[] p19794_4Image = new byte[outImageSize[0]];
                System.arraycopy(outImage, 0, p19794_4Image, 0, outImageSize[0]);
                return p19794_4Image;
            }

            Log.e(TAG, "19794_4 encoding failed");
            return null;

        } else {
            m_LastError = IBioMiniDevice.ErrorCode.ERR_NOT_INITIALIZED;
            return null;
        }
    }

    @Override
    public synchronized void captured() {
        notify();
    }

    @Override
    public boolean isAwake() {
        m_LastError = IBioMiniDevice.ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean wakeUp() {
        m_LastError = IBioMiniDevice.ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public boolean hibernate() {
        m_LastError = IBioMiniDevice.ErrorCode.ERR_NOT_SUPPORTED;
        return false;
    }

    @Override
    public int getImageWidth() {
        return SLIM3_RAWIMAGE_WIDTH;
    }

    @Override
    public int getImageHeight() {
        return SLIM3_RAWIMAGE_HEIGHT;
    }

    @Override
    public int getMaxBulkSize() {
        return SLIM3_RAW_IMG_SIZE;
    }

    @Override
    public boolean isCapturing() {
        return _isCapturing;
    }

    @Override
    public int captureAuto(CaptureOption opt, ICaptureResponder responder) {
        m_LastError = IBioMiniDevice.ErrorCode.ERR_NOT_SUPPORTED;
        return m_LastError.value();
    }

    @Override
    public byte[] getCapturedBuffer(ImageOptions options) {
        return null;
    }

    @Override
    public boolean clearCaptureImageBuffer() {
        if (isCaptured) {
            Arrays.fill(m_ImageIntermediate, 0, SLIM3_BULK_FRAME_SIZE, (byte) -1);
            isCaptured = false;
            Logger.d("set isCaptured false(UFA_ClearCaptureImageBuffer)");
            return true;
        }
        return false;
    }

    @Override
    public byte[] getCaptureImageAsRAW_8() {
        if(!isCaptured) {
            m_LastError = IBioMiniDevice.ErrorCode.ERR_NOT_CAPTURED;
            return null;
        }

        // A copy of the image's width x height bytes, so a later capture does not change it.
        return Arrays.copyOf(m_ImageLast, getImageWidth() * getImageHeight());
    }

    @Override
    public boolean isOnDestroying() {
        return false;
    }

    @Override
    public int Setting(int pid) {

        // Set device information
        mDeviceInfo.deviceName = TAG;
        mDeviceInfo.deviceSN = "N/A";
        mDeviceInfo.versionSDK = BASE_VERSION;
        mDeviceInfo.scannerType = IBioMiniDevice.ScannerType.BIOMINI_SLIM3;

        checkDeviceMode();

        return 1;
    }

    private void checkDeviceMode() {

        if(mUsbHandler != null) {
            int deviceMode = getDeviceMode();
            Log.d(TAG, "Current Device Mode = " + (deviceMode == Subcommand.CDT_START_FACTORY_MODE.value() ? "Factory" : "User") + "(" + deviceMode + ")");

            if (deviceMode == Subcommand.CDT_START_FACTORY_MODE.value()) {
                // Leave factory mode
                int res = setDeviceMode(1);
                Log.d(TAG, "setDeviceMode result = " + res);

            }
        }
    }

    @Override
    boolean onCapture(ICaptureResponder responder, byte[] imageData, int width, int height, boolean isFingerOn) {
        if (responder != null) {
            final IBioMiniDevice.FingerState state = new IBioMiniDevice.FingerState(isFingerOn);
            Bitmap capturedImage = null;
            TemplateData capturedTemplate = null;

            if(mCurrentCaptureOption != null && mCurrentCaptureOption.captureImage) {
                capturedImage = util.toBitmap(imageData, width, height);
            }

            if(mCurrentCaptureOption != null && (mCurrentCaptureOption.extractParam.captureTemplate || mCurrentCaptureOption.captureTemplate)) {
                capturedTemplate = extractTemplate();
            }

            if (!responder.onCaptureEx(this, mCurrentCaptureOption, capturedImage, capturedTemplate, state)) {
                responder.onCapture(this, state);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * This function will capture fingerprint images continuously. It will continue
     * capturing images until it is stopped by abortCapturing or the timeout expires.
     *
     * @param opt This CaptureOption object set the capturing options for scanning a Fingerprint.
     * @param responder The implemented ICaptureResponder that receives the captured images.
     * @return The ErrorCode value; ERR_CAPTURE_RUNNING if a capture is already running.
     * @see ICaptureResponder
     **/
    @Override
    public int startCapturing(CaptureOption opt, ICaptureResponder responder) {
        // A running capture of either kind blocks a new one.
        if (_isCapturing) {
            return ErrorCode.ERR_CAPTURE_RUNNING.value();
        }
        // The options and responder go into fields because onCapture is called later from the
        // consumer threads and reads them from there.
        mCurrentCaptureOption = opt;
        _responder = responder;
        // _startCapturing blocks while the background frame is read and returns OK; a failed
        // background read shows as _isCapturing turning false.
        return _startCapturing().value();
    }

    @Override
    public int abortCapturing() {
        // Only signals the producer threads. The running one finishes its current frame pair,
        // sends stopCapture and clears _isCapturing on its own, and this call does not wait for
        // that.
        return _abortCapturing().value();
    }

    /**
     * This function is used to capture a single fingerprint image.
     *
     * @param opt     This CaptureOption object set the capturing options for scanning a Fingerprint.
     * @param responder The implemented ICaptureResponder that receives the captured image.
     * @param async   Set to true if the fingerprint is to be scanned asynchronously.
     *                Otherwise, set async to false.
     * @return true if the capture was started (async) or succeeded, false otherwise.
     * @see ICaptureResponder
     **/
    @Override
    public boolean captureSingle(final CaptureOption opt, final ICaptureResponder responder, boolean async) {
        // The busy error goes to the responder and the capture state is left untouched.
        if (_isCapturing) {
            responder.onCaptureError(responder, ErrorCode.ERR_CAPTURE_RUNNING.value(), "Capture is running.");
            return false;
        }
        mCurrentCaptureOption = opt;
        _responder = responder;
        // In async mode the calling thread returns true at once; _captureSingle runs on a new
        // thread, which itself starts the producer, and the result arrives only through the
        // responder.
        if (async) {
            Runnable captureObj = new Runnable() {
                @Override
                public void run() {
                    _captureSingle(opt, responder);
                }
            };
            Thread thread = new Thread(captureObj);
            thread.start();
            return true;
        } else {
            // In sync mode _captureSingle returns once the threads are started, so the wait below
            // is what makes this call block.
            IBioMiniDevice.ErrorCode res = _captureSingle(opt, responder);
            // Waits until the capture has ended and its final frame, if any, is stored
            while (_isCapturing || _continueProcessThread) {
                SystemClock.sleep(10);
            }
            // True only if ImageProcessThread stored a final frame; an abort, a failed frame read
            // or a failed background read leaves isCaptured false.
            return res == ErrorCode.OK && isCaptured;
        }
    }

    /**
     * The flags are set before captureFrameStart, which blocks on USB, so a second start call made
     * meanwhile is rejected.
     */
    public IBioMiniDevice.ErrorCode _startCapturing() {

        _isCapturing = true;
        isCaptured = false;
        captureFrameStart(CAPTURE_MODE_PREVIEW);

        return IBioMiniDevice.ErrorCode.OK;
    }

    public IBioMiniDevice.ErrorCode _abortCapturing() {
        // Only the two producer loops are signalled; each one stops its own consumer as it exits.
        _continueCaptureThread = false;
        _continuePreviewCaptureThread = false;

        return IBioMiniDevice.ErrorCode.OK;
    }

    /**
     * Same as _startCapturing but starts the single-capture threads; opt and responder were
     * already stored by captureSingle.
     */
    public IBioMiniDevice.ErrorCode _captureSingle(CaptureOption opt, ICaptureResponder responder) {

        _isCapturing = true;
        isCaptured = false;
        captureFrameStart(CAPTURE_MODE_SIGNLE);

        return IBioMiniDevice.ErrorCode.OK;
    }

    private int getDeviceMode() {

        CommandPacketHandler cph = new CommandPacketHandler();
        cph.reportID = 0;
        cph.commandType = CommandType.PAC_CMD.value();
        cph.command = Command.CMT_DEVICE_CTRL.value();
        cph.subcommand = Subcommand2.CDT_GET_DEV_MODE.value();

        // Send 1step 1-dimension command packet
        byte[] buf = cph.toByteArray(512);
        mUsbHandler.bulkOut(buf, 512, 1000);
        SystemClock.sleep(100);
        // Response data packet
        byte recvBuf[] = mUsbHandler.bulkInOnce(512);

        CommandPacketHandler rcph = new CommandPacketHandler();
        if (recvBuf != null) {
            rcph.readByteArray(recvBuf);

            // The reply echoes the request with the 0x80 bit of the command type toggled
            if (cph.commandType == (rcph.commandType ^ 0xffffff80) &&
                    cph.command == rcph.command &&
                    cph.subcommand == rcph.subcommand) {

                if(rcph.error != 0) {
                    return -3;
                } else {
                    // Byte 6 of the raw reply holds the mode: 0x01 maps to the stop-factory value
                    // (user mode), and any other value to the start-factory value.
                    if (recvBuf[6] == 0x01) {
                        return Subcommand.CDT_STOP_FACTORY_MODE.value();
                    } else {
                        return Subcommand.CDT_START_FACTORY_MODE.value();
                    }
                }

            } else {
                return -2;
            }

        } else {
            return -1;
        }
    }

    private int setDeviceMode(int mode) {
        // Sends the leave-factory command when mode is 1 and returns the device's error field (0
        // on success). It returns -2 for a reply that does not match the request and -1 when there
        // is no reply or for any other mode.
        CommandPacketHandler cph = new CommandPacketHandler();
        cph.reportID = 0;
        cph.commandType = CommandType.PAC_CMD.value();
        cph.command = Command.CMT_DEVICE_CTRL.value();


        if (mode == 0) {
            cph.subcommand = Subcommand.CDT_START_FACTORY_MODE.value();
        }
        if (mode == 1) {
            cph.subcommand = Subcommand.CDT_STOP_FACTORY_MODE.value();

            // Send 1step 1-dimension command packet
            byte[] buf = cph.toByteArray(512);
            // This command uses a 5-second write timeout and a one-second wait before the reply is
            // read, longer than the other commands here.
            mUsbHandler.bulkOut(buf, 512, 5000);
            SystemClock.sleep(1000);
            // Response data packet
            byte recvBuf[] = mUsbHandler.bulkInOnce(512);

            if (recvBuf != null) {
                CommandPacketHandler rcph = new CommandPacketHandler();
                rcph.readByteArray(recvBuf);

                if (cph.commandType == (rcph.commandType ^ 0xffffff80) &&
                        cph.command == rcph.command &&
                        cph.subcommand == rcph.subcommand) {

                    return rcph.error;
                } else {
                    return -2;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }

    }


    /**
     * Sends the capture-loop command that starts frame streaming. It returns the device error
     * field, -2 for a mismatched reply or -1 for no reply; captureFrameStart does not check the
     * result.
     */
    private int startCapture() {
        CommandPacketHandler cph = new CommandPacketHandler();
        cph.reportID = 0;
        cph.commandType = CommandType.PAC_CMD.value();
        cph.command = Command.CMT_CAPTURE.value();
        cph.subcommand = Subcommand2.CCT_LOOP.value();

        // Send 1step 1-dimension command packet
        byte[] buf = cph.toByteArray(512);
        mUsbHandler.bulkOut(buf, 512, 1000);
        // Response data packet
        byte recvBuf[] = mUsbHandler.bulkInOnce(512);

        if (recvBuf != null && recvBuf.length > 0) {
            CommandPacketHandler rcph = new CommandPacketHandler();
            rcph.readByteArray(recvBuf);

            if (cph.commandType == (rcph.commandType ^ 0xffffff80) &&
                    cph.command == rcph.command &&
                    cph.subcommand == rcph.subcommand) {
                return rcph.error;
            } else {
                return -2;
            }
        }

        return -1;
    }

    /**
     * Ends streaming. It is called when a producer thread exits and when the background read
     * fails, so the device is not left streaming.
     */
    private int stopCapture() {
        CommandPacketHandler cph = new CommandPacketHandler();
        cph.reportID = 0;
        cph.commandType = CommandType.PAC_CMD.value();
        cph.command = Command.CMT_CAPTURE.value();
        cph.subcommand = Subcommand2.CCT_STOP.value();

        // Send 1step 1-dimension command packet
        byte[] buf = cph.toByteArray(512);
        mUsbHandler.bulkOut(buf, 512, 1000);
        // Response data packet
        byte recvBuf[] = mUsbHandler.bulkInOnce(512);

        if (recvBuf != null && recvBuf.length > 0) {
            CommandPacketHandler rcph = new CommandPacketHandler();
            rcph.readByteArray(recvBuf);

            if (cph.commandType == (rcph.commandType ^ 0xffffff80) &&
                    cph.command == rcph.command &&
                    cph.subcommand == rcph.subcommand) {
                return rcph.error;
            } else {
                return -2;
            }
        }

        return -1;
    }

    /**
     * Clears the queue, starts streaming, reads a background pair and feeds its N frame to the
     * synthesized background, and then sets _imageBg. Last it starts the producer thread for the
     * mode. It returns -1 on a failed background read and 1 otherwise; callers ignore the value.
     */
    private int captureFrameStart(int captureMode) {
        int res;
        m_Start = System.currentTimeMillis();

        // Drops any pair left over from an earlier capture, so the new consumer never sees it.
        _imageQueue.clear();

        byte[] imgBg = new byte[SLIM3_BULK_FRAME_SIZE];
        CommandPacketHandler cph = new CommandPacketHandler();
        CommandPacketHandler.FrameInfo fi = cph.new FrameInfo();

        startCapture();
        // On success fi describes the N frame now in imgBg; the A frame is read and thrown away
        // inside captureBG.
        res = captureBG(imgBg, fi);
        Logger.d("[BM] SynthBG_Update( ) - pre");
        BioMiniJniCommon.SynthBGUpdate(imgBg, fi.width, fi.height);
        Logger.d("[BM] SynthBG_Update( )");

        if (res != 0) {
            // No capture thread runs, so the stream started above is stopped here
            stopCapture();
            _isCapturing = false;
            return -1;
        } else {
            // With a finger already on the sensor, the frame is passed through BKCompensateSelf2D
            // together with _imageBg instead of being copied in as the background.
            if (fi.frameDevInfo.fingerOn == 1) {
                byte[] temp = new byte[SLIM3_RAW_IMG_SIZE];
                byte[] temp2 = Arrays.copyOf(imgBg, SLIM3_RAW_IMG_SIZE);
                BioMiniJni.BKCompensateSelf2D(temp2, _imageBg, temp, SLIM3_RAWIMAGE_WIDTH, SLIM3_RAWIMAGE_HEIGHT);
            } else {
                // With no finger present, the background frame becomes _imageBg directly.
                System.arraycopy(imgBg, 0, _imageBg, 0, SLIM3_RAW_IMG_SIZE);
            }
        }

        // Exactly one producer thread is started, and it starts its own consumer.
        if (CAPTURE_MODE_PREVIEW == captureMode) {
            Thread previewTherad = new Thread(new PreviewCaptureThread());
            previewTherad.start();
        }

        if (CAPTURE_MODE_SIGNLE == captureMode) {
            Thread captureThread = new Thread(new ImageCaptureThread());
            captureThread.start();
        }

        return 1;
    }

    /**
     * Reads an N frame into the caller's buffer and frame info, then an A frame into a local
     * buffer. It returns the first nonzero result, or the A frame's result.
     */
    int captureBG(byte[] imgBg, CommandPacketHandler.FrameInfo fi) {
        int res = captureFrame(Subcommand.MDR_FRAME_TYPE_N.value(), imgBg, fi);
        if (res != 0)
            return res;

        CommandPacketHandler cph = new CommandPacketHandler();
        CommandPacketHandler.FrameInfo fia = cph.new FrameInfo();

        byte[] imgBgA = new byte[SLIM3_BULK_FRAME_SIZE];
        return captureFrame(Subcommand.MDR_FRAME_TYPE_A.value(), imgBgA, fia);
    }


    /**
     * Sends a receive-data request, checks that the reply echoes it, copies the frame header into
     * fi, checks the announced size and bulk-reads the image into imgBg. It returns 0, -1 for no
     * reply, -2 for a mismatched reply or bad size, and -3 for a device error.
     */
    int captureFrame(int frameType, byte[] imgBg, CommandPacketHandler.FrameInfo fi) {

        CommandPacketHandler cph = new CommandPacketHandler();
        cph.reportID = 0;
        cph.commandType = CommandType.PAC_CMD.value();
        cph.command = Command.CMT_RECEIVE_DATA.value();
        // Frame type in the high byte, bulk image data id in the low byte
        cph.subcommand = ((frameType << 8) & 0xFF00) | (Subcommand.DBI_MDR_BULK_IMAGE.value() & 0xFF);

        // Send 1step 1-dimension command packet
        byte[] buf = cph.toByteArray(512);
        mUsbHandler.write(buf, 512);
        // Response data packet
        byte recvBuf[] = mUsbHandler.bulkInOnce(512);

        if (recvBuf != null) {
            CommandPacketHandler rcph = new CommandPacketHandler();
            rcph.readByteArray(recvBuf);

            if (cph.commandType == (rcph.commandType ^ 0xffffff80) &&
                    cph.command == rcph.command &&
                    cph.subcommand == rcph.subcommand) {
                if(rcph.error != 0) {
                    return -3;
                }
            } else {
                return -2;
            }

            // Fields are copied one at a time because rcph is local. fi keeps these values even
            // when the size check below then fails.
            fi.dataSize = rcph.frameInfo.dataSize;
            fi.width = rcph.frameInfo.width;
            fi.height = rcph.frameInfo.height;
            fi.frameDevInfo.marker[0] =  rcph.frameInfo.frameDevInfo.marker[0];
            fi.frameDevInfo.marker[1] = rcph.frameInfo.frameDevInfo.marker[1];
            fi.frameDevInfo.seqNo = rcph.frameInfo.frameDevInfo.seqNo;
            fi.frameDevInfo.timeStamp = rcph.frameInfo.frameDevInfo.timeStamp;
            fi.frameDevInfo.frameType = rcph.frameInfo.frameDevInfo.frameType;
            fi.frameDevInfo.exposure = rcph.frameInfo.frameDevInfo.exposure;
            fi.frameDevInfo.gain = rcph.frameInfo.frameDevInfo.gain;
            fi.frameDevInfo.touchOn = rcph.frameInfo.frameDevInfo.touchOn;
            fi.frameDevInfo.fingerOn = rcph.frameInfo.frameDevInfo.fingerOn;
            fi.frameDevInfo.lastcapture = rcph.frameInfo.frameDevInfo.lastcapture;
            fi.frameInfoLen = rcph.frameInfo.frameInfoLen;

            // The announced size must fit the caller's buffer: 200000 is accepted for a
            // 200000-byte buffer, while 200001 or a negative size returns -2 before any image
            // read.
            if (rcph.frameInfo.dataSize < 0 || rcph.frameInfo.dataSize > imgBg.length) {
                return -2;
            }

            byte[] imgTemp = mUsbHandler.bulkInImage(rcph.frameInfo.dataSize, 1000);
            if (imgTemp != null) {
                // Math.min keeps the copy within both the bytes received and the announced size.
                // If the image read returns null, the buffer is left as it was and 0 is still
                // returned.
                System.arraycopy(imgTemp, 0, imgBg, 0, Math.min(imgTemp.length, rcph.frameInfo.dataSize));
            }

            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int getLfdScoreFromImageFile(byte[] imageData) {
        return 0;
    }


    /**
     * One N/A frame pair with its read timestamps. FingerOnCount is true only on the pair that
     * ImageCaptureThread marks as final, and that flag tells ImageProcessThread to deliver it.
     */
    public class ImageInfo {
        public int no;
        public long start;
        public long recvN;
        public long recvA;
        public long finish;
        public byte[] ImageN;
        public CommandPacketHandler.FrameInfo FrameInfoN;
        public byte[] ImageA;
        public CommandPacketHandler.FrameInfo FrameInfoA;
        public boolean FingerOnCount = false;
    }

    /**
     * Bounded FIFO that drops its oldest entries. It has no locking of its own: callers lock on
     * the ImageQueue around offer and poll, while isEmpty is called without the lock.
     */
    public class ImageQueue {
        /**
         * The default of 10 is replaced by 1 in the BioMiniSlim3 constructor.
         */
        private int _queueSize = 10;
        private Queue<ImageInfo> _queue = new LinkedList<ImageInfo>();

        public void setQueueSize(int queueSize) {
            _queueSize = queueSize;
        }

        public void offer(ImageInfo ii) {
            // The loop, rather than a single poll, also handles a limit lowered below the current
            // count. With a limit of 0 it empties the queue, and the offer below still adds one
            // entry.
            while (_queue.size() >= _queueSize) {
                _queue.poll();
            }
            _queue.offer(ii);
        }

        public ImageInfo poll() {
            return _queue.poll();
        }

        public boolean isEmpty() {
            return _queue.isEmpty();
        }

        public void clear() {
            _queue.clear();
        }
    }

    /**
     * Producer for preview. It starts its consumer first, then reads N/A pairs until abort, a read
     * failure or m_TimeOut ms after it started, and on exit stops streaming and the consumer.
     */
    class PreviewCaptureThread implements Runnable {


        @Override
        public void run() {


            Thread processThread = new Thread(new PreviewProcessThread());
            processThread.start();

            _continuePreviewCaptureThread = true;

            long start = System.currentTimeMillis();
            int no = 0;
            // Counts consecutive N frames whose fingerOn equals 1, reset to 0 by any other value.
            int FingerOnCount = 0;

            int ret = 0;
            while (true) {
                byte[] imgN = new byte[SLIM3_BULK_FRAME_SIZE];
                CommandPacketHandler.FrameInfo fiN = new CommandPacketHandler().new FrameInfo();
                byte[] imgA = new byte[SLIM3_BULK_FRAME_SIZE];
                CommandPacketHandler.FrameInfo fiA = new CommandPacketHandler().new FrameInfo();
                ImageInfo ii = new ImageInfo();


                ii.no = no++;
                ii.start = System.currentTimeMillis();
                // A failed read of either frame ends the loop, and then the cleanup after the loop
                // runs.
                ret = captureFrame(Subcommand.MDR_FRAME_TYPE_N.value(), imgN, fiN);
                if (ret != 0) {
                    break;
                }
                ii.recvN = System.currentTimeMillis();
                ret = captureFrame(Subcommand.MDR_FRAME_TYPE_A.value(), imgA, fiA);
                if (ret != 0) {
                    break;
                }
                ii.recvA = System.currentTimeMillis();

                if (fiN.frameDevInfo.fingerOn == 1) {
                    FingerOnCount++;
                } else {
                    FingerOnCount = 0;
                }

                ii.ImageN = imgN;
                ii.FrameInfoN = fiN;
                ii.ImageA = imgA;
                ii.FrameInfoA = fiA;

                synchronized (_imageQueue) {
                    _imageQueue.offer(ii);
                }

                long finish = System.currentTimeMillis();
                if (!_continuePreviewCaptureThread) {
                    break;
                }
                // Elapsed time is checked only after a full pair: with m_TimeOut of 10000 the loop
                // ends after the first pair that finishes 10 s or more after start, and with 0 it
                // ends after the first pair.
                if (finish - start >= m_TimeOut) {

                    break;
                }
            }

            // Streaming stops before the consumer is told to stop. _isCapturing is cleared last,
            // so a new capture is accepted only after both.
            stopCapture();
            _continuePreviewProcessThread = false;
            _isCapturing = false;
        }

    }

    /**
     * Consumer for preview: it preprocesses each queued pair and passes every result to the
     * responder until PreviewCaptureThread clears its flag.
     */
    class PreviewProcessThread implements Runnable {

        @Override
        public void run() {
            // The consumer sets its own flag, after the producer has started it.
            _continuePreviewProcessThread = true;

            boolean prev = false;
            byte[] imgPrev = new byte[SLIM3_BULK_FRAME_SIZE];

            while (_continuePreviewProcessThread) {

                if (_imageQueue == null) {
                    break;
                }

                // Polls the queue repeatedly, with no wait, until a pair arrives or the flag is
                // cleared.
                if (_imageQueue.isEmpty()) {
                    continue;
                }

                ImageInfo ii;
                synchronized (_imageQueue) {
                    ii = _imageQueue.poll();
                }

                if (ii == null) {
                    continue;
                }

                // Each N frame updates the synthesized background, which is then read back into
                // _imageBg before preprocessing.
                BioMiniJniCommon.SynthBGUpdate(ii.ImageN, SLIM3_RAWIMAGE_WIDTH, SLIM3_RAWIMAGE_HEIGHT);
                int[] pnWidth = new int[1];
                int[] pnHeight = new int[1];
                BioMiniJniCommon.SynthBGGet(_imageBg, pnWidth, pnHeight);
                Logger.d("[BM] SynthBGGet(" + pnWidth[0] + " x " + pnHeight[0] + ")");

                int ret = 0;
                // PreviewCaptureThread never sets FingerOnCount on the ImageInfo, so here fingerOn
                // is false and the last branch below is taken.
                boolean fingerOn = ii.FingerOnCount;

                // The first frame has nothing earlier to compare with, so it is correlated with
                // itself.
                if (!prev) {
                    ret = BioMiniJni.CheckCorrelation(ii.ImageN, ii.ImageN, 60);
                } else {
                    ret = BioMiniJni.CheckCorrelation(imgPrev, ii.ImageN, 60);
                }
                // imgPrev keeps this N frame for the correlation check of the next pair.
                System.arraycopy(ii.ImageN, 0, imgPrev, 0, SLIM3_BULK_FRAME_SIZE);
                prev = true;

                byte[] imgTemp = new byte[SLIM3_BULK_FRAME_SIZE];

                // With a finger and a correlation result of 1, the A frame goes in as the third
                // image with nonzero weights. With a finger only, the N frame is used twice.
                // Without a finger, all weights are zero.
                if (fingerOn && ret == 1) {
                    BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageA, imgTemp, 1.00f, 0.40f, 0.03f, 1, 0, 200, 64);
                } else if (fingerOn) {
                    BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 1.00f, 0.40f, 0.03f, 1, 0, 200, 64);
                } else {
                    BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 0.00f, 0.00f, 0.00f, 0, 0, 200, 64);
                }

                ii.finish = System.currentTimeMillis();


                // Preview frames go to the responder before being copied into m_ImageLast, and
                // they do not set isCaptured.
                onCapture(_responder, imgTemp, SLIM3_RAWIMAGE_WIDTH, SLIM3_RAWIMAGE_HEIGHT, true);
                System.arraycopy(imgTemp, 0, m_ImageLast, 0, ii.ImageN.length);
            }
        }
    }

    /**
     * Reads N/A frame pairs until a stable finger is detected, then hands the frames
     * to an ImageProcessThread through the image queue.
     */
    class ImageCaptureThread implements Runnable {

        int countA = 0;
        int countN = 0;
        /**
         * Threshold table indexed by m_nSensitivity; its 8 entries allow indices 0 to 7.
         */
        int[] pCountS6 = {5, 4, 4, 3, 3, 3, 2, 2};
        int[] pVarS6 = {200, 180, 160, 140, 120, 100, 80, 60};

        @Override
        public void run() {

            _continueCaptureThread = true;
            // Set before the process thread starts, so a capture that ends at once still stops it
            _continueProcessThread = true;

            Thread processThread = new Thread(new ImageProcessThread());
            processThread.start();

            int no = 0;
            // Finger-on frame counter; the rule for reset is at the comparison below.
            int FingerOnCount = 0;
            boolean finalFrame = false;

            while (_continueCaptureThread) {

                int ret = 0;
                byte[] imgN = new byte[SLIM3_BULK_FRAME_SIZE];
                CommandPacketHandler.FrameInfo fiN = new CommandPacketHandler().new FrameInfo();
                byte[] imgA = new byte[SLIM3_BULK_FRAME_SIZE];
                CommandPacketHandler.FrameInfo fiA = new CommandPacketHandler().new FrameInfo();
                ImageInfo ii = new ImageInfo();


                ii.no = no++;
                ii.start = System.currentTimeMillis();
                ret = captureFrame(Subcommand.MDR_FRAME_TYPE_N.value(), imgN, fiN);
                if (ret != 0) {
                    break;
                }
                ii.recvN = System.currentTimeMillis();
                ret = captureFrame(Subcommand.MDR_FRAME_TYPE_A.value(), imgA, fiA);
                if (ret != 0) {
                    break;
                }
                ii.recvA = System.currentTimeMillis();

                // Only fingerOn values above 1 count here. For example, counts of 1, 2, 3 followed
                // by a frame without finger keep 3, while a count of 2 would drop to 0.
                if (fiN.frameDevInfo.fingerOn > 1) {
                    FingerOnCount++;
                } else {
                    // Once more than two finger-on frames were seen, the count is kept
                    if (FingerOnCount <= 2) {
                        FingerOnCount = 0;
                    }
                }

                ii.ImageN = imgN;
                ii.FrameInfoN = fiN;
                ii.ImageA = imgA;
                ii.FrameInfoA = fiA;

                boolean bLastCapture = false;
                // The last-capture flag is read from the A frame's header, not the N frame's.
                if (ii.FrameInfoA.frameDevInfo.lastcapture == 1) bLastCapture = true;

                // The threshold is the table entry plus 2 and must be exceeded. With
                // m_nSensitivity 3 the entry is 3, so the sixth counted frame qualifies, provided
                // the A frame's exposure is below 990 and its last-capture flag is set; with
                // sensitivity 0 more than 7 frames are needed.
                if ((FingerOnCount > (pCountS6[m_nSensitivity] + 2)) && (fiA.frameDevInfo.exposure < 990) && bLastCapture) {
                    ii.FingerOnCount = true;

                    // isCaptured is set by the process thread once m_ImageLast holds this frame
                    finalFrame = true;
                    _continueCaptureThread = false;
                } else {
                    ii.FingerOnCount = false;
                }

                // The final pair is queued like any other, after the loop flag has already been
                // cleared.
                synchronized (_imageQueue) {
                    _imageQueue.offer(ii);
                }
            }

            // stopCapture is sent on every exit path, including abort and failed reads.
            stopCapture();
            // Without a final frame (aborted, or a frame read failed) the process thread is told to stop
            if (!finalFrame) _continueProcessThread = false;
            // _isCapturing can turn false before the consumer has stored the final frame, which is
            // why the synchronous captureSingle also waits on _continueProcessThread.
            _isCapturing = false;

        }
    }

    /**
     * Image Process Thread
     */
    class ImageProcessThread implements Runnable {

        /**
         * Consumer for single capture. Every queued pair is preprocessed, but only the pair
         * flagged as final is stored, reported and ends the thread.
         */
        @Override
        public void run() {
            boolean prev = false;
            byte[] imgPrev = new byte[SLIM3_BULK_FRAME_SIZE];

            while (_continueProcessThread) {

                if (_imageQueue == null) {
                    break;
                }

                if (_imageQueue.isEmpty()) {
                    continue;
                }

                ImageInfo ii;
                synchronized (_imageQueue) {
                    ii = _imageQueue.poll();
                }

                if (ii == null) {
                    continue;
                }

                // The flag set by ImageCaptureThread on the final pair.
                boolean fingerOn = ii.FingerOnCount;
                Logger.d("[BM] FingerOn : " + fingerOn);

                // Each N frame updates the synthesized background, which is then read back into
                // _imageBg before preprocessing.
                BioMiniJniCommon.SynthBGUpdate(ii.ImageN, SLIM3_RAWIMAGE_WIDTH, SLIM3_RAWIMAGE_HEIGHT);
                int[] pnWidth = new int[1];
                int[] pnHeight = new int[1];
                BioMiniJniCommon.SynthBGGet(_imageBg, pnWidth, pnHeight);
                Logger.d("[BM] SynthBGGet(" + pnWidth[0] + " x " + pnHeight[0] + ")");

                int nImageDifferentCheck = 0;

                // The first frame is correlated with itself, and later ones with the previous N
                // frame.
                if (!prev) {
                    nImageDifferentCheck = BioMiniJni.CheckCorrelation(ii.ImageN, ii.ImageN, 60);
                }
                else
                {
                    nImageDifferentCheck = BioMiniJni.CheckCorrelation(imgPrev, ii.ImageN, 60);
                }
                System.arraycopy(ii.ImageN, 0, imgPrev, 0, SLIM3_BULK_FRAME_SIZE);
                prev = true;

                byte[] imgTemp = new byte[SLIM3_BULK_FRAME_SIZE];

                // The same three-way choice as in PreviewProcessThread: the A frame and nonzero
                // weights only for a finger whose correlation result is 1.
                if (fingerOn == true && nImageDifferentCheck == 1)
                {
                    BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageA, imgTemp, 1.00f, 0.40f, 0.03f, 1, 0, 200, 64);
                } else if (fingerOn == true)
                {
                    BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 1.00f, 0.40f, 0.03f, 1, 0, 200, 64);
                } else
                {
                    BioMiniJni.GetPreprocessedImage(_imageBg, ii.ImageN, ii.ImageN, imgTemp, 0.00f, 0.00f, 0.00f, 0, 0, 200, 64);
                }

                ii.finish = System.currentTimeMillis();

                // Pairs not flagged as final are processed and then dropped without reaching the
                // responder.
                if (fingerOn == true) {

                    // m_ImageLast is written and marked captured before onCapture, so a responder
                    // that reads the image or template from inside the callback gets this capture.
                    System.arraycopy(imgTemp, 0, m_ImageLast, 0, ii.ImageN.length);
                    isCaptured = true;

                    onCapture( _responder, imgTemp, SLIM3_RAWIMAGE_WIDTH, SLIM3_RAWIMAGE_HEIGHT,true);

                    // Clearing the flag releases the synchronous captureSingle loop, which then
                    // returns true.
                    _continueProcessThread = false;
                    break;
                }
            }
        }
    }
}
