package za.co.brireria.vac.device.biorugged;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps the screen's ID number the one in the ID field. */
class IdNumberWatcher implements TextWatcher {

    private final MSM8909VerifyActivity activity;

    IdNumberWatcher(MSM8909VerifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.idNumber = s.toString();
    }
}
