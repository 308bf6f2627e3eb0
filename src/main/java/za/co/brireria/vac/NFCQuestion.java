/*
 * Shows one question that is answered by scanning an NFC tag, then posts the captured answer to
 * the server and returns it to the caller. onCreate reads the question details from the launching
 * intent and checks that NFC exists and is turned on. onResume turns on foreground dispatch so
 * that tag intents reach onNewIntent, which passes NDEF-discovered intents to readTag. readTag
 * checks the tag's MIME type against questionOptions, stores the payload in the shared response
 * field and shows the submit button. submitAnswer then sends that field, along with device and
 * location values from AppConfig.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class NFCQuestion extends Activity
{

private Button submitButton;
private TextView instructionsView;
private TextView debugView;
private MediaPlayer mediaPlayer;

/* Question details */
private Boolean required = false;
private String questionId;
private String containerType;
private String containerId;
private String questionOptions;
/**
 * Starts empty. readTag fills it, and both getParams and the success listener in submitAnswer read
 * it.
 */
private String response = "";

/**
 * Feedback for a tag of the wrong type: a one-second vibration, the error sound, and red
 * instruction text. The stored response and the submit button are left as they were.
 */
private void showIncorrectTag()
{
    Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(1000);
    mediaPlayer = MediaPlayer.create(this, R.raw.error);
    mediaPlayer.start();
    instructionsView.setTextColor(Color.RED);
    instructionsView.setText(R.string.incorrect_tag);
    debugView.setText("");
}

/**
 * The progress dialog stays up until either listener dismisses it. On success the activity returns
 * the tag payload, not the server body, under "response" with RESULT_OK. On error only the dialog
 * closes, so the screen stays open and the user can press submit again.
 */
void submitAnswer()
{
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Submitting...");
    progressDialog.show();

    RequestQueue queue = Volley.newRequestQueue(this);

    String url = AppConfig.baseUrl + "api/answer.json";
    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    progressDialog.dismiss();
                    Intent returnIntent = new Intent();
                    // The qualifier is needed because the listener parameter, which is the server
                    // body, shadows the field.
                    returnIntent.putExtra("response", NFCQuestion.this.response);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    progressDialog.dismiss();
                }
            })
    {
        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String> params = new HashMap<>();

            params.put("imei", AppConfig.imei);
            params.put("batt_lvl", AppConfig.batteryLevel.toString());
            params.put("version", AppConfig.appVersion);
            params.put("device", AppConfig.deviceName);
            params.put("gps_lat", AppConfig.latitude.toString());
            params.put("gps_long", AppConfig.longitude.toString());
            params.put("question_id", questionId);
            params.put("container_type", containerType);
            params.put("container_id", containerId);
            // This is the outer activity's field, holding the tag text that readTag stored.
            params.put("response", response);

            return params;
        }
    };
    // The arguments are an initial timeout of 0 ms, at most 1 retry, and a backoff multiplier of
    // 1.0.
    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
    queue.add(postRequest);
}

/**
 * Asynchronous. AppConfig's coordinates change only when a fix arrives. Until then, submitAnswer
 * sends whatever latitude and longitude AppConfig already holds.
 */
public void updateLocation(Context context)
{
	LocationHelper.requestLocation(context, new LocationHelper.LocationCallback()
	{
		@Override
		public void onLocation(LocationHelper.LocationFix locationFix)
		{
			AppConfig.latitude = (double) locationFix.latitude;
			AppConfig.longitude = (double) locationFix.longitude;
			Log.d(AppConfig.TAG, "GPS Lat:" + AppConfig.latitude + " long: " + AppConfig.longitude);
		}
	});
}

/**
 * For each of the four option values, a tag whose MIME type does not match causes an early return,
 * leaving response unchanged. Any other option value skips the check and accepts every tag type.
 * For example, with options "Site", a tag typed as a location id shows the error and returns.
 */
void readTag(Intent intent, String tagType)
{
    switch (questionOptions)
    {
        case "Location":
            if (!tagType.equals("application/vnd.instacom.location_id"))
            {
                showIncorrectTag();
                return;
            }
            break;

        case "Site":
            if (!tagType.equals("application/vnd.instacom.site_id"))
            {
                showIncorrectTag();
                return;
            }
            break;

        case "Clock":
            if (!tagType.equals("application/vnd.instacom.clock_id"))
            {
                showIncorrectTag();
                return;
            }
            break;

        case "User":
            if (!tagType.equals("application/vnd.instacom.user_id"))
            {
                showIncorrectTag();
                return;
            }
            break;
        }

    // The confirmation beep plays only after the type check has passed.
    mediaPlayer = MediaPlayer.create(this, R.raw.beep);
    mediaPlayer.start();

    // Only the first record of the first NDEF message is read. Any other messages or records are
    // ignored.
    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

    NdefMessage[] msgs = new NdefMessage[rawMsgs.length];

    for (int i = 0; i < rawMsgs.length; i++)
    {
        msgs[i] = (NdefMessage) rawMsgs[i];
    }

    NdefMessage msg = (NdefMessage) msgs[0];

    byte[] payload = msg.getRecords()[0].getPayload();

    if (payload != null)
    {
        String str = "";
        int payloadLength = payload.length;

        // Each byte becomes one char, with no charset decoding. For example, payload {0x41, 0x42}
        // gives "AB".
        for (int i = 0; i < payloadLength; i++)
        {
            str += (char) payload[i];
        }
        response = str;
        instructionsView.setTextColor(Color.BLUE);
        instructionsView.setText(R.string.nfc_captured);

        // The submit button is made visible only here, after a tag has been read.
        submitButton.setVisibility(View.VISIBLE);
    }
}

@Override
public void onBackPressed()
{
    // A required question blocks the back button, so the user has to submit an answer to leave.
    if (required)
    {
        Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 20, 400);
        toast.show();
    }
    else
    {
        super.onBackPressed();
    }
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_nfcquestion);

    final Intent intent = getIntent();

    String questionText = intent.getStringExtra("question_text");
    questionOptions = intent.getStringExtra("question_options");
    questionId = intent.getStringExtra("question_id");
    containerType = intent.getStringExtra("container_type");
    containerId = intent.getStringExtra("container_id");
    // The question counts as optional unless the caller sets "required".
    required = intent.getBooleanExtra("required", false);

    TextView questionView = (TextView) findViewById(R.id.question_text);
    debugView = (TextView) findViewById(R.id.debug);
    instructionsView = (TextView) findViewById(R.id.instructions);
    submitButton = (Button) findViewById(R.id.submit);

    NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);

    // Location is requested at startup so that a fix may be ready by the time the answer is
    // submitted.
    updateLocation(this);

    questionView.setText(questionText);

    // If the adapter is null then NFC is not supported
    if (mAdapter == null)
    {
        Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
        // The click listener below is never set on this path, because the activity is closing.
        finish();
    }
    else
    {
        if (!mAdapter.isEnabled())
        {
            debugView.setText(R.string.nfc_disabled);
            Toast.makeText(this, "NFC is currently disabled, please enable before using this feature.", Toast.LENGTH_LONG).show();
            // The activity stays open under the settings screen. When it comes back, onResume
            // enables dispatch again.
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
        else
        {
            debugView.setText("");
        }

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitAnswer();
            }
        });
    }
}

@Override
public void onNewIntent(Intent intent)
{
    // Replacing the stored intent makes the getIntent calls below return this tag intent.
    setIntent(intent);

    String tag_type = intent.getType();

    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Only NDEF-discovered intents are read. Intents for tags that carry no matching NDEF data are
    // ignored.
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
    {
        readTag(getIntent(), tag_type);
    }
}

@Override
protected void onPause()
{
    super.onPause();
    if (NfcAdapter.getDefaultAdapter(this) != null)
    {
        // Foreground dispatch has to be turned off while the activity is paused, which is why this
        // pairs with the enable call in onResume.
        NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }
}

@Override
protected void onResume()
{
    super.onResume();

    // SINGLE_TOP delivers tag intents to this running instance through onNewIntent instead of
    // starting a new activity.
    PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
    if (adapter != null)
    {
        // Null filters and tech lists send every discovered tag to this activity while it is in
        // the foreground.
        adapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }
}
}
