/*
 * Theme variant that renames the theme, which picks its logo and font in Theme, and replaces
 * primary, secondary, highlight, info, error, success and warning; the remaining colours keep
 * Theme's defaults.
 */
package za.co.brireria.vac.theme;

import android.graphics.Color;

public class MobileTornadoTheme extends Theme {

    public MobileTornadoTheme() {
        this.name = "mobile tornado";
        this.primary = Color.parseColor("#000033");
        this.secondary = Color.parseColor("#846CAE");
        this.highlight = Color.parseColor("#846CAE");
        this.info = Color.parseColor("#7CB6E4");
        this.error = Color.parseColor("#EB6161");
        this.success = Color.parseColor("#79BF84");
        this.warning = Color.parseColor("#F49A6F");
    }
}
