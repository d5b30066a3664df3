package jp.co.belbefen.mx_03;

import android.Manifest;

public class Constants {
    /**
     * What sharing the edited image needs: writing it out.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
