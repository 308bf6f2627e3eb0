/*
 * Stand-in for the face SDK's permission utility (outside code, not here): the member
 * HttpRequestHelper calls.
 */
package com.ralnevio.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
