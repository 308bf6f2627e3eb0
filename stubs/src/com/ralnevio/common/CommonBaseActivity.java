/*
 * Stand-in for the face SDK's base activity (outside code, not here), with the member
 * VideoRecordingActivity overrides: a broadcast handed to the screen; "finishActivity" closes it.
 */
package com.ralnevio.common;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CommonBaseActivity extends AppCompatActivity {

    public void performBroadcast(Intent intent) {
        if ("finishActivity".equals(intent.getAction())) {
            finish();
        }
    }
}
