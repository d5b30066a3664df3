package jp.co.belbefen.mx_03;

import android.Manifest;

/**
 * The permission sets the camera screen asks for.
 */
public class PermissionConstants {
    public static final String[] PERMISSIONS_CAMERA_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
