/*
 * Turns a scanner status code into a localized message. Codes with a named CodeScanner constant
 * are matched by that constant, and the rest are matched by literal values. Each known code picks
 * a string resource, and any other code falls through to a formatted fallback.
 */
package za.co.brireria.vac.device.pelnofen;

import android.content.Context;

import cn.com.pelnofen.qrc.CodeScanner;

import za.co.brireria.vac.R;

public class PelnofenUtil {

    public static String getErrorString(Context context, int error) {
        int str_id;
        // For example, -1004 matches CodeScanner.TIMEOUT and returns R.string.error_timeout.
        switch (error) {
            case CodeScanner.RESULT_OK:                 str_id = R.string.operation_successful; break;
            case CodeScanner.DEVICE_NOT_OPEN:           str_id = R.string.error_device_not_open; break;
            case CodeScanner.DEVICE_BUSY:               str_id = R.string.error_device_busy; break;
            case CodeScanner.TIMEOUT:                   str_id = R.string.error_timeout; break;
            case CodeScanner.WRONG_PARAMETER:           str_id = R.string.error_wrong_parameter; break;
            case CodeScanner.WRONG_CONNECTION:          str_id = R.string.error_wrong_connection; break;
            case CodeScanner.NO_PERMISSION:             str_id = R.string.error_no_permission; break;
            // Literal codes in the -2000 range have no constant in CodeScanner but still map to
            // their own string resources.
            case -2005:                                 str_id = R.string.error_no_finger; break;
            case -2002:                                 str_id = R.string.error_bad_image; break;
            case CodeScanner.NOT_SUPPORT:               str_id = R.string.error_not_support; break;
            case CodeScanner.NOT_ENOUGH_MEMORY:         str_id = R.string.error_not_enough_memory; break;
            case -2001:                                 str_id = R.string.error_invalid_feature_data; break;
            case CodeScanner.UNKNOWN_ERROR:             str_id = R.string.error_unknown; break;
            case CodeScanner.DECODE_ERROR:              str_id = R.string.error_decode; break;
            case CodeScanner.RESULT_FAIL:               str_id = R.string.error_operation_failed; break;
            case -2003:                                 str_id = R.string.error_not_match; break;
            case -2004:                                 str_id = R.string.error_low_point; break;
            case -2014:                                 str_id = R.string.error_not_enrolled; break;
            case -2013:                                 str_id = R.string.error_repeated_enroll; break;
            case -2012:                                 str_id = R.string.error_algorithm_reinitialize; break;
            case -2011:                                 str_id = R.string.error_algorithm_uninitialize; break;
            case -2010:                                 str_id = R.string.error_library_missing; break;
            case CodeScanner.INIT_FAIL:                 str_id = R.string.error_initialization_failed; break;
            case -2000:                                 str_id = R.string.error_algorithm_initialization_failed; break;
            case -2008:                                 str_id = R.string.error_database_full; break;
            case -2007:                                 str_id = R.string.error_out_of_bound; break;
            case -2006:                                 str_id = R.string.error_no_result; break;
            case CodeScanner.DEVICE_NOT_FOUND:          str_id = R.string.error_device_not_found; break;
            case CodeScanner.DEVICE_REOPEN:             str_id = R.string.error_device_reopen; break;
            // An unlisted code such as -3000 is passed as the format argument of
            // R.string.error_other, so the message still shows the number.
            default:
                return context.getString(R.string.error_other, error);
        }

        return context.getString(str_id);
    }
}
