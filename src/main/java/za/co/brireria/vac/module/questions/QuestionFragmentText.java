/*
 * A question fragment whose answer is entered into a text view, with the input style chosen by the
 * question_options argument. "NUMERIC" opens a signed decimal number field in a dialog, "DATE" a
 * date picker that writes yyyy-MM-dd, and "TIME" a 24-hour picker that writes HH:mm. Any other
 * value opens a multi-line text dialog prefilled with the current answer. onCreateView reads the
 * arguments and wires a tap on the text view to showDialog. getResponse reads back whatever the
 * text view shows.
 */
package za.co.brireria.vac.module.questions;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;

public class QuestionFragmentText extends Fragment {

    TextView question;
    TextView textBox;
    String response;
    String questionText;
    String question_id;
    String container_id;
    View view;
    /**
     * Shared between the picker listener and the replacement tap handler, so a reopened date or
     * time picker starts at the last chosen value.
     */
    private Calendar cal;
    String question_options;
    Boolean required = false;
    ConstraintLayout cLayout;

    /**
     * Only "index" is put in the arguments. The keys onCreateView reads fall back to their
     * defaults, so question_options becomes "Not set!", which showDialog handles as free text.
     */
    public static QuestionFragmentText newInstance(int index) {
        QuestionFragmentText f = new QuestionFragmentText();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_question_text, container, false);

        question = view.findViewById(R.id.question_text);
        textBox = view.findViewById(R.id.response);
        cLayout = view.findViewById(R.id.cLayout);

        // If there is no arguments Bundle, the NullPointerException is logged here and the fields
        // keep their earlier values.
        try {
            questionText = getArguments().getString("question", "Not set!");
            String odd_even = getArguments().getString("odd_even", "odd");
            question_id = getArguments().getString("question_id", "Not set!");
            container_id = getArguments().getString("container_id", "Not set!");
            question_options = getArguments().getString("question_options", "Not set!");
            required = getArguments().getBoolean("required", false);
            Html.fromHtml(question_options);

            setBackground(odd_even);
            setQuestionText(Html.fromHtml(questionText).toString());
        } catch (NullPointerException npe) {
            Log.e(Config.TAG, "Exception occurred", npe);
        }

        // This is placed after the try block, so the tap handler is attached whether or not the
        // arguments could be read.
        textBox.setOnClickListener(v -> showDialog());

        return view;
    }

    private void setBackground(String layout) {
        if (layout.equals("even")) {
            cLayout.setBackgroundResource(R.drawable.layout_even_border);
        } else {
            cLayout.setBackgroundResource(R.drawable.layout_odd_border);
        }
    }

    private void setQuestionText(String questionText) {
        question.setText(questionText);
    }

    /**
     * The response is whatever the text box shows; null while it is empty.
     */
    public String getResponse() {
        // Stores the text in response as well, so the field holds the last text read.
        response = textBox.getText().toString();
        return response.isEmpty() ? null : response;
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        // A String switch compares with equals, so matching is case-sensitive; for example,
        // "numeric" falls through to the free-text case.
        switch (question_options) {
            case ("NUMERIC"):
                builder.setTitle(questionText);
                // Set up the input
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                builder.setView(input);
                // Set up the buttons
                builder.setPositiveButton("OK", (dialog, which) -> textBox.setText(input.getText().toString()));
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                builder.show();
                break;
            case ("DATE"): {

                // On the first tap the picker starts at the current date and time.
                cal = Calendar.getInstance();

                // Both the picker and Calendar count months from zero, so the month passes
                // straight through. The formatter then prints months from one: month 0 with day 5
                // gives MM "01" and dd "05".
                final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    String myFormat = "yyyy-MM-dd";
                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);

                    textBox.setText(sdf.format(cal.getTime()));
                };

                // The picker opens immediately for the tap that called showDialog.
                new DatePickerDialog(getActivity(), date, cal
                        .get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();

                // Replaces the text view's tap handler. Later taps reopen only the date picker,
                // starting from cal, instead of going through showDialog again.
                textBox.setOnClickListener(v -> new DatePickerDialog(getActivity(), date, cal
                        .get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show());

                break;
            }
            case ("TIME"): {
                cal = Calendar.getInstance();

                // %02d pads each part to two digits: hour 7 and minute 5 give "07:05".
                final TimePickerDialog.OnTimeSetListener time = (view, hour, min) -> {
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, min);

                    StringBuilder strBuf = new StringBuilder();
                    strBuf.append(String.format(Locale.ENGLISH, "%02d", hour));
                    strBuf.append(":").append(String.format(Locale.ENGLISH, "%02d", min));

                    textBox.setText(strBuf);
                };

                // The final true selects the 24-hour clock, matching the HH:mm text written by the
                // listener.
                new TimePickerDialog(getActivity(), time, cal
                        .get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();

                // As with DATE, later taps go straight to the time picker, starting at the last
                // chosen time.
                textBox.setOnClickListener(v -> new TimePickerDialog(getActivity(), time, cal
                        .get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show());
                break;
            }
            default:
                builder.setTitle(questionText);
                // Prefilling lets the user edit the existing answer rather than retype it.
                input.setText(textBox.getText().toString());

                input.setGravity(Gravity.TOP);

                // The line count sets the dialog's height: 1 line on device "RG310", otherwise 5
                // lines for a "SMALL" screen and 10 for any other.
                if (Config.DEVICE.equals("RG310")) {
                    input.setLines(1);
                } else {
                    if (Config.SCREEN_SIZE.equals("SMALL")) {
                        input.setLines(5);
                    } else {
                        input.setLines(10);
                    }
                }

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton("OK", (dialog, which) -> textBox.setText(input.getText().toString()));
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                builder.show();
        }
    }

}
