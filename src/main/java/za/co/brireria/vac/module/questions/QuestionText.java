/*
 * Collects a free-text, numeric, date or time answer to one question and returns it to the calling
 * screen. onCreate reads the intent extras, themes the screen, decides whether to show the attach
 * button, wires the listeners and then opens the input dialog at once. showInputDialog picks the
 * editor from question_options, and every editor writes into answerView, which holds the only copy
 * of the answer. Submit returns that text with RESULT_OK. The attach button asks for confirmation
 * and returns it under result code 5000. Back returns "Not Answered" unless the question is
 * required.
 */
package za.co.brireria.vac.module.questions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Html;

public class QuestionText extends Activity {

    /**
     * Read from the "required" extra; when true, submit rejects a blank answer and back is refused
     * with a toast.
     */
    private Boolean required = false;
    /**
     * Shows the current answer; every editor writes into it and both submit and discard read from
     * it.
     */
    private TextView answerView;
    private String questionText;
    private String questionOptions;
    /**
     * Created fresh by the DATE and TIME branches of showInputDialog, so it is null until one of
     * them runs; pickers reopened by tapping the answer start from the last value chosen.
     */
    private Calendar calendar;

    /**
     * A blank or whitespace-only answer on a required question shows a toast and reopens the
     * editor; otherwise the untrimmed text is returned.
     */
    private void submitAnswer(View v) {
        if (answerView.getText().toString().trim().isEmpty() && required) {
            Util.toastie(QuestionText.this, getString(R.string.msgFieldRequired));
            showInputDialog();
        } else {
            Intent i = new Intent();
            i.putExtra("response", answerView.getText().toString());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Both dialog buttons share this listener, so only the positive button acts; the current
     * answer goes back under the custom result code 5000 instead of RESULT_OK.
     */
    private void onDiscardClicked(DialogInterface d, int w) {
        if (w != DialogInterface.BUTTON_POSITIVE) return;
        Intent i = new Intent();
        i.putExtra("response", answerView.getText().toString());
        setResult(5000, i);
        finish();
    }

    private void showExitDialog(View v) {
        DialogInterface.OnClickListener listener = (d, w) -> onDiscardClicked(d, w);
        new AlertDialog.Builder(this)
                .setMessage(R.string.msgConfirmDiscard)
                .setPositiveButton(R.string.btnYes, listener)
                .setNegativeButton(R.string.btnNo, listener)
                .show();
    }

    private void openEditor(View v) {
        showInputDialog();
    }

    /**
     * Copies the dialog text into the answer view; the dialog and button arguments are there only
     * to fit the listener signature.
     */
    private void saveText(EditText input, DialogInterface d, int w) {
        answerView.setText(input.getText().toString());
    }

    /**
     * Same body as saveText; the numeric input type set on the EditText governs what can be typed,
     * not what is stored.
     */
    private void saveNumeric(EditText input, DialogInterface d, int w) {
        answerView.setText(input.getText().toString());
    }

    /**
     * Calendar months are zero-based, as DatePickerDialog reports them, so m is stored unchanged;
     * e.g. the third month arrives as m = 2 and updateDateField prints it as 03.
     */
    private void onDateChosen(DatePicker view, int y, int m, int d) {
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DATE, d);
        updateDateField();
    }

    private void showDatePicker(android.app.DatePickerDialog.OnDateSetListener listener, View v) {
        new DatePickerDialog(QuestionText.this, listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)).show();
    }

    /**
     * Writes 24-hour time with two-digit fields, e.g. h = 7, m = 5 gives 07:05; the date part of
     * calendar is left as it was.
     */
    private void onTimeChosen(TimePicker view, int h, int m) {
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        String time = String.format(Locale.ENGLISH, "%02d", h) + ":" +
                String.format(Locale.ENGLISH, "%02d", m);
        answerView.setText(time);
    }

    /**
     * The final true selects a 24-hour picker, matching the HH:mm text that onTimeChosen writes.
     */
    private void showTimePicker(TimePickerDialog.OnTimeSetListener listener, View v) {
        new TimePickerDialog(QuestionText.this, listener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true).show();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showInputDialog() {
        AlertDialog.Builder builder;
        TimePickerDialog.OnTimeSetListener timeDialog;
        android.app.DatePickerDialog.OnDateSetListener dateDialog;
        EditText input;

        // questionOptions must be non-null here, since switching on a null String throws; any
        // value other than NUMERIC, DATE or TIME falls through to the free-text editor.
        switch (questionOptions) {
            case "NUMERIC":
                builder = new AlertDialog.Builder(QuestionText.this);
                builder.setTitle(Html.decode(questionText));

                input = new EditText(QuestionText.this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                builder.setView(input);

                builder.setPositiveButton("OK", (d, w) -> saveNumeric(input, d, w));
                builder.setNegativeButton("Cancel", (d, w) -> d.cancel());
                builder.show();
                break;

            case "DATE":
                // Starts from the current date and time, so the first picker opens on today.
                calendar = Calendar.getInstance();

                dateDialog = (view, y, m, d) -> onDateChosen(view, y, m, d);

                new DatePickerDialog(QuestionText.this, dateDialog,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)).show();

                // Replaces the tap-to-edit listener set in onCreate, so later taps reopen the
                // picker instead of a text dialog.
                answerView.setOnClickListener(v -> showDatePicker(dateDialog, v));
                break;

            case "TIME":
                calendar = Calendar.getInstance();

                timeDialog = (view, h, m) -> onTimeChosen(view, h, m);

                new TimePickerDialog(QuestionText.this, timeDialog,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), true).show();

                answerView.setOnClickListener(v -> showTimePicker(timeDialog, v));
                break;

            default:
                builder = new AlertDialog.Builder(QuestionText.this);
                builder.setTitle(Html.decode(questionText));

                input = new EditText(QuestionText.this);
                // Prefilled with the current answer, so reopening the editor, e.g. after a
                // rejected submit, edits the answer rather than replacing it.
                input.setText(answerView.getText().toString());
                input.setGravity(Gravity.TOP);
                // The filter caps the text at 1000 characters; anything typed or pasted beyond
                // that is cut off.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

                // The visible line count depends on the device configuration: 1 line on the RG310
                // device, 5 on small screens and 6 otherwise.
                if (Config.DEVICE.equals("RG310"))
                    input.setLines(1);
                else if (Config.SCREEN_SIZE.equals("SMALL"))
                    input.setLines(5);
                else
                    input.setLines(6);

                builder.setView(input);

                builder.setPositiveButton(R.string.btnOk, (d, w) -> saveText(input, d, w));
                builder.setNegativeButton(R.string.btnCancel, (d, w) -> d.cancel());
                builder.show();
                break;
        }
    }

    /**
     * Uses a fixed English locale so the digits and field order stay yyyy-MM-dd whatever the
     * device locale is.
     */
    private void updateDateField() {
        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        answerView.setText(sdf.format(calendar.getTime()));
    }

    @Override
    public void onBackPressed() {
        // Back is refused on required questions; otherwise the literal "Not Answered" is returned
        // and anything typed is dropped.
        if (required)
            Util.toastie(QuestionText.this, getString(R.string.msgFieldRequired));
        else {
            Intent i = new Intent();
            i.putExtra("response", "Not Answered");
            setResult(RESULT_OK, i);
            QuestionText.this.finish(); // same thing as the back button
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_text);

        boolean attached;
        String containerType;

        Intent intent = getIntent();
        containerType = intent.getStringExtra("container_type");
        questionText = intent.getStringExtra("questionText");
        questionOptions = intent.getStringExtra("question_options");
        required = intent.getBooleanExtra("required", false);
        attached = intent.getBooleanExtra("attached", false);

        TextView title = findViewById(R.id.questionTitle);
        Button submitButton = findViewById(R.id.submitButton);
        ImageButton attachFile = findViewById(R.id.attachButton);
        answerView = findViewById(R.id.answerField);

        // Apply Theme
        Config.THEME.setTextColours(QuestionText.this,
                new View[]{title});
        Config.THEME.setButtonStates(QuestionText.this,
                new View[]{attachFile, submitButton}, true);

        // set message, buttons visibility and theme
        attachFile.setVisibility(View.GONE);
        // Checklists show the attach button only when saving is allowed and the question is not
        // already attached; incidents show it whenever saving is allowed.
        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attached)
            attachFile.setVisibility(View.VISIBLE);
        else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING)
            attachFile.setVisibility(View.VISIBLE);

        title.setText(Html.decode(questionText));

        submitButton.setOnClickListener(this::submitAnswer);
        attachFile.setOnClickListener(this::showExitDialog);
        answerView.setOnClickListener(this::openEditor);

        // Opens the editor straight away, so the user lands in the input dialog rather than on the
        // bare screen.
        showInputDialog();
    }
}
