package za.co.brireria.vac.util;

import org.json.JSONArray;
import org.json.JSONException;

import za.co.brireria.vac.Config;

/**
 * Site settings that come as JSON text in the login answer.
 */
public class ConfigUtil {

    /** "Site Printers": the site's printers, kept in Config.SITE_PRINTERS for receipts. */
    public static void processPrinterConfig(String json) throws JSONException {
        // Malformed JSON throws before the assignment, so the earlier printers stay.
        Config.SITE_PRINTERS = new JSONArray(json);
    }
}
