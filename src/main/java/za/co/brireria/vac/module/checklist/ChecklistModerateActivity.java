/*
 * Shows the saved answers of one checklist, fetched by slug, and lets the user lower numeric
 * answers with a number picker or a spinner dialog. It then uploads the changes once an NFC user
 * tag has been scanned. onCreate loads the server's responses array into a ListView. A row click
 * opens a dialog whose Set listener records the new value in answers, keyed by answer_id, shows or
 * hides the save button, and repaints the row red or black 500 ms later. The save button uploads
 * every entry of answers with userTag; if no tag has been read yet it sets saveRequested, and
 * handleNfcTag clicks save when a valid tag arrives. Foreground NFC dispatch is enabled in
 * onResume and disabled in onPause, so tags scanned while this screen is in front arrive through
 * onNewIntent.
 */
package za.co.brireria.vac.module.checklist;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidnetworking.common.Priority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.views.ResultActivity;

public class ChecklistModerateActivity extends Activity {
    /**
     * Text read from the first record of a scanned tag. It stays null until a tag of the expected
     * MIME type is read, and the save button will not upload while it is null.
     */
    String userTag;
    String slug;

    /**
     * Pending changes keyed by answer_id. An entry is removed when the user sets a question back
     * to its original value, and the save button is hidden once the map is empty.
     */
    HashMap<String, String> answers;
    ArrayAdapter<String> itemAdapter;
    /**
     * The server's responses array. A list row's position indexes straight into it, which holds
     * because onCreate adds exactly one list entry per array element, even for elements that fail
     * to parse.
     */
    JSONArray responses;
    TextView statusView;

    /**
     * Set when save is pressed before any tag has been scanned. Nothing here resets it, so each
     * later valid scan clicks save again.
     */
    Boolean saveRequested = false;
    Button saveButton;

    /**
     * Only numeric picker questions (type "6" with options "NUMERIC") and spinner questions (type
     * "3") can be edited. Both dialogs offer only values from 0 up to the current answer, so an
     * edit can only keep or lower the answer.
     */
    private void onListItemClick(AdapterView parent, View view, int position, long id) {
        try {
            JSONObject response = responses.getJSONObject(position);
            final int responseIndex = position;
            final String question = response.getString("question");
            final String question_id = response.getString("answer_id");
            final String answer = response.getString("response");
            final String question_type_id = response.getString("question_type_id");
            final String options = response.getString("options");
            // Any other type is refused with a toast, including type "6" with options other than
            // "NUMERIC", even though onCreate lists every type "6" row with its answer.
            if (!(question_type_id.equals("6") && options.equals("NUMERIC")) && !question_type_id.equals("3")) {
                Util.toastie(ChecklistModerateActivity.this, getString(R.string.checklist_moderate_not_editable));
                return;
            }
            // An empty answer counts as 0, which leaves only 0 to pick. A non-numeric answer
            // throws NumberFormatException; the catch below logs it and no dialog opens.
            final Double dAnswer = Double.parseDouble(answer.equals("") ? "0" : answer);

            if (question_type_id.equals("6") && options.equals("NUMERIC")) { // Number Picker
                final Dialog dialog = new Dialog(this);
                dialog.setTitle(R.string.bsp_number_picker_dialog_title);
                dialog.setContentView(R.layout.activity_numberpicker_dialog);
                Button btnNumberSet = (Button) dialog.findViewById(R.id.button_set);
                Button btnNumberCancel = (Button) dialog.findViewById(R.id.button_cancel);

                final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberpicker);
                // The current answer caps the picker, truncated by intValue: an answer of 7.9
                // gives a maximum of 7.
                numberPicker.setMaxValue(dAnswer.intValue());
                numberPicker.setMinValue(0);
                numberPicker.setWrapSelectorWheel(false);

                // The listener gets the unrounded dAnswer, so it can tell whether the picked
                // integer equals the original value.
                btnNumberSet.setOnClickListener(new NumberPickListener(this, numberPicker, dAnswer, question_id, question, responseIndex, dialog));

                btnNumberCancel.setOnClickListener(new NumberCancelListener(this, dialog));
                dialog.show();
            } else if (question_type_id.equals("3")) { // Spinner
                final Dialog dialog = new Dialog(this);
                dialog.setTitle(R.string.bsp_spinner_dialog_title);
                dialog.setContentView(R.layout.activity_spinner_dialog);

                Button btnSpinnerSet = (Button) dialog.findViewById(R.id.button_set);
                Button btnSpinnerCancel = (Button) dialog.findViewById(R.id.button_cancel);

                final Spinner spinnerValues = (Spinner) dialog.findViewById(R.id.spinner_options);

                ArrayList<String> selectOptions = new ArrayList<>();
                // Options are a comma-separated list of numbers, and only those not above the
                // current answer are offered. For example, options "1,2,5,10" with answer 5 give
                // 1, 2 and 5. A non-numeric option throws, and the catch below abandons the
                // dialog.
                for(String optionString: options.split(",")) {
                    Double optionDouble = Double.parseDouble(optionString);
                    if (optionDouble <= dAnswer) {
                        selectOptions.add(optionString);
                    }
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, selectOptions);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerValues.setAdapter(dataAdapter);

                // The original answer text is passed so the listener can compare the picked option
                // with it as strings, not as numbers.
                btnSpinnerSet.setOnClickListener(new SpinnerSelectListener(this, spinnerValues, answer, question_id, question, dAnswer, responseIndex, dialog));

                btnSpinnerCancel.setOnClickListener(new SpinnerCancelListener(this, dialog));
                dialog.show();
            }
        } catch (Exception e) {
            // Any JSON or number-format failure ends the click after logging, without telling the
            // user.
            Log.e(Config.TAG, "Exception occurred", e);
        }
    }

    /**
     * Rewrites the text and colour of the row's on-screen view directly. It turns the adapter
     * position into a child index by subtracting the first visible position: position 12 with row
     * 10 at the top gives child 2. The adapter's data list is not changed here.
     */
    private void updateListItem(int position, String message, String answerUpdated) {
        ListView lv = (ListView) findViewById(R.id.listView_checklist_moderate);
        int wantedPosition = position;
        int firstPosition = lv.getFirstVisiblePosition();
        int wantedChild = wantedPosition - firstPosition;
        View wantedView = lv.getChildAt(wantedChild);
        // The row is not on screen
        if (wantedView == null) {
            return;
        }

        TextView titleText = (TextView) wantedView.findViewById(R.id.label);
        titleText.setText(message);
        // Any value other than "Red" paints the row black.
        if (answerUpdated.equals("Red")) {
            titleText.setTextColor(Color.RED);
        } else {
            titleText.setTextColor(Color.BLACK);
        }
        titleText.refreshDrawableState();
    }

    /**
     * Accepts only tags whose NDEF MIME type matches the user-id type checked below; any other tag
     * shows an invalid-tag message in red. For an accepted tag, the first record of the first NDEF
     * message becomes userTag.
     */
    void handleNfcTag(Intent intent, String mimeType) {
        if (!"application/vnd.instacom.user_id".equals(mimeType)) {
            statusView.setText(R.string.msg_invalid_tag);
            statusView.setTextColor(Color.RED);
            return;
        }

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        NdefMessage[] msg = new NdefMessage[rawMsgs.length];
        for (int i = 0; i < rawMsgs.length; i++) {
            msg[i] = (NdefMessage) rawMsgs[i];
        }
        // Only the first record of the first message is read; any further records or messages are
        // ignored.
        byte[] payload = msg[0].getRecords()[0].getPayload();

        if (payload != null) {
            final StringBuilder userIdString = new StringBuilder();
            // Each byte is cast to a char on its own, so the payload is read as single-byte text
            // rather than decoded as UTF-8.
            for (byte p : payload) {
                userIdString.append((char) p);
            }

            userTag = userIdString.toString();

            // A save pressed before any tag was scanned is completed by this scan, without another
            // tap.
            if (saveRequested) {
                saveButton.performClick();
            }
        }
    }


    /**
     * Reads the slug and name extras from the launching intent and checks for NFC. It then fetches
     * the checklist's responses and fills the list, and wires the row, back and save handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_moderate);

        final ListView listView = findViewById(R.id.listView_checklist_moderate);
        final ArrayList<String> list = new ArrayList<String>();

        Intent intent = getIntent();
        slug = intent.getStringExtra("slug");
        final String checklistName = intent.getStringExtra("name");
        answers = new HashMap<>();

        statusView = findViewById(R.id.textView_status_nfc_details);
        final TextView checklistNameView = findViewById(R.id.checklist_name);
        saveButton = findViewById(R.id.btn_submit_details);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        checklistNameView.setText(checklistName);
        statusView.setText(R.string.msg_scan_it);

        // Without NFC hardware the screen closes, because saving needs a scanned tag. If NFC is
        // present but off, the system NFC settings open and this screen stays open behind them.
        if (nfcAdapter == null) {
            Util.toastie(ChecklistModerateActivity.this, getString(R.string.msg_nfc_unavailable));
            finish();
            return;
        } else if (!nfcAdapter.isEnabled()) {
            statusView.setText(R.string.msg_nfc_disabled);
            Util.toastie(ChecklistModerateActivity.this, getString(R.string.msg_nfc_enable));
            Intent intentNfcSettings = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(intentNfcSettings);
        } else {
            statusView.setText("");
        }

        // Authenticates with the device JWT. The slug from the intent selects the checklist, and
        // the response's responses array drives the list.
        AndroidNetworking.get(Config.BASE_URL + "api/v2/device/checklist-search.json/" + slug)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .setTag("ModerateChecklistActivity")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        statusView.setText("");

                        Log.e(Config.TAG, response.toString());
                        try {
                            responses = response.getJSONArray("responses");
                            for (int i = 0; i < responses.length(); i++) {
                                try {
                                    JSONObject responseItem = responses.getJSONObject(i);
                                    final String answer = responseItem.getString("response");
                                    final String question = responseItem.getString("question");
                                    final String question_type_id = responseItem.getString("question_type_id");

                                    // Types "6" and "3" show the question with its current answer
                                    // on a second line; every other type shows "Not editable"
                                    // instead of the answer.
                                    if (question_type_id.equals("6") || question_type_id.equals("3")) {
                                        list.add(question + "\n" + answer);
                                    } else {
                                        list.add(question + "\nNot editable");
                                    }
                                } catch (JSONException e) {
                                    Log.e(Config.TAG, "Exception occurred", e);
                                    // A row is still added for an unreadable element, so list
                                    // positions stay aligned with the responses array.
                                    list.add("Not editable");
                                }
                            }

                            itemAdapter = new ArrayAdapter<String>(ChecklistModerateActivity.this,
                                    R.layout.list_item_checklist_item, list);
                            // The adapter is bound only after a successful fetch; until then the
                            // list is empty, so there is nothing to click.
                            listView.setAdapter(itemAdapter);
                        } catch (JSONException e) {
                            Log.e(Config.TAG, "Exception occurred", e);
                        }
                    }

                    @Override
                    public void onError(final ANError error) {
                        // On failure the list stays empty and only the status text reports the
                        // error.
                        statusView.setTextColor(Color.RED);
                        statusView.setText(R.string.oops_something_went_not_right);
                    }
                });

        listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(parent, view, position, id));

        Button moderateChecklistBack = findViewById(R.id.button_moderate_checklist_back);
        moderateChecklistBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Save the changed answers once the user's tag has been scanned
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no tag yet, the save is parked: saveRequested makes the next valid scan
                // click this button again.
                if (userTag == null) {
                    statusView.setText(R.string.msg_nfc_save_taged);
                    statusView.setTextColor(Color.RED);
                    saveRequested = true;
                    return;
                }

                // Each change becomes a multipart field named answer[<answer_id>]; for example,
                // answer_id 42 set to 3 is sent as answer[42]=3. If answers is empty, only
                // user_tag and imei are sent.
                final Map<String, String> params = new HashMap<String, String>();
                for (String questionId : answers.keySet()) {
                    String answer = answers.get(questionId);

                    params.put("answer[" + questionId + "]", answer);
                }

                AndroidNetworking.upload(Config.BASE_URL + "api/v2/device/checklist-instance.json/" + slug)
                        .addMultipartParameter(params)
                        .addMultipartParameter("user_tag", userTag)
                        .addMultipartParameter("imei", Config.IMEI)
                        .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                        .setTag("ModerateChecklistActivity")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // On success, a result screen opens and this screen finishes,
                                // discarding its pending changes.
                                Intent intent = new Intent(ChecklistModerateActivity.this, ResultActivity.class);
                                intent.putExtra("state", "success");
                                intent.putExtra("message", "Changes Saved Successfully");
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(final ANError error) {
                                // On failure, answers and userTag are kept, so pressing save again
                                // resends the same changes.
                                statusView.setText(R.string.oops_something_went_not_right);
                                statusView.setTextColor(Color.RED);
                            }
                        });
            }
        });
    }

    /**
     * Receives tag intents that foreground dispatch delivers to the existing instance. Only
     * NDEF_DISCOVERED intents reach handleNfcTag, and the MIME type taken from the new intent
     * decides whether the tag is accepted.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);

        String mimeType = intent.getType();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            handleNfcTag(getIntent(), mimeType);
        }
    }

    /**
     * Stops foreground dispatch while this screen is not in front. The null check covers devices
     * without an NFC adapter.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }

    /**
     * Routes NFC intents to this activity while it is resumed. The PendingIntent reopens this same
     * class as single top, so tags arrive in onNewIntent rather than starting a new instance. The
     * null intent filters and tech lists ask for all tags to be dispatched here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Intent intentNew = new Intent(this, getClass());
        intentNew.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentNew,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, null, null);
    }

    /**
     * Repaints a row after a spinner pick. It reaches the activity and the row position through
     * the listener that created it.
     */
    class SpinnerHighlightRunnable implements Runnable {
        final String message;
        final String answerDiff;
        final SpinnerSelectListener callingObject;

        SpinnerHighlightRunnable(SpinnerSelectListener callingObject, String message, String answerDiff) {
            this.callingObject = callingObject;
            this.message = message;
            this.answerDiff = answerDiff;
        }

        @Override
        public void run() {
            callingObject.activity.updateListItem(callingObject.responseIndex, message, answerDiff);
        }
    }

    /**
     * Handles Set in the spinner dialog: it records or withdraws a change for one answer_id and
     * schedules the row repaint.
     */
    class SpinnerSelectListener implements View.OnClickListener {
        final ChecklistModerateActivity activity;
        final String answer_id;
        final String question;
        final Double dAnswer;
        final int responseIndex;
        final Dialog dialog;
        final String answer;
        final Spinner spinnerSelect;

        SpinnerSelectListener(ChecklistModerateActivity activity, Spinner spinnerSelect, String answer, String answer_id, String question, Double dAnswer, int responseIndex, Dialog dialog) {
            this.activity = activity;
            this.spinnerSelect = spinnerSelect;
            this.answer = answer;
            this.answer_id = answer_id;
            this.question = question;
            this.dAnswer = dAnswer;
            this.responseIndex = responseIndex;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            String message;
            String answerDiff;
            // When every option is above the current answer, the spinner is empty, nothing is
            // selected, and the dialog just closes.
            if (spinnerSelect.getSelectedItem() == null) {
                dialog.dismiss();
                return;
            }
            // Compared as text, so the pick counts as unchanged only when its string equals the
            // original answer string exactly.
            if (!spinnerSelect.getSelectedItem().toString().equals(answer)) {
                activity.answers.put(answer_id, spinnerSelect.getSelectedItem().toString());
                activity.saveButton.setVisibility(View.VISIBLE);
                // The row shows the reduction, not the new value: an answer of 5 with 2 picked
                // shows 3.0. An empty original answer counts as 0.
                Double diff = dAnswer - Double.parseDouble(spinnerSelect.getSelectedItem().toString());
                message = question + "\n" + diff.toString();
                answerDiff = "Red";
            } else {
                // Picking the original value again withdraws that question's pending change, and
                // the save button is hidden once no changes remain.
                activity.answers.remove(answer_id);
                // dAnswer is a Double, so an original answer of 5 is shown as "5.0".
                message = question + "\n" + dAnswer;
                if (activity.answers.size() == 0) {
                    activity.saveButton.setVisibility(View.INVISIBLE);
                }
                answerDiff = "Black";
            }
            final Handler handler = new Handler();
            // The repaint runs 500 ms later on the main thread's Handler, after the dialog below
            // has been dismissed.
            handler.postDelayed(new SpinnerHighlightRunnable(this, message, answerDiff), 500);
            dialog.dismiss();
        }
    }

    /**
     * Closes the spinner dialog without touching answers or the row.
     */
    class SpinnerCancelListener implements View.OnClickListener {
        final ChecklistModerateActivity activity;
        final Dialog dialog;

        SpinnerCancelListener(ChecklistModerateActivity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /**
     * Repaints a row after a number pick, reading the activity and row position from the listener
     * that created it.
     */
    class NumberHighlightRunnable implements Runnable {
        final String message;
        final String answerDiff;
        final NumberPickListener callingObject;

        NumberHighlightRunnable(NumberPickListener callingObject, String message, String answerDiff) {
            this.callingObject = callingObject;
            this.message = message;
            this.answerDiff = answerDiff;
        }

        @Override
        public void run() {
            callingObject.activity.updateListItem(callingObject.responseIndex, message, answerDiff);
        }
    }

    /**
     * Handles Set in the number picker dialog: it records or withdraws a change for one answer_id
     * and schedules the row repaint.
     */
    class NumberPickListener implements View.OnClickListener {
        final ChecklistModerateActivity activity;
        final String answer_id;
        final String question;
        final Double dAnswer;
        final int responseIndex;
        final Dialog dialog;
        final NumberPicker numberPicker;

        NumberPickListener(ChecklistModerateActivity activity, NumberPicker numberPicker, Double dAnswer, String answer_id, String question, int responseIndex, Dialog dialog) {
            this.activity = activity;
            this.numberPicker = numberPicker;
            this.dAnswer = dAnswer;
            this.answer_id = answer_id;
            this.question = question;
            this.responseIndex = responseIndex;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            String message;
            String answerDiff;
            // The int value is compared with the unboxed Double. An answer of 5.0 with 5 picked
            // counts as unchanged; an answer of 7.9 with the maximum of 7 picked counts as a
            // change.
            if (numberPicker.getValue() != dAnswer) {
                // The pick is stored as integer text, for example "3", and later uploaded
                // unchanged.
                activity.answers.put(answer_id, numberPicker.getValue() + "");
                activity.saveButton.setVisibility(View.VISIBLE);
                // Unlike the spinner path, which shows the reduction, this row shows the newly
                // picked value.
                message = question + "\n" + numberPicker.getValue();
                answerDiff = "Red";
            } else {
                activity.answers.remove(answer_id);
                message = question + "\n" + dAnswer;
                if (activity.answers.size() == 0) {
                    activity.saveButton.setVisibility(View.INVISIBLE);
                }
                answerDiff = "Black";
            }
            final Handler handler = new Handler();
            handler.postDelayed(new NumberHighlightRunnable(this, message, answerDiff), 500);
            dialog.dismiss();
        }
    }

    /**
     * Closes the number dialog without touching answers or the row.
     */
    class NumberCancelListener implements View.OnClickListener {
        final ChecklistModerateActivity activity;
        final Dialog dialog;

        NumberCancelListener(ChecklistModerateActivity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }
}
