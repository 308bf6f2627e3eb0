/*
 * Checks what Theme and its subclasses apply to views: the logo drawable a brand theme sets or
 * reports, with the base Theme giving the launcher icon, and the primary colour and a typeface a
 * theme puts on a button.
 */
package za.co.brireria.vac.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.brireria.vac.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void brandNamesPickTheirLogoAndOthersTheLauncherIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView logo = new ImageView(activity);

        new VodacomTheme().setLogo(activity, logo);
        // getCreatedFromResId tells which drawable resource setLogo loaded into the view.
        assertEquals(R.drawable.vodacom, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // getLogoId matches case-sensitively, setLogo does not
        assertEquals(R.drawable.telkom, new TelkomTheme().getLogoId());
        // The base Theme names no brand, so it reports the launcher icon.
        assertEquals(R.mipmap.ic_launcher2, new Theme().getLogoId());
    }

    @Test
    public void brandFontAndColourReachButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        Theme theme = new InstacomTheme();

        // setTextColour sets both the text colour, which must equal getPrimary, and a typeface.
        theme.setTextColour(activity, button);

        assertEquals(theme.getPrimary(), button.getCurrentTextColor());
        assertNotNull(button.getTypeface());
    }
}
