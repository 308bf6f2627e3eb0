package za.co.brireria.vac.module.access;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import x0.g_2;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.AppResources.StringIds;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;

class UpdateCallback implements g_2 {

    final DetailActivity owner;

    UpdateCallback(final DetailActivity detailActivity) {
        owner = detailActivity;
    }

    @Override
    public void a(w0.a_2 anError) {
        DetailActivity.getNoticeText(owner).setTextColor(AppConfig.themeHelper.getErrorColor());

        AppConfig.themeHelper.setViewsEnabled(owner, new View[]{DetailActivity.getSubmitButton(owner)}, true);
        DetailActivity.getSubmitButton(owner).setText(StringIds.submit);

        String errorBody = owner.getString(StringIds.update_failed);
        try {
            JSONObject json = new JSONObject(anError.b());
            errorBody = json.getString("error");
        } catch (JSONException ex) {
            Log.e(AppConfig.TAG, "Error parsing error response" + ex.getMessage());
        }
        DetailActivity.getNoticeText(owner).setText(errorBody);
    }

    @Override
    public void b(JSONObject response) {
        Log.i(AppConfig.TAG, "loadDetails: " + response);
        if (!DetailActivity.getSkipExtra(owner) && (AppConfig.secondaryRequired || AppConfig.extraRequired || AppConfig.restricted || AppConfig.vehicleCheck || AppConfig.trailerExtra)) {
            Intent intent = new Intent(owner, ExtraActivity.class);
            intent.putExtra("log_id", DetailActivity.getLogId(owner));
            intent.putExtra("override_checklist_slug", DetailActivity.getOverrideChecklistSlug(owner));
            intent.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());
            owner.startActivity(intent);

            owner.finish();
        } else if (AppConfig.visitorRequired || AppConfig.passengerRequired) {
            Intent intent = new Intent(owner, UserInputActivity.class);
            intent.putExtra("log_id", DetailActivity.getLogId(owner));
            intent.putExtra("override_checklist_slug", DetailActivity.getOverrideChecklistSlug(owner));
            intent.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());
            owner.startActivity(intent);
            owner.finish();
        } else if (AppConfig.trailerCheckIn || AppConfig.trailerOverride) {
            Intent intent = new Intent(owner, CheckInTrailerActivity.class);
            intent.putExtra("log_id", DetailActivity.getLogId(owner));
            intent.putExtra("override_checklist_slug", DetailActivity.getOverrideChecklistSlug(owner));
            intent.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());

            owner.startActivity(intent);
            owner.finish();
        } else {


            if (AppConfig.checklistEnabled) {

                int randInteger = new Random().nextInt(1000) + 1;
                Log.i(AppConfig.TAG, "Random checklist setting: " + AppConfig.randomChecklist);
                Boolean doChecklist = !AppConfig.randomChecklist || randInteger >= 500;
                String chkList = "";

                if (!"".equals(DetailActivity.getOverrideChecklistSlug(owner)) && !"null".equals(DetailActivity.getOverrideChecklistSlug(owner)))
                    chkList = DetailActivity.getOverrideChecklistSlug(owner);
                else
                    chkList = AppConfig.defaultChecklistSlug;

                if (doChecklist && chkList != null && !chkList.isEmpty()) {
                    Intent checklist = new Intent(owner, SinglePageChecklistActivity.class);
                    checklist.putExtra("container", "VACin");
                    checklist.putExtra("instanceId", Long.parseLong(DetailActivity.getLogId(owner)));
                    checklist.putExtra("slug", chkList);
                    checklist.putExtra("attached", true);
                    checklist.putExtra("resumed", false);
                    checklist.putExtra("print_object", DetailActivity.getPrintObject(owner).toString());

                    owner.startActivity(checklist);
                    AppUtils.logChecklist("vac", DetailActivity.getLogId(owner), "in", chkList);
                    owner.finish();
                } else if (AppConfig.warnWithoutChecklist) {
                    DetailActivity.showWarning(owner);
                } else {
                    owner.showSuccess(owner.getString(StringIds.access_success));
                }

            } else {
                if (AppConfig.warnWithoutChecklist) {
                    DetailActivity.showWarning(owner);
                } else {
                    owner.showSuccess(owner.getString(StringIds.access_success));
                }
            }


        }
    }
}
