/*
 * Shows the activity_verify layout when created; it holds no state and has no logic of its own.
 */
package za.co.brireria.vac.device.blovedream;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import za.co.brireria.vac.R;

public class S80VerifyFPActivity  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
    }
}
