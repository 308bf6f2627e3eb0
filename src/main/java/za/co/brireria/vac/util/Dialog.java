package za.co.brireria.vac.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import za.co.brireria.vac.R;

/**
 * The app's dialogs: progress, confirm, information, text input, scan-or-type, ID number and a
 * single-choice list. Answers come back through the callbacks on the main thread.
 */
public class Dialog {

    public interface Callback<T> {
        void onResult(T result);
    }

    public interface ChoiceCallback {
        void onChoice(int id, String label);
    }

    /** An entry of {@link #choiceDialog}. */
    public static class Choice {
        /**
         * -1 is what a dismissed choiceDialog reports, so an entry with id -1 cannot be told apart
         * from a cancel.
         */
        public final int id;
        public final String label;

        public Choice(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /** What {@link #getIdNumber} returns: the typed number and the document kind picked. */
    public static class IdData {
        public final String idNumber;
        public final String idType;

        IdData(String idNumber, String idType) {
            this.idNumber = idNumber;
            this.idType = idType;
        }
    }

    /** A spinner with a message; the caller shows and dismisses it. */
    public static AlertDialog progressDialog(Context context, String message) {
        // Not cancelable: back does not close it; only the caller's dismiss does.
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(30, 0, 0, 0);
        layout.addView(text);
        return new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
    }

    /** Yes / No; the callback gets true for yes and false for no or back. */
    public static void confirmDialog(Context context, String title, String message, Callback<Boolean> callback) {
        // The callback runs once: the buttons and back each report a single answer.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (d, w) -> callback.onResult(true))
                .setNegativeButton(R.string.no, (d, w) -> callback.onResult(false))
                .setOnCancelListener(d -> callback.onResult(false))
                .show();
    }

    /** A message with an OK button. */
    public static AlertDialog infoDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (d, w) -> d.dismiss())
                .show();
    }

    /**
     * A text field of the kind "number"/"numeric", "phone" or text, filled with currentText; the
     * callback gets the typed text, or "" on cancel.
     */
    public static void getText(Context context, String title, String message, String type, String currentText, Callback<String> callback) {
        EditText input = new EditText(context);
        // A null type is treated as plain text; switching on a null String would throw.
        switch (type == null ? "" : type) {
            case "number":
            case "numeric":
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "phone":
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            default:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
        }
        input.setText(currentText);
        // The text is trimmed, so an answer of only spaces arrives as "", the same as a cancel.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(R.string.ok, (d, w) -> callback.onResult(input.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, (d, w) -> callback.onResult(""))
                .setOnCancelListener(d -> callback.onResult(""))
                .show();
    }

    /** Asks whether to scan or type; the callback gets "scan" or "manual". */
    public static void scanOrManualDialog(Context context, Callback<String> callback) {
        // There is no cancel listener: closing it with back calls no callback at all.
        new AlertDialog.Builder(context)
                .setTitle(R.string.scan_or_type)
                .setPositiveButton(R.string.scan, (d, w) -> callback.onResult("scan"))
                .setNegativeButton(R.string.type_in, (d, w) -> callback.onResult("manual"))
                .show();
    }

    /** An ID or passport number typed in; the callback gets it ("" on cancel) with its kind. */
    public static void getIdNumber(Context context, Callback<IdData> callback) {
        // Index 0 is the ID number and index 1 the passport number. This order is what picked
        // indexes.
        String[] types = {context.getString(R.string.id_num), context.getString(R.string.passport_num)};
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // An array so the lambdas can change it. It starts at 0, matching the preselected item.
        final int[] picked = {0};
        // As with scanOrManualDialog, back closes the dialog without a callback.
        new AlertDialog.Builder(context)
                .setTitle(R.string.enter_id_number)
                .setSingleChoiceItems(types, 0, (d, w) -> picked[0] = w)
                .setView(input)
                .setPositiveButton(R.string.ok, (d, w) -> callback.onResult(new IdData(input.getText().toString().trim(), types[picked[0]])))
                .setNegativeButton(R.string.cancel, (d, w) -> callback.onResult(new IdData("", types[picked[0]])))
                .show();
    }

    /** Picks one entry; the callback gets its id and label, or -1 and "" when dismissed. */
    public static void choiceDialog(Context context, String title, List<Choice> choices, ChoiceCallback callback) {
        // Labels keep the order of choices, so the tapped index w maps back to choices.get(w).
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = choices.get(i).label;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(labels, (d, w) -> callback.onChoice(choices.get(w).id, choices.get(w).label))
                .setNegativeButton(R.string.cancel, (d, w) -> callback.onChoice(-1, ""))
                .setOnCancelListener(d -> callback.onChoice(-1, ""))
                .show();
    }
}
