/*
 * Shows a vehicle's details passed in as intent extras and warns when its licence expiry date has
 * passed. It also loads the lists used to describe the entry. The area and reason lists load at
 * start when their Globals switches are on; otherwise their labels and spinners are hidden.
 * Destinations are fetched for a chosen area, and destination numbers for a chosen destination.
 * Each request shows a progress dialog that is passed to both its success and error listener.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DetailActivity extends Activity {
    TextView detailsView,
        reasonLabel,
        debugView,
        destinationLabel;
    Button submitButton;
    Spinner reasonSpinner, areaSpinner, destinationSpinner, destinationNumberSpinner;
    ArrayList<String> areas;
    ArrayList<String> destinations;
    HashMap<String, String> queryParams = new HashMap<>();
    ImageView statusImage;
    String logId;
    Boolean dataLoaded = true;

    /**
     * Each loader follows the same steps: show a progress dialog, build the URL from
     * Globals.baseUrl with the device IMEI as a query parameter, and queue the request with two
     * listeners that both hold the dialog.
     */
    public void loadAreas() {
        // build the alert popup box
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Getting areas for entry...");
        dialog.show();
        // build the request to our server
        b.a.b.r queue = b.a.b.a.q.a(this);
        String url = Globals.baseUrl + "vac/areas.json?imei=" + Globals.imei;
        b.a.b.a.m request = new b.a.b.a.m(0, url, null,
            new AreasResponseListener(this, dialog),  new AreasErrorListener(this, dialog));
        queue.a(request);
    }

    public void loadDestinationNumbers(String destination) {
        // build the alert popup box
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Getting destinations for entry...");
        dialog.show();
        // url encode the destination
        try {
            // Encoded because the value becomes a path segment, e.g. "North Gate" becomes
            // "North+Gate"; if encoding failed, the raw value would be used.
            destination = URLEncoder.encode(destination, "UTF-8");
        } catch (UnsupportedEncodingException e) {
           Log.e(Globals.logTag, "UnsupportedEncodingException");
        }
        // build the request to our server
        b.a.b.r queue = b.a.b.a.q.a(this);
        String url = Globals.baseUrl + "vac/destination_numbers.json/" + destination + "?imei=" + Globals.imei;
        b.a.b.a.m request = new b.a.b.a.m(0, url, null,
            new DestinationNumbersResponseListener(this, dialog),  new DestinationNumbersErrorListener(this, dialog));
        queue.a(request);
    }

    public void loadReasons() {
        // build the alert popup box
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Getting reasons for entry...");
        dialog.show();
        // build the request to our server
        b.a.b.r queue = b.a.b.a.q.a(this);
        String url = Globals.baseUrl + "vac/reasons.json?imei=" + Globals.imei;
        b.a.b.a.m request = new b.a.b.a.m(0, url, null,
            new ReasonsResponseListener(this, dialog),  new ReasonsErrorListener(this, dialog));
        queue.a(request);
    }

    public void loadDestinations(String area) {
        // build the alert popup box
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Getting destinations for entry...");
        dialog.show();
        // url encode the area
        try {
            area = URLEncoder.encode(area, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Globals.logTag, "UnsupportedEncodingException");
        }
        // build the request to our server
        b.a.b.r queue = b.a.b.a.q.a(this);
        String url = Globals.baseUrl + "vac/destinations.json/" + area + "?imei=" + Globals.imei;
        b.a.b.a.m request = new b.a.b.a.m(0, url, null,
            new DestinationsResponseListener(this, dialog),  new DestinationsErrorListener(this, dialog));
        queue.a(request);
    }

    @Override
    public void onBackPressed() {
        // Back only shows a toast near the top, so the user has to leave through the screen's exit
        // or submit buttons.
        Toast toast = Toast.makeText(this,
            "Please use the in app navigation", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 20, 400);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // load the result image
        statusImage = (ImageView) findViewById(R.id.status);
        // load the details
        detailsView = (TextView) findViewById(R.id.details);
        debugView = (TextView) findViewById(R.id.debug);
        // reason dropdown
        reasonLabel = (TextView) findViewById(R.id.reason_label);
        destinationLabel = (TextView) findViewById(R.id.destination_label);
        reasonSpinner = (Spinner) findViewById(R.id.reason);
        areaSpinner = (Spinner) findViewById(R.id.area);
        destinationSpinner = (Spinner) findViewById(R.id.destination);
        destinationNumberSpinner = (Spinner) findViewById(R.id.destination_number);

        // quick alias for the submit button
        submitButton = (Button) findViewById(R.id.submit);
        Button exitButton = (Button) findViewById(R.id.exit);

        //  get the log details
        Intent intent = getIntent();
        String registration = intent.getStringExtra("registration");
        String make = intent.getStringExtra("make");
        String model = intent.getStringExtra("model");
        String colour = intent.getStringExtra("colour");
        String expiryDate = intent.getStringExtra("expiry");
        logId = intent.getStringExtra("log_id");

        // check expiry date validity
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date today = new Date();
        try {
            // The expiry parses as midnight at the start of that day, so any moment on the expiry
            // day itself already counts as expired. A date that fails to parse only logs a stack
            // trace and shows no warning.
            Date expiry = format.parse(expiryDate);
            if (today.after(expiry)) {
                detailsView.setTextColor(0xFFFF0000);
                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle("Warning");
                alert.setMessage("Vehicle license has expired.");
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new ExpiryDialogOkListener(this));
                alert.show();
                // The countdown timer receives the alert itself, with a 3000 ms total and a 1000
                // ms tick.
                new ExpiryCountdownTimer(this, 3000, 1 * 1000, alert).start();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // use a resource string with replaced placeholders
        detailsView.setText(getApplicationContext()
            .getString(R.string.car_details, registration, colour, make, model, expiryDate));
        // hide development irrelevant data
        if (Globals.environment.equals(Globals.productionEnvironment))
            debugView.setVisibility(View.GONE);

        // only load areas if needed
        if (Globals.areasEnabled)
            loadAreas();
        else {
            // hide the area and destination spinners
            destinationLabel.setVisibility(View.GONE);
            areaSpinner.setVisibility(View.GONE);
            destinationSpinner.setVisibility(View.GONE);
            destinationNumberSpinner.setVisibility(View.GONE);
        }

        // only load reasons if needed
        if (Globals.reasonsEnabled)
            loadReasons();
        else {
            reasonLabel.setVisibility(View.GONE);
            reasonSpinner.setVisibility(View.GONE);
        }
        // set callbacks in "order" i.e. the order which the user goes through them
        areaSpinner.setOnItemSelectedListener(new AreaSelectedListener(this));
        // loadDestinations takes an area and loadDestinationNumbers takes a destination, matching
        // the spinner order of area, destination, then number.
        destinationSpinner.setOnItemSelectedListener(new DestinationSelectedListener(this));
        destinationNumberSpinner.setOnItemSelectedListener(new DestinationNumberSelectedListener(this));
        submitButton.setOnClickListener(new DetailSubmitClickListener(this));
        exitButton.setOnClickListener(new DetailExitClickListener(this));
    }
}
