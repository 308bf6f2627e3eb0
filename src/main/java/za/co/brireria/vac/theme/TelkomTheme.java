/*
 * Theme variant that sets its logo-selecting name and replaces only primary and highlight.
 */
package za.co.brireria.vac.theme;

import android.graphics.Color;

public class TelkomTheme extends Theme {

    public TelkomTheme() {
        this.name = "telkom";
        this.primary = Color.parseColor("#0082C2");
        this.highlight = Color.parseColor("#000000");
    }
}
