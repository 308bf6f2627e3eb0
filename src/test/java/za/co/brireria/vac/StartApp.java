package za.co.brireria.vac;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.server.StandInServer;

/**
 * Starts the app (README, "Start the app"): the stand-in server, the "baseURL" setting pointed at
 * it, the launcher activity under Robolectric; follows the screens it opens, then prints the
 * texts of the last one and writes it to target/start-app.png. Not a test: run it by name,
 * {@code mvn -B test -Dtest=StartApp [-Dimei=...]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StandInServer server = StandInServer.start()) {
            // Written before the launcher is built, so its first requests go to this server.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(StringNames.BASE_URL_LABEL, server.baseUrl()).apply();
            // Reading the IMEI needs this permission; without it no device can be sent to the
            // server.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            // The imei system property picks the device; without it the default is the IMEI that
            // StartupActivityTest.KNOWN_IMEI names.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setImei(System.getProperty("imei", "356938035643809"));

            Activity screen = Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // The first screen gets 5 s; each new screen resets the wait to 3 s, and the loop ends
            // once no screen starts within that time.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                // let the server's answers in, and the clock run
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // the screen started last is the one on top; the ones before it are left behind
                Intent next = shadowOf(app).getNextStartedActivity();
                while (shadowOf(app).getNextStartedActivity() != null) ;
                // Class.forName needs a class name, so an intent without a component is skipped.
                if (next != null && next.getComponent() != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    end = System.currentTimeMillis() + 3000;
                }
            }

            System.out.println("== " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            print(root);
            // Measured and laid out at 480 by 800 px, the bitmap's own size, so the drawing fills
            // it exactly.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, the module root under Maven, and the
            // target directory must already exist.
            try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to target/start-app.png");
        }
    }

    /**
     * Depth first; a hidden group hides all its children, and empty texts are left out. Buttons
     * are TextViews, so their labels print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
