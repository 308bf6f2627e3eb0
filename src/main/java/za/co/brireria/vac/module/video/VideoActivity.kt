/*
 * Records an MP4 video from the camera while writing a matching SRT subtitle file. Each second's
 * caption holds the device name, the current date and time and the GPS coordinates. onCreate
 * builds both file paths and wires the buttons, and surfaceCreated opens the camera and starts the
 * preview. The start/stop button then either configures MediaRecorder and starts a SubtitleTimer,
 * or stops both and stores a VideoModel row through VideoController. Cancel stops recording and
 * deletes both files, and surfaceDestroyed releases the recorder and the camera; the recording
 * flag, camera, recorder, timer and elapsedSeconds are shared by all of these paths.
 */
package za.co.brireria.vac.module.video

import android.graphics.Color
import android.graphics.Typeface
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.text.format.DateFormat
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date

import za.co.brireria.vac.Config
import za.co.brireria.vac.R
import za.co.brireria.vac.Util
import za.co.brireria.vac.controller.VideoController
import za.co.brireria.vac.model.VideoModel

/**
 * The activity is registered as the preview surface's callback, so camera open and release follow
 * the surface's lifetime rather than onResume/onPause.
 */
class VideoActivity : AppCompatActivity(), SurfaceHolder.Callback {
    /**
     * True only between a successful recorder start and a stop, cancel or surface teardown; each
     * handler branches on it.
     */
    private var recording = false

    /**
     * Set when recording starts and stored as the VideoModel creation date.
     */
    private var startTime:String = ""

    private var timer: CountDownTimer? = null

    private val fileTag = Config.TAG

    /**
     * Fixed once per activity instance, so both output files share the same stem and a second
     * recording in the same instance reuses those names.
     */
    private val timestamp = DateFormat.format("yyyyMMddkkmmss", Date()).toString()

    /**
     * The multiplication becomes Long at the 1000L factor; for example, a value of 10 minutes
     * gives 600000 ms. This value is both the recorder limit and the countdown length.
     */
    private val maxDurationMs = Config.VIDEO_MAX_MINUTES.toInt() * 60 * 1000L

    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null

    private lateinit var videoFileName: String
    private lateinit var subtitleFileName: String
    /**
     * Counts subtitle ticks, one per second, and becomes the saved duration in seconds; it is
     * incremented before each cue is written.
     */
    private var elapsedSeconds: Long = 0

    private var startStopButton: Button? = null
    private var cancelButton: Button? = null
    private var timerText: TextView? = null
    private var infoText: TextView? = null

    /**
     * Defaults used for any quality other than HIGH or MEDIUM; starting a recording overwrites
     * them.
     */
    private var videoHeight = 720
    private var videoWidth = 1280
    private var videoBitRate = 3000000
    private var videoFrameRate = 15

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video)

        startStopButton = findViewById(R.id.startStopButton)
        cancelButton = findViewById(R.id.cancelButton)
        timerText = findViewById(R.id.timerText)
        infoText = findViewById(R.id.infoText)

        // Both paths sit in app-specific external storage, with the video under Movies and the
        // subtitles under Documents, and differ only in extension.
        videoFileName = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "video_" + fileTag + "_" + timestamp + ".mp4").absolutePath
        subtitleFileName = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "video_" + fileTag + "_" + timestamp + ".srt").absolutePath

        val font = Typeface.createFromAsset(assets, "fa-solid-900.ttf")
        startStopButton?.typeface = font
        cancelButton?.typeface = font

        val videoSurfaceView = findViewById<SurfaceView>(R.id.videoSurface)
        val videoSurfaceHolder = videoSurfaceView.holder
        videoSurfaceHolder.addCallback(this)
        videoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

        startStopButton?.setOnClickListener(startStopClickListener)
        cancelButton?.setOnClickListener(cancelClickListener)

        // Camera setup is not done here; it waits for surfaceCreated, because the preview needs a
        // live surface.
        timerText?.setText(getString(R.string.timerReady))
    }

    /**
     * Opens the default camera and shows the preview on the surface before adjusting focus. Any
     * IOException or RuntimeException is only logged, so camera may stay null or partly
     * configured.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        val videoFrame = findViewById<SurfaceView>(R.id.videoSurface)

        try {
            camera = Camera.open()

            camera!!.setPreviewDisplay(videoFrame.getHolder())
            camera!!.startPreview()

            val parameters = camera!!.parameters

            // Continuous video autofocus is requested only if the device lists it; otherwise the
            // current focus mode is kept.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
            } else {
                Log.w(Config.TAG, "FOCUS_MODE_CONTINUOUS_VIDEO not supported on this device.")
            }

            // The parameters are not applied on the RG360
            if (Config.DEVICE != "RG360") {
                camera!!.setParameters(parameters)
            }
        } catch (e: IOException) {
            Log.e(Config.TAG, "Error configuring camera preview", e)
        } catch (e: RuntimeException) {
            Log.e(Config.TAG, "Camera failed to configure", e)
        }
    }

    /**
     * If recording is still active when the surface goes away, the recorder is stopped and
     * released and the subtitle writer is closed. No database row is saved on this path.
     */
    override fun surfaceDestroyed(p0: SurfaceHolder) {
        if (recording) {
            try {
                recorder?.stop()
            } catch (e: RuntimeException) {
                Log.e(Config.TAG, "Exception occurred", e)
            }
            recorder?.release()
            recorder = null
            recording = false
            timer?.cancel()
            // CountDownTimer.cancel does not run onFinish, so it is called directly to close the
            // subtitle writer and reset the buttons.
            timer?.onFinish()
        }
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun surfaceChanged(p0: SurfaceHolder, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Ticks every 1000 ms on the thread that started it and owns the subtitle writer, which only
     * onFinish closes. Being an inner class, it updates the activity's views and elapsedSeconds.
     */
    private inner class SubtitleTimer(millisInFuture: Long, private val writer: OutputStreamWriter) : CountDownTimer(millisInFuture, 1000) {
        /**
         * The on-screen countdown comes from the remaining time, while the SRT cue comes from
         * elapsedSeconds. The first tick arrives right after start, so with 600000 ms remaining
         * (599998 ms) the screen shows 09:59 and cue 1 spans 00:00:00 to 00:00:01.
         */
        override fun onTick(millisUntilFinished: Long) {
            elapsedSeconds++

            var minutes = (millisUntilFinished / 1000 / 60).toString()
            var seconds = (millisUntilFinished / 1000 % 60).toString()

            // pad the minutes and seconds with leading zeros, if required
            minutes = if (minutes.length == 1) "0" + minutes else minutes
            seconds = if (seconds.length == 1) "0" + seconds else seconds

            // trimIndent drops the surrounding blank lines and indentation, leaving only the
            // formatted date and time.
            val captionDateTimestamp = "\n                        ${DateFormat.format("yyyy-MM-dd kk:mm:ss", Date())}\n                        ".trimIndent()
            val htmlContent = getString(R.string.timerFormat, minutes, seconds)

            // Display Timer
            timerText?.setText(htmlContent)

            // Display Mobile Info with current timestamp
            val infoTextVal = "${Config.DEVICE_NAME} $captionDateTimestamp ${Config.GPS_LAT} ${Config.GPS_LONG}"
            infoText?.setText(infoTextVal)

            // SRT Logic
            var startSecond: String
            var startMinute: String
            var endSecond: String
            var endMinute: String
            val subtitleText = "${Config.DEVICE_NAME} $captionDateTimestamp ${Config.GPS_LAT} ${Config.GPS_LONG}"

            // In the first minute, each cue runs from the previous second to the current one; for
            // example, elapsedSeconds 5 gives 00:04 to 00:05.
            if (elapsedSeconds < 60) {
                startSecond = (elapsedSeconds - 1).toString()
                endSecond = (elapsedSeconds).toString()

                startMinute = "00"
                endMinute = "00"

                // Zero padding
                if (startSecond.length == 1) startSecond = "0" + startSecond
                if (endSecond.length == 1) endSecond = "0" + endSecond
            } else { // set minutes & seconds
                // In this branch the "parsedEnd" values end up as the cue start and the
                // "parsedStart" values as the cue end (see the swap below).
                var parsedStartMinute = (elapsedSeconds / 60).toString()
                val parsedEndMinute: String
                var parsedStartSecond = (elapsedSeconds % 60).toString()
                var parsedEndSecond: String

                if(parsedStartMinute.length == 1) parsedStartMinute = "0" + parsedStartMinute
                if(parsedStartSecond.length == 1) parsedStartSecond = "0" + parsedStartSecond

                // At an exact minute the previous second lies in the prior minute; for example,
                // 120 gives a cue from 1:59 to 2:00.
                if (elapsedSeconds % 60 == 0L) { // logic for when 1 minute wraps to next minute
                    parsedEndMinute = ((elapsedSeconds / 60) - 1).toString()
                    parsedEndSecond = "59"
                } else {
                    parsedEndSecond = (elapsedSeconds % 60 - 1).toString()
                    if(parsedEndSecond.length == 1) parsedEndSecond = "0" + parsedEndSecond
                    parsedEndMinute = parsedStartMinute
                }

                // Otherwise, 75 gives a cue start of 01:14 and a cue end of 01:15.
                startMinute = parsedEndMinute
                startSecond = parsedEndSecond
                endMinute = parsedStartMinute
                endSecond = parsedStartSecond
            }

            // Produces the SRT time line, for example "00:01:14,000 --> 00:01:15,000".
            val srtTimestamp = cueTime(startMinute, startSecond) + " --> " + cueTime(endMinute, endSecond)
            // The cue number is elapsedSeconds, and each entry ends with a blank line as SRT
            // requires.
            val subtitleEntry = elapsedSeconds.toString() + "\n" + srtTimestamp + "\n" + subtitleText
            writer.write(subtitleEntry + "\n\n")
        }

        /**
         * Splits the minute count into hours and minutes, so "75" becomes 01:15. The seconds text
         * must already be two digits, and the milliseconds are always zero.
         */
        private fun cueTime(minutes: String, seconds: String) =
            String.format(java.util.Locale.UK, "%02d:%02d:%s,000", minutes.toInt() / 60, minutes.toInt() % 60, seconds)

        /**
         * Runs when the countdown ends or when a handler calls it after cancel. It closes the
         * writer and relocks the camera that MediaRecorder had unlocked.
         */
        override fun onFinish() {
            writer.close()

            startStopButton?.setText(R.string.iconRecord)
            startStopButton?.setTextColor(Color.BLUE)
            timerText?.setText(getString(R.string.timerReset)) // reset timer

            camera?.lock()
        }
    }

    /**
     * Stores the finished recording as a "pending" VideoModel with both file paths. The activity
     * closes only when create returns a positive result, and otherwise stays open.
     */
    private fun saveRecording() {

        val recordingEntry = VideoModel()
        recordingEntry.createdDate = startTime
        recordingEntry.duration = elapsedSeconds
        recordingEntry.quality = Config.VIDEO_QUALITY
        recordingEntry.filename = videoFileName
        recordingEntry.subtitleFilename = subtitleFileName
        recordingEntry.status = "pending"

        val controller = VideoController(this)

        val result = controller.create(recordingEntry)
        if (result > 0) {
            finish()
            timer?.cancel()
        }
    }

    private val cancelClickListener: View.OnClickListener = object : View.OnClickListener {

        // When recording, the recorder is stopped and the writer closed before the files are
        // deleted, so neither file is still open. A RuntimeException from stop() is not caught
        // here.
        override fun onClick(view: View) {

            if (recording) {
                recorder!!.stop()
                recorder!!.release()
                timer?.cancel()
                timer?.onFinish()
            }

            // Deletion is attempted even when no recording was made; files that do not exist are
            // skipped.
            val oldSubtitleFile: File = File(subtitleFileName)
            val oldVideoFile: File = File(videoFileName)

            if(oldSubtitleFile.exists()) {
                oldSubtitleFile.delete()
            }

            if(oldVideoFile.exists()) {
                oldVideoFile.delete()
            }

            finish()
        }
    }



    /**
     * Toggles between starting and stopping a recording. The stop branch saves the entry even when
     * stop() threw, because the catch falls through to saveRecording.
     */
    private val startStopClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (recording) {
                // stop recording and release camera
                startStopButton?.setEnabled(false)

                // Toast
                Util.toastie(this@VideoActivity, getString(R.string.recordingStopped))

                try {
                    recorder!!.stop()
                    recorder!!.release()
                    recorder = null
                    camera?.lock()
                    timer?.cancel()
                    timer?.onFinish()
                } catch (e: RuntimeException) {
                    // RuntimeException is thrown when stop() is called immediately after start().
                    Log.e(Config.TAG, "Exception occurred", e)
                    recorder?.release()
                    recorder = null
                    camera?.lock()
                    timer?.cancel()
                    timer?.onFinish()
                }
                // Cleared before saving, so a later surfaceDestroyed does not stop the recorder
                // again.
                recording = false
                saveRecording()
            } else {
                // Capturing the Start Time
                val timestampTemp = DateFormat.format("yyyy-MM-dd kk:mm:ss", Date()).toString()
                // The string has one line and no indentation, so trimIndent leaves it unchanged.
                startTime = timestampTemp.trimIndent()

                startStopButton?.setText(R.string.iconStop)
                startStopButton?.setTextColor(Color.BLACK)
                cancelButton?.visibility = View.INVISIBLE

                // Returns back the Cancel Button
                Handler().postDelayed({
                    // Cancel stays hidden for the first 3 seconds of a recording.
                    cancelButton?.visibility = View.VISIBLE }, 3000)

                // SRT File
                val subtitleStream = FileOutputStream(File(subtitleFileName), true)
                // The file is opened in append mode, so an existing subtitle file with the same
                // name is extended rather than replaced.
                val writer = OutputStreamWriter(subtitleStream)

                // initialize video camera
                recorder = MediaRecorder()
                // The camera must be unlocked before setCamera so MediaRecorder can use it;
                // onFinish and the failure path lock it again.
                camera?.unlock()

                // MediaRecorder needs this order: camera, sources, output format, encoders, then
                // size, bit rate, frame rate and file, then prepare and start.
                recorder!!.setCamera(camera)

                // Step 2: Set sources
                recorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)

                // Step 3: Set output format
                recorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

                // Step 4: Set encoders
                recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

                // Video quality
                if (Config.VIDEO_QUALITY == "HIGH") {
                    // HIGH sets 1920x1080 at 8 Mbps and 30 fps.
                    videoHeight = 1080
                    videoWidth = 1920
                    videoBitRate = 8000000
                    videoFrameRate = 30
                }

                // MEDIUM sets 1280x720 at 5 Mbps and 20 fps.
                if (Config.VIDEO_QUALITY == "MEDIUM") {
                    videoHeight = 720
                    videoWidth = 1280
                    videoBitRate = 5000000
                    videoFrameRate = 20
                }

                // Lower settings for the RG360
                if (Config.DEVICE == "RG360") {
                    // Applied after the quality checks, so on this device it overrides both HIGH
                    // and MEDIUM.
                    videoHeight = 480
                    videoWidth = 720
                    videoBitRate = 3000000
                    videoFrameRate = 15
                }

                // The sizes are passed as width then height, for example 1920x1080.
                recorder!!.setVideoSize(videoWidth, videoHeight)
                recorder!!.setVideoEncodingBitRate(videoBitRate)
                recorder!!.setVideoFrameRate(videoFrameRate)

                // Step 5: Set output file
                recorder!!.setOutputFile(videoFileName)

                // The limit is converted to Int as setMaxDuration requires.
                recorder!!.setMaxDuration(maxDurationMs.toInt())
                // Limits the output file to 5,000,000,000 bytes.
                recorder!!.setMaxFileSize(5000000000)

                // Step 6: Prepare configured MediaRecorder
                try {
                    // If prepare or start throws, the recorder is released, the camera relocked,
                    // the writer closed and the button reset, and recording stays false.
                    recorder!!.prepare()
                    recorder!!.start()
                } catch (e: Exception) {
                    Log.e(Config.TAG, "Recorder failed to start", e)
                    recorder!!.release()
                    recorder = null
                    camera?.lock()
                    writer.close()
                    startStopButton?.setText(R.string.iconRecord)
                    startStopButton?.setTextColor(Color.BLUE)
                    return
                }

                // Only after a successful start is the SubtitleTimer started for the full
                // maxDurationMs, so its countdown matches the recorder limit.
                recording = true

                // START TIMER
                timer = SubtitleTimer(maxDurationMs, writer).start()
            }
        }
    }
}
