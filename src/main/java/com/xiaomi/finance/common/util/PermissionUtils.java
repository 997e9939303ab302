/*
 * Static helpers that check runtime permissions through ContextCompat, either as a yes or no
 * answer for a whole set or as the list of names not yet granted, plus a variant that reads the
 * grant results the system delivers after a prompt. The private constructor keeps it from being
 * instantiated.
 */
package com.xiaomi.finance.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {


    private PermissionUtils() {
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionsGranted(Context context, String... permissions) {
        // A null or empty array counts as all granted; the loop returns false at the first missing
        // permission.
        if (permissions != null) {
            for (String permission : permissions) {
                if (!isPermissionGranted(context, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static List<String> getDeniedPermissions(Context context, String... permissions) {
        // An empty list, never null, comes back for null input, so callers can test isEmpty
        // directly.
        List<String> deniedPermissions = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!isPermissionGranted(context, permission)) {
                    deniedPermissions.add(permission);
                }
            }
        }
        return deniedPermissions;
    }

    // Stops at the first denied permission
    public static List<String> getDeniedPermissions(String[] permissions, int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();
        if (permissions != null) {
            // The loop walks grantResults and indexes permissions with the same i, so both arrays
            // must line up; with permissions {A, B} and results {GRANTED, DENIED}, the list is
            // [B].
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                    break;
                }
            }
        }
        return deniedPermissions;
    }
}
