/*
 * Theme variant that renames the theme, which picks its logo and font in Theme, and replaces the
 * primary, secondary, highlight and info colours.
 */
package za.co.brireria.vac.theme;

import android.graphics.Color;

public class InstacomTheme extends Theme {

    public InstacomTheme() {
        this.name = "instacom";
        this.primary = Color.parseColor("#004566");
        this.secondary = Color.parseColor("#71A241");
        this.highlight = Color.parseColor("#71A241");
        this.info = Color.parseColor("#43A047");
    }
}
