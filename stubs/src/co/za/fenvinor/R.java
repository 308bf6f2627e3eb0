// Stand-in for the card-decoder library's own R class (co.za.fenvinor.R): as the build makes R for its AAR
// libraries, its nested class extends the app's, whose resources hold the library's strings
// (src/main/res/values/strings_sdk.xml).
package co.za.fenvinor;

public final class R {
    public static class string extends za.co.brireria.vac.R.string { }
}
