/*
 * Reads the three inputs and sends them as query parameters of one authorised GET. It then either
 * shows a status line in resultsText or hands the whole JSON response to DisplayFinesActivity, so
 * resultsText is where every outcome except a found list is reported.
 */
package za.co.brireria.vac;

import android.content.Intent;
import android.view.View;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

/**
 * Looks up the traffic fines of the vehicle, ID or driver's licence typed or scanned on TrafficActivity and lists
 * them in DisplayFinesActivity.
 */
public class LookupClickListener implements View.OnClickListener {
    private final TrafficActivity activity;

    public LookupClickListener(TrafficActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String registration = activity.registrationInput.getText().toString().trim();
        String idNumber = activity.idNumberInput.getText().toString().trim();
        String drivers = activity.driversInput.getText().toString().trim();
        // With all three fields blank no request is made. One filled field is enough, and the
        // blank ones are still sent as empty parameters.
        if (registration.isEmpty() && idNumber.isEmpty() && drivers.isEmpty()) {
            activity.resultsText.setText(R.string.trafficLookupEmpty);
            return;
        }
        // Shown at once while the request runs, and replaced by whichever callback below fires.
        activity.resultsText.setText(R.string.trafficLookupBusy);
        AndroidNetworking.get(Config.BASE_URL + "traffic/fines.json")
                .addQueryParameter("imei", Config.IMEI)
                .addQueryParameter("registration", registration)
                .addQueryParameter("id_number", idNumber)
                .addQueryParameter("drivers", drivers)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing "fines" key and an empty array both count as no fines, so the
                        // list screen is not opened.
                        if (response.optJSONArray("fines") == null || response.optJSONArray("fines").length() == 0) {
                            activity.resultsText.setText(R.string.trafficNoFines);
                            return;
                        }
                        // The busy text is cleared before the list screen opens, and the response
                        // goes to that screen as a string under "json_data".
                        activity.resultsText.setText("");
                        Intent intent = new Intent(activity, DisplayFinesActivity.class);
                        intent.putExtra("json_data", response.toString());
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onError(ANError error) {
                        // Any failure shows one generic message, and the error's details are not
                        // shown.
                        activity.resultsText.setText(R.string.trafficLookupFailed);
                    }
                });
    }
}
