/*
 * Drives a two-tap clocking sequence and reports each outcome aloud through text-to-speech.
 * startClocking resolves the first tag's type and arms a clock-in with that tag's id. The type
 * comes from the "Tags" shared-preferences cache, or from a server lookup on a cache miss.
 * switchDirection toggles between in and out. sendClock then resolves the second (user) tag and
 * posts the clocking, either as one strict multipart request or as new.json followed by
 * update.json. clockId, userId, direction, LAST_TAGGED and the in/out flags are shared between
 * these calls and their asynchronous callbacks. startClocking must precede sendClock, because a
 * zero clockId makes the user-tag step speak the invalid-clock-tag message.
 */
package za.co.brireria.vac;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Clocking {
    /**
     * Id of the accepted clock tag. 0 means none is armed, and the user-tag step then refuses to
     * post.
     */
    private int clockId = 0;
    private int userId = 0;
    /**
     * Time in ms of the last accepted clock tag or successful clocking. 0 means nothing is
     * pending, and inProgress then returns false.
     */
    private long LAST_TAGGED = 0;
    /**
     * Type of the last clock-tag lookup. It holds "Verifying" while a server lookup is running.
     */
    private String tagType = "";
    /**
     * Type of the last user-tag lookup. It holds "Verifying" while a server lookup is running, and
     * sendClock stops early in that case.
     */
    private String userTag = "";
    /**
     * Either "in" or "out", derived from CLOCK_IN_IN_PROGRESS when the user tag is processed. Both
     * posting paths send it.
     */
    private String direction = "";
    /**
     * startClocking sets only the in flag. switchDirection leaves exactly one of the two flags
     * true.
     */
    private boolean CLOCK_IN_IN_PROGRESS = false;
    private boolean CLOCK_OUT_IN_PROGRESS = false;
    /**
     * These three flags go into the strict request as the text of their Boolean values.
     */
    private Boolean photoVerified = false;
    private Boolean biometricVerified = false;
    private Boolean photoMismatch = false;
    /**
     * Sent as the photo[] multipart parts, with type image/jpeg, in the strict request.
     */
    private final List<File> photos_c = new ArrayList<>();
    private final Context appContext;
    private TextToSpeech tts;

    public Clocking(Context context) {
        appContext = context;
        // The listener runs only after the engine is bound, so tts is already assigned when the
        // lambda uses it. The status argument is not checked.
        this.tts = new TextToSpeech(context, status -> {
            // TTS initializes asynchronously
            tts.setLanguage(Locale.UK);
            // UK locale and a 0.7 rate are defaults. Every branch below replaces the locale, but
            // only the last branch changes the rate: "fr" ends as French at 0.7, and any other
            // code ends as US at 0.8.
            tts.setSpeechRate((float) 0.7);
            if (Config.LANGUAGE_CODE.equals("fr")) {
                tts.setLanguage(Locale.FRENCH);
            } else if (Config.LANGUAGE_CODE.equals("pt")) {
                tts.setLanguage(new Locale("pt"));
            } else {
                tts.setLanguage(Locale.US);
                tts.setSpeechRate((float) 0.8);
            }
            // On this device model the rate becomes 1.1, whatever the language.
            if (Config.DEVICE.equals("k61v1_32_bsp_1g")){
                tts.setSpeechRate((float) 1.1);
            }
        });
    }

    /**
     * On a cache miss, getTagType only starts a lookup and returns "Verifying". The lookup
     * callback later applies the same accept/reject logic, so nothing is done here in that case.
     */
    public void startClocking(int tTag) throws InterruptedException {
        getTagType(String.valueOf(tTag));
        if (tagType.equals("Verifying")) {
            // tag is still being verified with the server
        }
        else if (!tagType.equals("Clock Tag")) {
            // A tag of any other type clears the armed clock, so a following user tag is refused.
            speak(appContext.getString(R.string.invalid_tag));
            CLOCK_IN_IN_PROGRESS = false;
            clockId = 0;
        } else {
            CLOCK_IN_IN_PROGRESS = true;
            clockId = tTag;
            speak(appContext.getString(R.string.clocking_in));
            // Stamping the time opens the CLOCK_INTERVAL window that inProgress checks.
            LAST_TAGGED = System.currentTimeMillis();
        }
    }

    /**
     * If neither flag is set, for example after cancel, this arms a clock-in. LAST_TAGGED is
     * untouched, so toggling does not extend the window.
     */
    public void switchDirection() {
        if (CLOCK_IN_IN_PROGRESS) {
            speak(appContext.getString(R.string.clocking_out));
            CLOCK_IN_IN_PROGRESS = false;
            CLOCK_OUT_IN_PROGRESS = true;
        } else {
            speak(appContext.getString(R.string.clocking_in));
            CLOCK_IN_IN_PROGRESS = true;
            CLOCK_OUT_IN_PROGRESS = false;
        }
    }

    /**
     * Example: with CLOCK_INTERVAL 10000 and a tag at t=100000, a call at t=105000 returns the
     * flags, but a call at t=111000 cancels the sequence and returns false. Calling this method
     * can therefore reset state.
     */
    public boolean inProgress() {
        if (LAST_TAGGED == 0) return false;
        long time = System.currentTimeMillis();

        // We check if clock is in progress
        if (LAST_TAGGED > (time - Config.CLOCK_INTERVAL)) {
            return CLOCK_IN_IN_PROGRESS || CLOCK_OUT_IN_PROGRESS;
        } else {
            // cancel the clock in progress because it's old
            cancel();
            return false;
        }
    }

    /**
     * tagType, userTag and the verification flags are left as they are.
     */
    public void cancel() {
        LAST_TAGGED = 0;
        CLOCK_IN_IN_PROGRESS = false;
        CLOCK_OUT_IN_PROGRESS = false;
        clockId = 0;
        userId = 0;
        direction = "";
    }

    void sendClock(int tTag) {
        checkUserTag(String.valueOf(tTag));
        // On a cache miss, the checkUserTag callback continues into the same branch below, so
        // returning here prevents a second post.
        if (userTag.equals("Verifying")) return;
        if (Config.CLOCKING_STRICT_WORKFLOW) {
            createOnServer(tTag);
        } else {
            userTagProcess(tTag);
        }
    }

    void userTagProcess(int tTag) {
        if (!userTag.equals("User Access Card")) {
            speak(appContext.getString(R.string.invalid_tag));
            return;
        }
        // Requires a clock tag armed earlier by startClocking or the lookup callback.
        if (clockId ==0){
            speak(appContext.getString(R.string.invalid_clock_tag));
            return;
        }
        // Stored in the field because updateClock reads userId later, from its own network call.
        userId = tTag;
        // Anything other than an armed clock-in counts as "out", including when neither flag is
        // set.
        if(CLOCK_IN_IN_PROGRESS)
        {
            direction ="in";
        }
        else {
            direction = "out";
        }
        String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        String url = Config.BASE_URL + "clocking/new.json";
        // Non-strict flow is two calls: new.json returns a log_id, then updateClock attaches the
        // user tag to that log. Errors on either call are logged and spoken.
        AndroidNetworking.post(url)
                .addBodyParameter("timezone", TimeZone.getDefault().getID())
                .addBodyParameter("timestamp", timestamp)
                .addBodyParameter("gps_long", Config.GPS_LONG.toString())
                .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
                .addBodyParameter("direction", direction)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("tag_id", String.valueOf(clockId))
                .addBodyParameter("sim_card_id", Config.SIM_ID)
                .addBodyParameter("version", Config.APP_VERSION)
                .addBodyParameter("batt_lvl", String.valueOf(Config.BATT_LVL))
                .setPriority(Priority.HIGH)                    .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without log_id throws JSONException, so no update is sent
                            // and nothing is spoken.
                            String log_id = response.getString("log_id");
                            // The callback passes the current field value of direction, which
                            // updateClock uses in its spoken confirmation.
                            updateClock(log_id, direction);
                        } catch (JSONException e) {
                            Log.e("TAG", Objects.requireNonNull(e.getMessage()));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("TAG","error "+error);
                        Util.resolveANError(error, "POST", url);
                        speak("Unknown error occurred");
                    }
                });
    }

    /**
     * tag_id is taken from the userId field at call time, so a cancel before this point would send
     * 0.
     */
    void updateClock(String log_id, String direction) {
        String url = Config.BASE_URL + "clocking/update.json";
        AndroidNetworking.post(url)
                .addBodyParameter("imei", Config.IMEI)
                .addBodyParameter("log_id", log_id)
                .addBodyParameter("tag_id", String.valueOf(userId))
                .addBodyParameter("version", Config.APP_VERSION)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        speak(appContext.getString(R.string.clocked_successfully, direction));
                        // Success refreshes the window while the in/out flags stay set, so
                        // inProgress stays true for another CLOCK_INTERVAL.
                        LAST_TAGGED = System.currentTimeMillis();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("TAG","error "+error);
                        Util.resolveANError(error, "POST", url);
                        speak("Unknown error occurred");
                    }
                });

    }

    /**
     * Mode 0 is a private preferences file. Clock and user tags share the same cache, keyed by tag
     * id.
     */
    public void getTagType(String id) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("Tags", 0);
        tagType = sharedPreferences.getString(id, null);
        if (tagType == null) {
            speak(appContext.getString(R.string.verifying_tag));
            tagType = "Verifying";
            // The lookup is authorised with the device JWT as a bearer token.
            String url = Config.BASE_URL + "api/v2/device/nfc-device.json/" + id;
            ANRequest request = AndroidNetworking.get(url)
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .build();
            request.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.d (Config.TAG,response.toString());
                        // The "data" value is read as a string and then parsed, so it must hold
                        // JSON object text.
                        JSONObject data = new JSONObject(response.getString("data"));
                        // add newly found tag
                        SharedPreferences.Editor editor = appContext.getSharedPreferences("Tags", 0).edit();
                        editor.putString(id, data.getString("type"));
                        tagType = data.getString("type");
                        // commit writes the cache synchronously before the outcome is acted on, so
                        // the next tap of this tag is served from the cache.
                        editor.commit();
                        if (!tagType.equals("Clock Tag")) {
                            speak(appContext.getString(R.string.invalid_tag));
                            CLOCK_IN_IN_PROGRESS = false;
                            clockId = 0;
                        } else {
                            CLOCK_IN_IN_PROGRESS = true;
                            // parseInt cannot fail here because id was built from an int in
                            // startClocking.
                            clockId = Integer.parseInt(id);
                            speak(appContext.getString(R.string.clocking_in));
                            LAST_TAGGED = System.currentTimeMillis();
                        }
                    } catch (JSONException e) {
                        Log.e(Config.TAG, "Error getting tag");
                    }
                }

                @Override
                public void onError(ANError error) {
                    // Nothing is cached and tagType stays "Verifying", so the next tap of this tag
                    // queries the server again.
                    Log.e("TAG","error "+error);
                    Util.resolveANError(error, "GET", url);
                }
            });
        }
    }

    public void checkUserTag(String id) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("Tags", 0);
        userTag = sharedPreferences.getString(id, null);
        // Unlike getTagType, nothing is spoken while the user tag is being verified.
        if (userTag == null) {
            userTag = "Verifying";
            String url = Config.BASE_URL + "api/v2/device/nfc-device.json/" + id;
            ANRequest request = AndroidNetworking.get(url)
                    .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                    .build();
            request.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.d (Config.TAG,response.toString());
                        JSONObject data = new JSONObject(response.getString("data"));
                        // add newly found tag
                        SharedPreferences.Editor editor = appContext.getSharedPreferences("Tags", 0).edit();
                        editor.putString(id, data.getString("type"));
                        userTag = data.getString("type");
                        editor.commit();
                        // This picks up where sendClock returned early on "Verifying", choosing
                        // the same workflow branch.
                        if (Config.CLOCKING_STRICT_WORKFLOW) {
                            createOnServer(Integer.parseInt(id));
                        } else {
                            userTagProcess(Integer.parseInt(id));
                        }
                    } catch (JSONException e) {
                        Log.e(Config.TAG, "Error getting tag");
                    }
                }

                @Override
                public void onError(ANError error) {
                    Log.e("TAG","error "+error);
                    Util.resolveANError(error, "GET", url);
                }
            });
        }
    }

    /**
     * Strict workflow: one multipart request carries both tag ids, the verification flags, the
     * photos and the device JWT.
     */
    private void createOnServer(int tTag) {
        if (!userTag.equals("User Access Card")) {
            speak(appContext.getString(R.string.invalid_tag));
            return;
        }
        if (clockId == 0) {
            speak(appContext.getString(R.string.invalid_clock_tag));
            return;
        }
        userId = tTag;
        // Same rule as userTagProcess: anything other than an armed clock-in is "out".
        if (CLOCK_IN_IN_PROGRESS) {
            direction = "in";
        } else {
            direction = "out";
        }
        String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        String url = Config.BASE_URL + "api/v3/clocking-strict";

        AndroidNetworking.upload(url)
                .addMultipartParameter("timestamp", timestamp)
                .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
                .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
                .addMultipartParameter("imei", Config.IMEI)
                .addMultipartParameter("clock_tag_id", String.valueOf(clockId))
                .addMultipartParameter("user_tag_id", String.valueOf(userId))
                .addMultipartParameter("biometric_verified", biometricVerified.toString())
                .addMultipartParameter("photo_verified", photoVerified.toString())
                .addMultipartParameter("photo_mismatch", photoMismatch.toString())
                .addMultipartParameter("direction", direction)
                .addMultipartFileList("photo[]", photos_c, "image/jpeg")
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v(Config.TAG, "Response " + response.toString());
                        speak(appContext.getString(R.string.clocked_successfully, direction));
                        // Only success refreshes LAST_TAGGED; an error leaves the window as it
                        // was.
                        LAST_TAGGED = System.currentTimeMillis();
                    }

                    @Override
                    public void onError(ANError error) {
                        String errMsg = "Unknown error occurred";
                        try {
                            // Falls back to the generic text when the error body is missing the
                            // "error_msg" field, is not JSON or is absent.
                            errMsg = new JSONObject(error.getErrorBody()).getString("error_msg");
                        } catch (JSONException | NullPointerException ignored){}
                        speak(errMsg);
                    }
                });
    }

    /**
     * On Lollipop and later, QUEUE_FLUSH drops any speech still queued. The older path appends to
     * the queue instead.
     */
    private void speak(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            Log.v(Config.TAG, "Speak old API");
            tts.speak(message, TextToSpeech.QUEUE_ADD, null);
        }
    }

    public int getClockId() {
        return clockId;
    }
}
