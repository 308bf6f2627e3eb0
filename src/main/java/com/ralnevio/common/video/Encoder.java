/*
 * Turns camera frames into a video by handing them one at a time to a subclass through onAddFrame,
 * on a background encoding thread. In fixed-size mode, addFrame copies each frame into an
 * in-memory list. Otherwise each frame is resized on the caller's thread and written to a
 * temporary .nv21 file by its own thread. A reader thread then reads the files back in save-time
 * order into a bounded queue that the encoding thread drains. The state field is shared by all
 * these threads and steers them; the expected call order is setOutputSize, startEncode, addFrame
 * calls, then finishEncode or interruptEncode.
 */
package com.ralnevio.common.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.FileUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Encoder {
    /**
     * Status codes stored by finishEncode and returned by getCurrentVideoStatus; this class never
     * branches on them.
     */
    public static final int VIDEO_DEFAULT = 0;
    public static final int VIDEO_ABORTED = 1;
    public static final int VIDEO_TIMEOUT = 2;
    public static final int VIDEO_INACTIVE = 3;

    /**
     * Values of the shared state field; code below often compares against the raw numbers, so 2
     * means canceled, 3 finishing and 4 finished.
     */
    protected static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_CANCELED = 2;
    public static final int STATE_RECORDING_UNTIL_LAST_FRAME = 3;
    public static final int STATE_FINISHED = 4;
    /**
     * Set to 15 in the constructor and used to size both bounded queues, while addFrame repeats 15
     * as a literal cap on live store threads.
     */
    private final int MAX_THREADS_STORE_FRAMES;
    /**
     * Reset in the constructor and only read here for the final log line, so any counting happens
     * in subclasses.
     */
    protected int addedFrameCount;
    /**
     * Holds the live store threads; FrameStoreRunnable.run removes its own thread after writing,
     * which frees a slot under the cap checked in addFrame.
     */
    private final List<Thread> frameThreadList;
    private int totalSavedFrames;

    class FrameReadRunnable implements Runnable {
        private int skipCount = 0;

        FrameReadRunnable() {
        }

        /**
         * Reader loop for file mode: it takes paths from storeQueue, rebuilds a VideoFrame from
         * the file name and saved bytes, deletes the file, and blocks on frameQueue.put until the
         * encoder makes room. pendingFrames drops by one for each polled path. As a result,
         * isLastFrame sees a file frame as pending until that frame is in frameQueue or has been
         * dropped.
         */
        public void run() {
            while (true) {
                String filePath = null;
                try {
                    RegulaLog.d("Poll new frame for read");
                    filePath = (String) storeQueue.poll(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // On interrupt, filePath stays null and the loop carries on, counting this as
                    // an empty poll; only the state check ends the thread.
                    RegulaLog.e(e);
                }
                RegulaLog.d("New frame has polled for read");
                if (filePath == null) {
                    // The reader ends after seven polls in a row return nothing, roughly 1.4
                    // seconds at 200 ms each, once recording is canceled or finished; any frame
                    // resets the count.
                    if (skipCount++ > 5 && (state == 2 || state == 4)) {
                        RegulaLog.d("Finish frameReadRunnable");
                        return;
                    }
                } else {
                    skipCount = 0;
                    // File name carries "Live_<time>_<orientation>_<isFrontCamera>.nv21"
                    String[] fields = filePath.split("/");
                    // For ".../Live_1234_90_true.nv21" this yields ["1234", "90", "true"], meaning
                    // a save time of 1234 ms, orientation 90 and front camera true.
                    String[] fromName = fields[fields.length - 1].replace("Live_", "").replace(".nv21", "").split("_");
                    VideoFrame videoFrame = new VideoFrame();
                    videoFrame.setOrientation(Integer.parseInt(fromName[1]));
                    videoFrame.setFrontCamera(Boolean.parseBoolean(fromName[2]));
                    videoFrame.setWidth(getVideoWidth());
                    videoFrame.setHeight(getVideoHeight());
                    videoFrame.setColorFormat(colorFormat);
                    // The store thread puts this entry in the map before it enqueues the path, so
                    // the entry is already present here.
                    videoFrame.setPresentationTime(presentationTimeList.get(filePath));
                    try {
                        long savedTimeFrame = Long.parseLong(fromName[0]);
                        // Store threads can finish out of order, so a file older than the last one
                        // passed on is held back, keeping the encoder in save-time order; equal
                        // times still pass.
                        if (savedTimeFrame < lastStoredTimeFrame) {
                            RegulaLog.d("skip frame: " + filePath);
                        } else {
                            lastStoredTimeFrame = savedTimeFrame;
                            RegulaLog.d("read stored frame: " + filePath);
                            if (filePath != null) {
                                videoFrame.setData(FileUtil.readFile(filePath));
                                new File(filePath).delete();
                                try {
                                    frameQueue.put(videoFrame);
                                } catch (InterruptedException e) {
                                    RegulaLog.e(e);
                                }
                                actualTotalSavedFrames++;
                                RegulaLog.d("read stored frame: added to queue, count = " + actualTotalSavedFrames);
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                    pendingFrames.decrementAndGet();
                }
            }
        }
    }

    /**
     * Called on the main thread when encoding ends, with 2 for canceled or 4 for finished and the
     * output file path.
     */
    public interface EncoderListener {
        void videoEncodingFinished(int state, String filePath);
    }

    class FrameStoreRunnable implements Runnable {
        private byte[] data;
        private final File file;
        private final long presentationTime;

        /**
         * The resize from camera size to video size runs here, on the thread calling addFrame. If
         * memory runs out, data stays null and the whole recording is canceled.
         */
        FrameStoreRunnable(byte[] originalByteArray, File file, long presentationTime) {
            this.file = file;
            this.presentationTime = presentationTime;
            try {
                this.data = CameraUtil.resizeYuv(originalByteArray, Encoder.this.getWidth(), Encoder.this.getHeight(), Encoder.this.getVideoWidth(), Encoder.this.getVideoHeight());
            } catch (OutOfMemoryError e) {
                this.data = null;
                Encoder.this.state = 2;
                RegulaLog.e(e.getMessage());
            }
        }

        /**
         * The order matters: the presentation time goes into the map before the path enters
         * storeQueue, and put blocks while 15 paths are waiting unread.
         */
        public void run() {
            if (this.data == null) {
                pendingFrames.decrementAndGet();
                return;
            }
            RegulaLog.d("store frame in disk: start");
            try {
                this.file.createNewFile();
                FileOutputStream outPutStream = new FileOutputStream(this.file);
                outPutStream.write(this.data);
                outPutStream.close();
                presentationTimeList.put(this.file.getPath(), this.presentationTime);
                storeQueue.put(this.file.getPath());
                Encoder.this.totalSavedFrames++;
                RegulaLog.d("store frame in disk: finished, count:" + Encoder.this.totalSavedFrames + " name: " + this.file.getName());
            } catch (Exception e) {
                // A failed write never reaches the reader, so the pending count is released here
                // instead.
                pendingFrames.decrementAndGet();
                RegulaLog.e(e.getMessage());
            }
            frameThreadList.remove(Thread.currentThread());
            RegulaLog.d("Thread list count: " + frameThreadList.size());
        }
    }

    private final boolean isFixedVideoSize;
    /**
     * Runs until the recording is canceled, or until finishing was requested and isLastFrame
     * reports nothing left; each getNextFrame call may wait up to 200 ms in file mode.
     */
    private final Runnable mRunnableEncoder = new Runnable() {
        public void run() throws ArrayIndexOutOfBoundsException {
            while (state != 2) {
                VideoFrame frame = getNextFrame();
                if (frame == null) {
                    // The first six empty results after a frame (counter values 0 to 5) retry
                    // silently; after that, each empty result logs and checks isLastFrame until a
                    // frame resets the counter.
                    if (Encoder.this.attempsToGetFrame++ <= 5) {
                        continue;
                    }
                    RegulaLog.d("Empty frame get, attempt: " + Encoder.this.attempsToGetFrame);
                    if (!Encoder.this.isLastFrame()) {
                        continue;
                    }
                    RegulaLog.d("Buffer is empty. Last frame added");
                } else {
                    Encoder.this.attempsToGetFrame = 0;
                    RegulaLog.d("come new frame to store video");
                    try {
                        onAddFrame(frame);
                    } catch (OutOfMemoryError e) {
                        state = 2;
                        RegulaLog.e(e.getMessage());
                    } catch (Exception e) {
                        RegulaLog.e(e.getMessage());
                    }
                    // The loop breaks when this was the last frame or the recording was canceled;
                    // otherwise it fetches the next frame.
                    if (Encoder.this.isLastFrame()) {
                        RegulaLog.d("Last frame added");
                    } else if (state != 2) {
                        continue;
                    }
                }
                break;
            }
            RegulaLog.d("add Frame finished");
            // Both a normal end and a cancel reach this point, so onStop runs before
            // notifyEncodeFinish.
            onStop();
            notifyEncodeFinish();
        }
    };
    private int actualTotalSavedFrames;
    private int attempsToGetFrame;
    protected int colorFormat;
    /**
     * Bound to the main looper, so the listener callback posted here runs on the main thread.
     */
    protected Handler HANDLER = new Handler(Looper.getMainLooper());
    private EncoderListener encoderListener;
    private Thread encodingThread;
    private Thread frameReadRunnable;
    /**
     * Used only in file mode: it holds frames read back from disk, at most 15 at a time, and the
     * reader blocks while it is full.
     */
    private final BlockingQueue<VideoFrame> frameQueue;
    /**
     * Used only in fixed-size mode: addFrame appends copied frames, and the encoding thread takes
     * them from index 0.
     */
    private final List<VideoFrame> frameQueueList;
    private int height;
    private final File videoDir;
    private String outputFilePath = null;
    /**
     * Maps each temporary file path to its presentation time; store threads write it and the
     * reader thread reads it.
     */
    private final Map<String, Long> presentationTimeList;
    private long startEncodeTime;
    private int state = 0;
    private String tempFramesPath;
    private final BlockingQueue<String> storeQueue;
    /**
     * Counts file-mode frames started by addFrame that are not yet in frameQueue or dropped;
     * isLastFrame waits for this to reach zero.
     */
    private final AtomicInteger pendingFrames = new AtomicInteger();
    /**
     * In fixed-size mode, adding the 90th waiting frame drops the oldest one, so at most 89 frames
     * wait.
     */
    private final int frameCount = 90;
    /**
     * Holds the save time of the last file passed to the encoder; the initial -1 lets the first
     * file through.
     */
    private long lastStoredTimeFrame = -1;
    private int videoHeight;
    private int videoState = 0;
    private int videoWidth;
    private int width;

    /**
     * Called on the encoding thread once per frame, in queue order.
     */
    protected abstract void onAddFrame(VideoFrame videoFrame);

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * Creates the output directory and a per-instance temporary directory at <app files>/<output
     * dir name>/TEMP/VideoFrames_<ms>. It also names the output file recording_<date-time>.mp4
     * inside the output directory. setOutputSize still has to be called before any frames arrive.
     */
    public Encoder(Context context, boolean isFixedVideoSize, String encDir) {
        this.MAX_THREADS_STORE_FRAMES = 15;
        this.addedFrameCount = 0;
        this.totalSavedFrames = 0;
        this.actualTotalSavedFrames = 0;
        this.frameThreadList = new CopyOnWriteArrayList<>();
        this.storeQueue = new ArrayBlockingQueue<>(this.MAX_THREADS_STORE_FRAMES, true);
        this.frameQueue = new ArrayBlockingQueue<>(this.MAX_THREADS_STORE_FRAMES, true);
        this.presentationTimeList = new ConcurrentHashMap<>();
        this.attempsToGetFrame = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss-SSS", Locale.getDefault());
        this.videoDir = new File(encDir);
        this.videoDir.mkdirs();
        File fileVideoFrames = new File(context.getFilesDir(), this.videoDir.getName() + "/TEMP/VideoFrames_" + System.currentTimeMillis());
        if (!fileVideoFrames.exists())
            fileVideoFrames.mkdirs();
        this.tempFramesPath = fileVideoFrames.getPath();
        this.frameQueueList = Collections.synchronizedList(new CopyOnWriteArrayList<>());
        this.isFixedVideoSize = isFixedVideoSize;
        File file = new File(this.videoDir,
                "recording_" + sdf.format(new Date(System.currentTimeMillis())) + ".mp4");
        setOutputFilePath(file.getPath());
    }

    private VideoFrame getNextFrame() {
        RegulaLog.d("Poll new frame for encoder, isFixedVideoSize: " + isFixedVideoSize);
        // Only file mode waits; the fixed-size path returns null at once when the list is empty,
        // and the encoding loop counts that as an empty attempt.
        if (!isFixedVideoSize) {
            try {
                VideoFrame polledFrame = frameQueue.poll(200, TimeUnit.MILLISECONDS);
                RegulaLog.d("New frame has polled for encoder");
                return polledFrame;
            } catch (InterruptedException e) {
                RegulaLog.e(e);
            }
        } else if (frameQueueList.size() > 0) {
            try {
                VideoFrame removedFrame = frameQueueList.remove(0);
                RegulaLog.d("New frame has polled for encoder");
                return removedFrame;
            } catch (IndexOutOfBoundsException e) {
                RegulaLog.e(e);
            }
        }
        RegulaLog.d("No next frames for encoder");
        return null;
    }

    /**
     * True only after finishing was requested and no frame is pending for the current mode.
     */
    private boolean isLastFrame() {
        if (this.state != STATE_RECORDING_UNTIL_LAST_FRAME) {
            return false;
        }
        if (this.isFixedVideoSize) {
            return this.frameQueueList.isEmpty();
        }
        // In file mode, a frame that is still being written or read back keeps pendingFrames above
        // zero, so finishing waits for it.
        return this.pendingFrames.get() == 0 && this.frameQueue.isEmpty();
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Integer division, then an odd result is rounded up to even. For example, 2563 x 1800
        // sums to 4363, which gives factor 2; 2563 / 2 = 1281 becomes 1282, and 1800 / 2 = 900.
        // The width and height fields must be assigned first because getVideoResize reads them.
        this.videoWidth = width / getVideoResize() + width / getVideoResize() % 2;
        this.videoHeight = height / getVideoResize() + height / getVideoResize() % 2;
    }

    public void startEncode(EncoderListener encoderListener) {
        RegulaLog.d("start encode video");
        // restart sets state back to 0 and recreates the temporary directory that a previous
        // finish deleted.
        restart();
        if (this.state != 2 && this.state != STATE_RECORDING_UNTIL_LAST_FRAME) {
            this.encoderListener = encoderListener;
            this.startEncodeTime = System.currentTimeMillis();
            // onStart runs on the caller's thread before any frame is taken, and both worker
            // threads start only after state is 1.
            onStart();
            this.state = STATE_RECORDING;
            this.encodingThread = new Thread(this.mRunnableEncoder);
            this.encodingThread.setName("EncodeThread");
            this.encodingThread.start();
            this.frameReadRunnable = new Thread(new FrameReadRunnable());
            this.frameReadRunnable.start();
        }
    }

    /**
     * Cancels at once: it interrupts every worker thread, sets state 2, and deletes the output
     * file and temporary frames. It also drops the listener, so a finish callback that runs after
     * this calls no one.
     */
    public void interruptEncode() {
        RegulaLog.d("stop encode video");
        if (this.encodingThread != null && this.encodingThread.isAlive()) {
            this.encodingThread.interrupt();
        }
        if (this.frameThreadList.size() > 0) {
            for (Thread frameThread : this.frameThreadList) {
                if (frameThread != null && frameThread.isAlive()) {
                    frameThread.interrupt();
                }
            }
            this.frameThreadList.clear();
        }
        if (this.frameReadRunnable != null) {
            this.frameReadRunnable.interrupt();
        }
        this.state = 2;
        File videoFile = new File(this.outputFilePath);
        boolean videoFileDelete = videoFile.delete();
        RegulaLog.d("video file removed: " + videoFileDelete);
        FileUtil.deleteDirectory(this.tempFramesPath);
        removeListener();
    }

    public void restart() {
        this.state = 0;
        File fileTempFrames = new File(this.tempFramesPath);
        if (!fileTempFrames.exists()) {
            fileTempFrames.mkdir();
        }
    }

    public void finishEncode(int status) {
        RegulaLog.d("finish video encode");
        // Acts only while state is 1, so a call before startEncode or a repeated call is ignored.
        if (getCurrentState() != 1 || getCurrentState() == 3) {
            return;
        }
        this.videoState = status;
        // Moving to state 3 makes addFrame stop accepting frames, and the encoding loop ends once
        // isLastFrame finds nothing pending.
        notifyLastFrameAdded();
    }

    private void notifyEncodeFinish() {
        int finishedState;
        if (this.state == 2) {
            finishedState = 2;
        } else {
            finishedState = 4;
        }
        // State becomes 4 even after a cancel, because the reader thread needs state 2 or 4 before
        // it can exit.
        this.state = 4;
        final int reportedState = finishedState;
        HANDLER.post(new Runnable() {
            public void run() {
                RegulaLog.d("Notify encoder finished");
                if (encoderListener != null) {
                    encoderListener.videoEncodingFinished(reportedState, getOutputFilePath());
                    removeListener();
                }
            }
        });
        long endEncodeTime = System.currentTimeMillis();
        RegulaLog.d("Encode video finished, ms: " + (endEncodeTime - this.startEncodeTime) + " frames: " + this.addedFrameCount);
        // Runs on the encoding thread; only the temporary frames are removed here, and the output
        // file is kept.
        FileUtil.deleteDirectory(this.tempFramesPath);
    }

    public void addFrame(byte[] data, long presentationTime, int orientation, boolean isFrontCamera) {
        // Frames are dropped rather than queued when the recording is stopping or stopped, when
        // data is null, or when 15 store threads are alive; state 0 still accepts frames.
        if (this.state == 2 || this.state == STATE_RECORDING_UNTIL_LAST_FRAME || this.state == 4 || data == null || frameThreadList.size() >= 15) {
            return;
        }
        if (this.isFixedVideoSize) {
            byte[] newData = null;
            try {
                // Copies the data so the queued frame does not share the caller's buffer.
                newData = new byte[data.length];
                System.arraycopy(data, 0, newData, 0, data.length);
            } catch (OutOfMemoryError e) {
                newData = null;
                // Running out of memory cancels the recording and frees every waiting frame.
                this.state = 2;
                this.frameQueueList.clear();
                RegulaLog.e(e.getMessage());
            }
            if (newData != null) {
                this.frameQueueList.add(new VideoFrame(newData, presentationTime, orientation, isFrontCamera, getVideoWidth(), getVideoHeight(), this.colorFormat));
                if (this.frameQueueList.size() >= this.frameCount) {
                    this.frameQueueList.remove(0);
                    return;
                }
                return;
            }
            return;
        }
        long startTime = System.currentTimeMillis();
        // The name carries the save time in ms, the orientation and the camera side, which
        // FrameReadRunnable parses back.
        File file = new File(this.tempFramesPath + "/Live_" + startTime + "_" + orientation + "_" + isFrontCamera + ".nv21");
        Thread frameRunnable = new Thread(new FrameStoreRunnable(data, file, presentationTime));
        this.frameThreadList.add(frameRunnable);
        // The count is raised before the thread starts, so isLastFrame cannot see zero while this
        // frame's thread is running.
        this.pendingFrames.incrementAndGet();
        frameRunnable.start();
        RegulaLog.d("Current thread count: " + frameThreadList.size());
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public String getOutputFilePath() {
        return this.outputFilePath;
    }

    public void notifyLastFrameAdded() {
        this.state = STATE_RECORDING_UNTIL_LAST_FRAME;
    }

    int getHeight() {
        return this.height;
    }

    int getWidth() {
        return this.width;
    }

    int getVideoHeight() {
        return this.videoHeight;
    }

    int getVideoWidth() {
        return this.videoWidth;
    }

    private int getVideoResize() {
        // The sum of the camera sides picks the scale: up to 3000 keeps 1:1 (for example 1920 +
        // 1080 = 3000), up to 5000 halves each side, and anything larger quarters it.
        if (getHeight() + getWidth() <= 3000) {
            return 1;
        }
        if (getHeight() + getWidth() <= 5000) {
            return 2;
        }
        return 4;
    }

    public int getCurrentState() {
        return this.state;
    }

    public int getCurrentVideoStatus() {
        return this.videoState;
    }

    public boolean getIsFixedVideoSize() {
        return this.isFixedVideoSize;
    }

    public void removeListener() {
        this.encoderListener = null;
    }

    public void clearTempFiles() {
        if (this.videoDir == null) {
            return;
        }
        // Deletes the TEMP folder under the output directory given to the constructor.
        FileUtil.deleteDirectory(this.videoDir.getPath() + "/TEMP");
    }
}
