package za.co.brireria.vac.helper;

import android.app.Activity;

/**
 * Screen preparation that DirectionActivity calls before it shows its buttons. The first commit
 * does not hold it and nothing shows what it did, so both steps leave the screen as it is.
 */
public class ScreenSetup {
    /**
     * Both steps are empty, so how often and in what order they are called does not matter.
     */
    public static void prepare() {
    }

    public static void apply(Activity activity) {
    }
}
