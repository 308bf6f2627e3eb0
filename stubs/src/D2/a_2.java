/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package D2;

/** The SDK's resource ids, pointed at the framework's. */
public class a_2 {
    public static class j_2 {
        public static final int q = android.R.string.ok;
        public static final int p = android.R.string.cancel;
        public static final int g = android.R.string.copy;
        public static final int u = android.R.string.dialog_alert_title;
        public static final int f = android.R.string.copy;
        public static final int T = android.R.string.cancel;
    }

    public static class i_2 {
        public static final int C = android.R.layout.simple_list_item_2;
    }

    public static class g_2 {
        public static final int K = android.R.id.text1;
        public static final int L = android.R.id.text2;
    }
}
