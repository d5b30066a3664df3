/*
 * Wraps the runtime permission steps: hasPermissions checks before asking, requestPermissions
 * asks, and the two result readers interpret the grantResults array that the platform delivers for
 * that request.
 */
package jp.co.belbefen.mx_03.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array grants everything and returns
        // true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when every requested permission was granted; an empty result (a cancelled request) is
     * not.
     */
    public static boolean isAllGranted(int[] grantResults) {
        // An empty array comes from a request that was interrupted, so it counts as refused.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the first requested permission was granted.
     */
    public static boolean isGranted(int[] grantResults) {
        // Looks only at index 0, so the later permissions of the request are ignored.
        return grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
