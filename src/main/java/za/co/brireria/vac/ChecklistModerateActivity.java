/*
 * Lets a user moderate one checklist's responses: it fetches the checklist named by the slug in
 * the launching Intent, lists each question with its response, and on a tap opens a number picker
 * or a spinner dialog for the two editable question types. Changed values collect in the answers
 * map, keyed by answer id, and the submit button shows while that map holds any edit. Submitting
 * needs a user tag read from an NFC tag; if none has been scanned yet, the press is remembered and
 * replayed from processIntent once a tag arrives. NFC foreground dispatch is turned on in onResume
 * and off in onPause, so scanned tags reach onNewIntent while the screen is shown.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.views.ResultActivity;

public class ChecklistModerateActivity extends Activity {
    /**
     * Set in the fetch's onResponse; the item click handler reads the entry at the tapped row
     * position from this array rather than from the row text.
     */
    JSONArray responses;
    ArrayAdapter<String> listbox_adapter;
    String cl_slug, user_tag;
    /**
     * Pending edits keyed by answer_id, each holding the number chosen in a dialog. An entry is
     * removed when the user picks the original value again, and the submit button hides once the
     * map is empty.
     */
    HashMap<String, String> answers;
    TextView debug;
    Button submit;
    /**
     * Set when submit is pressed before a user tag is known; processIntent checks it to press
     * submit again after a tag is read.
     */
    Boolean submitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moderate_checklist);

        final ListView listbox = (ListView) findViewById(R.id.responses);
        final ArrayList<String> resp_arr = new ArrayList<>();
        Intent i = getIntent();
        cl_slug = i.getStringExtra("slug");
        String cl_name = i.getStringExtra("name");
        answers = new HashMap<>();
        debug = (TextView) findViewById(R.id.debug);
        final TextView heading = (TextView) findViewById(R.id.heading);
        submit = (Button) findViewById(R.id.submit);
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        heading.setText(cl_name);
        debug.setText(R.string.fetching_checklist);

        // With no NFC adapter the screen closes before any fetch, since no user tag could ever be
        // read. With NFC turned off the settings screen opens, but the fetch below still goes
        // ahead.
        if (mNfcAdapter == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        else if (!mNfcAdapter.isEnabled()) {
            debug.setText(R.string.nfc_disabled);
            Toast.makeText(this, "NFC is currently disabled, please enable before using this feature.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
        else {
            debug.setText("");
        }

        // The slug is appended to the path, so slug "abc" gives ".../checklist-search.json/abc".
        String url = Config.BASE_URL + "api/v2/device/checklist-search.json/" + cl_slug;

        AndroidNetworking.get(url)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("ModerateChecklistActivity")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        debug.setText("");
                        Log.e(Config.TAG, response.toString());
                        try {
                            responses = response.getJSONArray("responses");
                            // One row per parsed entry, in array order, shown as the question and
                            // the value on two lines.
                            for (int i = 0; i < responses.length(); i++) {
                                try {
                                    JSONObject oneObject = responses.getJSONObject(i);
                                    String resp = oneObject.getString("response");
                                    String question = oneObject.getString("question");
                                    String question_type_id = oneObject.getString("question_type_id");

                                    // Only question types 6 and 3 can be moderated
                                    if (question_type_id.equals("6") || question_type_id.equals("3")) {
                                        resp_arr.add(question + "\n" + resp);
                                    } else {
                                        resp_arr.add(question + "\n" + "Not editable");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            listbox_adapter = new ArrayAdapter<>(ChecklistModerateActivity.this, R.layout.fine_row, resp_arr);
                            listbox.setAdapter(listbox_adapter);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        debug.setTextColor(Color.RED);
                        debug.setText(R.string.server_error);
                    }
                });

        // An empty response is treated as 0; any other response must parse as a number, or the
        // exception lands in the outer catch and no dialog opens.
        listbox.setOnItemClickListener((parent, view, position, id) -> {
            try {
                JSONObject oneObject = responses.getJSONObject(position);
                final String question = oneObject.getString("question");
                final String answer_id = oneObject.getString("answer_id");
                final String resp = oneObject.getString("response");
                final String question_type_id = oneObject.getString("question_type_id");
                final String options = oneObject.getString("options");
                Double tmp_response;

                if (resp.equals("")) {
                    tmp_response = 0.0;
                } else {
                    tmp_response = Double.parseDouble(resp);
                }

                final Double response = tmp_response;

                // Type 6 is editable only when its options are "NUMERIC"; other type-6 entries
                // fall through to the "can't be modified" toast.
                if (question_type_id.equals("6") && options.equals("NUMERIC")) {
                    final Dialog d = new Dialog(this);
                    d.setTitle("NumberPicker");
                    d.setContentView(R.layout.number_dialog);
                    Button b1 = (Button) d.findViewById(R.id.button1);
                    Button b2 = (Button) d.findViewById(R.id.button2);
                    final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
                    // The picker runs from 0 up to the current response truncated to an int, so
                    // response 7.5 gives 0..7 and the value can only be lowered or kept.
                    np.setMaxValue(response.intValue());
                    np.setMinValue(0);
                    np.setWrapSelectorWheel(false);

                    b1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String new_val, colour;
                            // Compares the int pick with the Double response as numbers. With
                            // response 4, picking 2 stores "2" and marks the row red; picking 4
                            // equals 4.0, so the edit is dropped and the row shows "4.0" in black.
                            if (np.getValue() != response) {
                                answers.put(answer_id, String.valueOf(np.getValue()));
                                submit.setVisibility(View.VISIBLE);
                                new_val = question + "\n" + np.getValue();
                                colour = "Red";
                            } else {
                                answers.remove(answer_id);
                                new_val = question + "\n" + String.valueOf(response);
                                colour = "Black";
                                if(answers.size() == 0) {
                                    submit.setVisibility(View.INVISIBLE);
                                }
                            }
                            final String s1 = new_val;
                            final String s2 = colour;
                            // The row text changes 500 ms later on the main thread, after the
                            // dialog is dismissed below.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    updateView(position, s1, s2);
                                }
                            }, 500);

                            d.dismiss();
                        }
                    });
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                    d.show();
                }
                else if (question_type_id.equals("3")) {
                    final Dialog d = new Dialog(this);
                    d.setTitle("Number to remove");
                    d.setContentView(R.layout.spinner_dialog);
                    Button b1 = (Button) d.findViewById(R.id.button1);
                    Button b2 = (Button) d.findViewById(R.id.button2);
                    final Spinner spin = (Spinner) d.findViewById(R.id.spinner);

                    ArrayList<String> list = new ArrayList<>();
                    // Offers only options not above the current response: options "1,2,5" with
                    // response 3 list "1" and "2". A non-numeric option throws, so the dialog
                    // never opens.
                    for (String s : options.split(",")) {
                        if (Double.parseDouble(s) <= response) {
                            list.add(s);
                        }
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spin.setAdapter(adapter);

                    b1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String new_val, colour;
                            // The stored answer is the amount picked, while the row shows what
                            // remains: with response "3" and "2" picked, "2" is stored and the row
                            // shows "1.0". Picking a value whose text matches resp counts as no
                            // change.
                            if (!spin.getSelectedItem().toString().equals(resp)) {
                                answers.put(answer_id, spin.getSelectedItem().toString());
                                submit.setVisibility(View.VISIBLE);
                                // Uses response, where an empty resp was already defaulted to 0.
                                Double newVal = response - Double.parseDouble(spin.getSelectedItem().toString());
                                new_val = question + "\n" + newVal.toString();
                                colour = "Red";
                            } else {
                                answers.remove(answer_id);
                                new_val = question + "\n" + String.valueOf(response);
                                colour = "Black";
                                if(answers.size() == 0) {
                                    submit.setVisibility(View.INVISIBLE);
                                }
                            }

                            final String s1 = new_val;
                            final String s2 = colour;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    updateView(position, s1, s2);
                                }
                            }, 500);

                            d.dismiss();
                        }
                    });
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                    d.show();
                } else {
                    // Any other question type ends here.
                    Toast toast = Toast.makeText(this, "Response can't be modified", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 20, 400);
                    toast.show();
                }

            } catch (Exception e) {
                // Any failure while reading the entry or building a dialog is only logged.
                e.printStackTrace();
            }
        });

        Button exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (user_tag == null) {
                    // Submission resumes once a user tag has been scanned
                    debug.setText(R.string.tap_user_tag);
                    debug.setTextColor(Color.RED);
                    submitted = true;
                } else {
                    // Each pending edit becomes a form field named after its answer id, so answers
                    // {"12":"2"} gives answer[12]=2, sent together with the user tag and IMEI in
                    // one PUT.
                    Map<String, String> params = new HashMap<>();
                    for (String name : answers.keySet()) {
                        String value = answers.get(name);
                        Log.d(Config.TAG, name + " " + value);
                        params.put("answer[" + name + "]", value);
                    }

                    AndroidNetworking.put(Config.BASE_URL + "api/v2/device/checklist-instance.json/" + cl_slug)
                            .addBodyParameter(params)
                            .addBodyParameter("user_tag", user_tag)
                            .addBodyParameter("imei", Config.IMEI)
                            .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                            .setTag("ModerateChecklistActivity")
                            .setPriority(Priority.HIGH)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d(Config.TAG, response.toString());
                                    // On success the result screen opens and this one closes, so
                                    // the pending edits go with it.
                                    Intent resultActivity = new Intent(ChecklistModerateActivity.this, ResultActivity.class);
                                    resultActivity.putExtra("state", "success");
                                    resultActivity.putExtra("message", "Changes Saved Successfully");
                                    startActivity(resultActivity);
                                    finish();
                                }

                                @Override
                                public void onError(ANError error) {
                                    // On failure the edits and the user tag are kept, so pressing
                                    // submit again resends them.
                                    Log.d(Config.TAG, "Could not update checklist");
                                    debug.setText(R.string.server_error);
                                    debug.setTextColor(Color.RED);
                                }
                            });
                }
            }
        });

    }

    /**
     * Changes only the row view now on screen for index, because getChildAt counts from the first
     * visible row; a row scrolled out of view yields null and is left alone. The adapter's strings
     * are not changed.
     */
    private void updateView(int index, String text, String color) {
        final ListView listbox = (ListView) findViewById(R.id.responses);
        View v = listbox.getChildAt(index - listbox.getFirstVisiblePosition());
        if(v == null) return;
        Log.d(Config.TAG, text);
        TextView someText = (TextView) v.findViewById(R.id.fine_row);
        someText.setText(text);
        if(color.equals("Red")) {
            someText.setTextColor(Color.RED);
        }
        else {
            someText.setTextColor(Color.BLACK);
        }
        someText.refreshDrawableState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PendingIntent targets this same activity with SINGLE_TOP, so a scanned tag arrives
        // through onNewIntent instead of starting a new instance.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Gives this activity first claim on scanned tags while it is resumed; onPause releases
        // the claim.
        mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the tag intent, which the action check below reads.
        setIntent(intent);
        String mime_type = intent.getType();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            processIntent(getIntent(), mime_type);
        }
    }

    /**
     * Accepts only NDEF messages of the expected MIME type. The user tag is the payload of the
     * first record of the first message, with each byte turned into one char. Any other type shows
     * the invalid-tag message and keeps any earlier tag.
     */
    void processIntent(Intent intent, String mime_type) {
        if ("application/vnd.instacom.user_id".equals(mime_type)) {
            Parcelable[] msg = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] n_msg = new NdefMessage[msg.length];
            for (int i = 0; i < msg.length; i++) {
                n_msg[i] = (NdefMessage) msg[i];
            }

            byte[] payload = n_msg[0].getRecords()[0].getPayload();
            if (payload == null) return;
            StringBuilder sb = new StringBuilder();
            for (byte b : payload) {
                sb.append((char) b);
            }
            String result = sb.toString();
            user_tag = result;
            // Replays a submit that was pressed before a tag was scanned.
            if (submitted) submit.performClick();
        } else {
            debug.setText(R.string.invalid_user_tag);
            debug.setTextColor(Color.RED);
        }
    }

}
