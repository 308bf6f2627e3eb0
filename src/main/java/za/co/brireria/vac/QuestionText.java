/*
 * Asks one free-text, numeric, date or time question and shows the answer in a tappable field. The
 * question_options extra picks what showInputDialog opens: a numeric or multi-line text prompt, or
 * a date or time picker. Each hands its result to a listener that holds this activity. The field's
 * click listener reopens input, and the submit listener stores the answer. Back either blocks
 * leaving a required question or saves "Not Answered".
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class QuestionText extends Activity {
    TextView answerView;
    String containerType;
    String containerId;
    String questionId;
    String localId;
    /**
     * Shared with the date and time listeners; it is set to the current moment each time a picker
     * opens and is read by updateDateField.
     */
    Calendar calendar;
    private Boolean required = false;
    private String questionText;
    private String questionOptions;

    final void showInputDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        EditText editText = new EditText(this);

        // "TEXT" and any unrecognised option both fall through to the text branch.
        switch (questionOptions) {
            case "NUMERIC":
                alert.setTitle(questionText);
                // Accepts digits with a decimal point.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                alert.setView(editText);
                alert.setPositiveButton("OK", new NumericOkListener(this, editText));
                alert.setNegativeButton("Cancel", new NumericCancelListener(this));
                alert.show();
                break;
            case "DATE":
                // The picker opens on the current date rather than on any earlier answer.
                calendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener date = new DateSetListener(this);
                new DatePickerDialog(QuestionText.this, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                // Tapping the answer field reopens the date picker with the same listener.
                answerView.setOnClickListener(new DateClickListener(this, date));
                break;
            case "TIME":
                calendar = Calendar.getInstance();
                TimePickerDialog.OnTimeSetListener time = new TimeSetListener(this);
                // The final true selects 24-hour mode, and the picker opens on the current time.
                new TimePickerDialog(QuestionText.this, time, calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), true).show();
                answerView.setOnClickListener(new TimeClickListener(this, time));
                break;
            case "TEXT":
            default:
                alert.setTitle(questionText);
                // The text box is prefilled with the current answer, so reopening edits that
                // answer instead of starting empty.
                editText.setText(answerView.getText().toString());
                editText.setGravity(Gravity.TOP);
                // Box height depends on the device: 1 line on an RG310, 5 lines on a small screen,
                // and 10 otherwise.
                if (AppConfig.deviceModel.equals("RG310")) {
                    editText.setLines(1);
                } else {
                    if (AppConfig.screenSize.equals("SMALL")) {
                        editText.setLines(5);
                    } else {
                        editText.setLines(10);
                    }
                }

                alert.setView(editText);
                alert.setPositiveButton("OK", new TextOkListener(this, editText));
                alert.setNegativeButton("Cancel", new TextCancelListener(this));
                alert.show();
                break;
        }
    }

    /**
     * Writes calendar as zero-padded year-month-day, e.g. the ninth of March shows as ...-03-09,
     * so calendar must first have been set by the date branch. The local format string shadows the
     * field of the same name, which stays unchanged.
     */
    final void updateDateField() {
        String questionOptions = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(questionOptions, Locale.ENGLISH);
        answerView.setText(sdf.format(calendar.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_text);

        Intent extras = getIntent();
        questionText = extras.getStringExtra("question_text");
        questionId = extras.getStringExtra("question_id");
        questionOptions = extras.getStringExtra("question_options");
        containerType = extras.getStringExtra("container_type");
        containerId = extras.getStringExtra("container_id");
        localId = extras.getStringExtra("local_id");
        required = extras.getBooleanExtra("required",false);
        TextView textText = (TextView) findViewById(R.id.question_text);
        Button submitButton = (Button) findViewById(R.id.submit);
        answerView = (TextView) findViewById(R.id.text_response);
        // The dialog opens before the click listener below is set, so on this first run
        // TextFieldClickListener replaces any date or time click listener set inside
        // showInputDialog.
        showInputDialog();

        textText.setText(questionText);

        // Set the submit listener
        submitButton.setOnClickListener(new TextSubmitListener(this));

        // Set back answer listener - to re-do the question
        answerView.setOnClickListener(new TextFieldClickListener(this));

    }

    @Override
    public void onBackPressed() {
        // A required question cannot be left with Back: the toast is shown and nothing is stored.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Store response
            String stamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            // An optional question left with Back is stored as "Not Answered" with type "text";
            // the helper is closed and RESULT_OK is returned.
            ChecklistDatabase cldb = new ChecklistDatabase(this);
            cldb.saveResponse(stamp, AppConfig.userId.toString(), AppConfig.checklistId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            cldb.close();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

}
