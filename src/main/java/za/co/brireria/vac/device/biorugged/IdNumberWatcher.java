/*
 * Passes the ID field's whole text to a consumer after every edit, so the screen's ID number
 * always equals the field's content.
 */
package za.co.brireria.vac.device.biorugged;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

/** Keeps the screen's ID number the one in the ID field. */
class IdNumberWatcher implements TextWatcher {

    private final Consumer<String> idNumber;

    IdNumberWatcher(MSM8909VerifyActivity activity) {
        // Shortcut for the verify screen; subclasses pass their own setter to the other
        // constructor.
        this(idNumber -> activity.idNumber = idNumber);
    }

    IdNumberWatcher(Consumer<String> idNumber) {
        this.idNumber = idNumber;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every change with the full text, including the empty string once the field is
        // cleared.
        idNumber.accept(s.toString());
    }
}
