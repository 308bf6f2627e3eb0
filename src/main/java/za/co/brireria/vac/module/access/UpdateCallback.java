/*
 * Handles the server's reply to a DetailActivity submit. On failure it re-enables the submit
 * button and shows an error. On success it picks the next screen from Config module flags, checked
 * in order: extra capture, then user input, then trailer check-in. Only when none of those apply
 * does it fall through to a checklist, a warning or the success message. Each forwarding branch
 * passes on the log id, the override checklist slug and the print object, then finishes the detail
 * screen.
 */
package za.co.brireria.vac.module.access;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import za.co.brireria.vac.R;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;


import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;

class UpdateCallback implements JSONObjectRequestListener {

    /**
     * All views and submitted data are read from this activity through DetailActivity's static
     * accessors.
     */
    final DetailActivity owner;

    UpdateCallback(final DetailActivity detailActivity) {
        owner = detailActivity;
    }

    @Override
    public void onError(ANError anError) {
        DetailActivity.getNoticeText(owner).setTextColor(Config.THEME.getError());

        // Re-enabling the button and restoring its label lets the user retry the same submit.
        Config.THEME.setButtonStates(owner, new View[]{DetailActivity.getSubmitButton(owner)}, true);
        DetailActivity.getSubmitButton(owner).setText(R.string.submit);

        // This default stays when the body is missing, is not JSON, or has no "error" key, since
        // getString throws JSONException in that case.
        String errorBody = owner.getString(R.string.update_failed);
        try {
            if (anError.getErrorBody() != null) {
                JSONObject json = new JSONObject(anError.getErrorBody());
                errorBody = json.getString("error");
            }
        } catch (JSONException ex) {
            Log.e(Config.TAG, "Error parsing error response" + ex.getMessage());
        }
        DetailActivity.getNoticeText(owner).setText(errorBody);
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.i(Config.TAG, "loadDetails: " + response);
        // The owner's skip flag bypasses the extra screen even when its modules are on, so control
        // falls through to the later branches.
        if (!DetailActivity.getSkipExtra(owner) && (Config.PHOTO_MODULE || Config.SADL_MODULE || Config.VAC_BARCODE_MODULE || Config.PASSENGER_IN_MODULE || Config.VAC_REQUIRES_REG_DRIVER)) {
            Intent intent = new Intent(owner, ExtraActivity.class);
            intent.putExtra("log_id", DetailActivity.getLogId(owner));
            intent.putExtra("override_checklist_slug", DetailActivity.getOverrideChecklistSlug(owner));
            intent.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());
            owner.startActivity(intent);

            // Finishing the detail screen keeps Back from returning to a form that was already
            // submitted.
            owner.finish();
        } else if (Config.USER_INPUT_MODULE || Config.VOICE_NOTE_MODULE) {
            Intent intent = new Intent(owner, UserInputActivity.class);
            intent.putExtra("log_id", DetailActivity.getLogId(owner));
            intent.putExtra("override_checklist_slug", DetailActivity.getOverrideChecklistSlug(owner));
            intent.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());
            owner.startActivity(intent);
            owner.finish();
        } else if (Config.VAC_TRAILER_IN_MODULE || Config.VAC_REGISTERED_REQUIRES_TRAILER_ENTRY_SCAN) {
            Intent intent = new Intent(owner, CheckInTrailerActivity.class);
            intent.putExtra("log_id", DetailActivity.getLogId(owner));
            intent.putExtra("override_checklist_slug", DetailActivity.getOverrideChecklistSlug(owner));
            intent.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());

            owner.startActivity(intent);
            owner.finish();
        } else {


            if (Config.VAC_QUESTION_MODULE) {

                // The value is 1 to 1000, and values of 500 or more are 501 of those 1000, so
                // random mode runs the checklist slightly more than half the time.
                int randInteger = new Random().nextInt(1000) + 1;
                Log.i(Config.TAG, "Random checklist setting: " + Config.VAC_RANDOM_CHECKLIST);
                Boolean doChecklist = !Config.VAC_RANDOM_CHECKLIST || randInteger >= 500;
                String chkList = "";

                // An override slug that is empty or the text "null" counts as absent, and the
                // configured default slug is used instead.
                if (!"".equals(DetailActivity.getOverrideChecklistSlug(owner)) && !"null".equals(DetailActivity.getOverrideChecklistSlug(owner)))
                    chkList = DetailActivity.getOverrideChecklistSlug(owner);
                else
                    chkList = Config.VAC_CHECKLIST_SLUG;

                if (doChecklist && chkList != null && !chkList.isEmpty()) {
                    Intent checklist = new Intent(owner, SinglePageChecklistActivity.class);
                    checklist.putExtra("container", "VACin");
                    // The log id must parse as a long here, or parseLong throws
                    // NumberFormatException.
                    checklist.putExtra("instanceId", Long.parseLong(DetailActivity.getLogId(owner)));
                    checklist.putExtra("slug", chkList);
                    checklist.putExtra("attached", true);
                    checklist.putExtra("resumed", false);
                    checklist.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());

                    owner.startActivity(checklist);
                    // Records the chosen slug against this log entry for the "in" direction.
                    Util.accessUpdateChecklistSlug("vac", DetailActivity.getLogId(owner), "in", chkList);
                    owner.finish();
                } else if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                    DetailActivity.showWarning(owner);
                } else {
                    owner.showSuccess(owner.getString(R.string.access_success));
                }

            } else {
                // Without the question module no checklist can run, so the requirement flag alone
                // decides between warning and success.
                if (Config.VAC_REQUIRE_SUCCESSFUL_CHECKLIST) {
                    DetailActivity.showWarning(owner);
                } else {
                    owner.showSuccess(owner.getString(R.string.access_success));
                }
            }


        }
    }
}
