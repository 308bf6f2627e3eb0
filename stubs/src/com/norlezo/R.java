// Stand-in for the USB fingerprint reader SDK's own R class (com.norlezo.R): as the build makes R for its AAR
// libraries, its nested class extends the app's, whose resources hold the SDK's debug menu
// (src/main/res/xml/develop_menu_pref.xml).
package com.norlezo;

public final class R {
    public static class xml extends za.co.brireria.vac.R.xml { }
}
