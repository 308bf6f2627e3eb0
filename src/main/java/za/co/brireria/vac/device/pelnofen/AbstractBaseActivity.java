/*
 * Base for the reader screens. onResume starts a new thread for open and onPause another for
 * close, so a subclass's open and close never run on the UI thread and may block. mStatus lets
 * them see the reader's state across those threads. Reader work goes through a one-thread executor
 * that subclasses create and shut down themselves. The dialog helpers can be called from any
 * thread because each posts its work to the UI thread, and only one progress dialog is kept at a
 * time.
 */
package za.co.brireria.vac.device.pelnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import za.co.brireria.vac.R;

/**
 * Base of the fingerprint reader screens: opens the reader while the screen is shown and closes it
 * when it goes, runs reader work on one worker thread, and shows progress and messages from any
 * thread. mStatus: 0 closed, 1 open, 2 closing, 3 opening.
 */
public abstract class AbstractBaseActivity extends Activity {

    /**
     * Atomic because the open and close threads and the UI thread all read and write it.
     */
    protected final AtomicInteger mStatus = new AtomicInteger(0);

    private ThreadPoolExecutor mExecutor;
    private ProgressDialog mProgressDialog;
    /**
     * Messages sent here are handled on the main thread and passed to handleMessage, which does
     * nothing unless a subclass overrides it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AbstractBaseActivity.this.handleMessage(msg);
        }
    };

    protected abstract void open();

    protected abstract void close();

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts its own thread, so a slow open does not freeze the screen.
        new Thread(this::open).start();
    }

    @Override
    protected void onPause() {
        new Thread(this::close).start();
        super.onPause();
    }

    protected void handleMessage(Message msg) {
    }

    protected final Handler getHandler() {
        return mHandler;
    }

    protected final ThreadPoolExecutor getExecutor() {
        // Null until createNewExecutor has been called.
        return mExecutor;
    }

    protected final void createNewExecutor() {
        // One core thread, one maximum thread and an unbounded queue, so tasks run one at a time
        // in the order they were submitted. The core thread does not time out, so the 3-second
        // keep-alive changes nothing here.
        mExecutor = new ThreadPoolExecutor(1, 1, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    protected final void shutdownExecutorAndAwaitTermination() {
        // shutdownNow interrupts the running task and drops the queued ones, then the wait lasts
        // up to 10 seconds. If the wait is interrupted, the interrupt flag is set again for the
        // caller.
        mExecutor.shutdownNow();
        try {
            mExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void showProgressDialog(String title, String message) {
        runOnUiThread(() -> {
            // Any current dialog is dismissed first, so only one is ever shown. The new one is
            // indeterminate and cannot be cancelled.
            dismissDialog();
            mProgressDialog = ProgressDialog.show(this, title, message, true, false);
        });
    }

    protected void showDialogRemovedIconAndTitle(CharSequence message) {
        runOnUiThread(() -> {
            dismissDialog();
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        });
    }

    protected void dismissProgressDialog() {
        runOnUiThread(this::dismissDialog);
    }

    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a stale reference is never reused.
        mProgressDialog = null;
    }

    protected void showInformation(String title, String message) {
        showMessage(title, message, false);
    }

    protected void showError(String title, String message) {
        showMessage(title, message, true);
    }

    private void showMessage(String title, String message, boolean error) {
        runOnUiThread(() -> {
            // Skips the dialog when the screen is finishing, so none is attached to a closing
            // window.
            if (isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, null);
            if (error) {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
            }
            builder.show();
        });
    }
}
