/*
 * Theme variant that sets its logo-selecting name and replaces only the primary and highlight
 * colours.
 */
package za.co.brireria.vac.theme;

import android.graphics.Color;

public class VodacomTheme extends Theme {

    public VodacomTheme() {
        this.name = "vodacom";
        this.primary = Color.parseColor("#E60000");
        this.highlight = Color.parseColor("#000000");
    }
}
