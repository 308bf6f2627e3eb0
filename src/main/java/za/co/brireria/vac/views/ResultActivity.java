/*
 * Shows a status icon and a coloured message from the "state" and "message" extras. It closes when
 * the exit button is pressed or, when "autoExit" is true, after five seconds.
 */
package za.co.brireria.vac.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.brireria.vac.R;

public class ResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        ImageView statusImage = (ImageView) findViewById(R.id.status);
        TextView resultText = (TextView)findViewById(R.id.message);
        Button exitButton = (Button) findViewById(R.id.exit);

        Intent intent = getIntent();
        String state = intent.getStringExtra("state");
        String message = intent.getStringExtra("message");
        boolean autoExit = intent.getBooleanExtra("autoExit",false);

        int imageId = 0;
            // state must not be null, because a switch on a null String throws
            // NullPointerException. Any unknown value gets the red error look. "information" and
            // "success" share blue text but show different icons, and "warn" uses orange with the
            // warning icon.
            switch (state) {
                case "information":
                    resultText.setTextColor(Color.BLUE);
                    imageId = R.drawable.warning;
                    break;
                case "warn":
                    resultText.setTextColor(Color.rgb(255, 140, 0));
                    imageId = R.drawable.warning;
                    break;
                case "success":
                    resultText.setTextColor(Color.BLUE);
                    imageId = R.drawable.good;
                    break;
                case "error":
                default:
                    resultText.setTextColor(Color.RED);
                    imageId = R.drawable.error;
                    break;
            }
            statusImage.setImageResource(imageId);
        resultText.setText(message);

        if(autoExit){
            // A Handler created here posts to the main thread's looper, so finish runs on the UI
            // thread 5000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(this::finish, 5000);
        }

        exitButton.setOnClickListener(v -> finish());
    }
}
