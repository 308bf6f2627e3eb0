package com.microblink.recognizers.blinkbarcode.simnumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.settings.RecognizerSettings;

/**
 * Recognizer settings for {@link SimNumberRecognizer}
 */
public class SimNumberRecognizerSettings extends RecognizerSettings {

    /**
     * Constructs a new instance of {@link SimNumberRecognizerSettings} with sensible default settings
     */
    public SimNumberRecognizerSettings() {
        super();
        // The native handle comes from nativeConstruct, so every instance carries the native
        // default settings rather than Java-side field values.
        nativeContext = nativeConstruct();
    }

    // Nothing is written; unparcelling creates settings with the defaults.
    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    /**
     * The CREATOR object required by the Android OS in order to be able to
     * unmarshall the binary representation of the class back into the Java object.
     */

    public static final Parcelable.Creator<SimNumberRecognizerSettings> CREATOR = new Parcelable.Creator<SimNumberRecognizerSettings>() {

        @Override
        public final SimNumberRecognizerSettings createFromParcel(Parcel parcel) {
            // The parcel is ignored and a fresh default instance is built, which matches
            // writeToParcel writing nothing; any setting added later must be written and read here
            // too or it is lost across a parcel.
            return new SimNumberRecognizerSettings();
        }

        @Override
        public final SimNumberRecognizerSettings[] newArray(int i) {
            return new SimNumberRecognizerSettings[i];
        }
    };

    private static native long nativeConstruct();
}
