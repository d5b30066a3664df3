/*
 * Application subclass that opens the private "sp.pref" preferences on creation and makes sure
 * they hold a UUID. It exposes those preferences, and one CornerResult shared across the process,
 * through static accessors. getEditor() and getPreferences() depend on onCreate() having run,
 * because preferences stays null until then.
 */
package jp.co.belbefen.mx_03;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.co.belbefen.mx_03.CvImgLib.CornerResult;
import jp.co.belbefen.mx_03.util.Logger;

public class BaseApplication extends Application {
    // Log tag
    public static final String TAG = BaseApplication.class.getSimpleName();

    private static SharedPreferences preferences = null;

    private static CornerResult detection = null;

    public static SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static CornerResult getDetection() {
        return detection;
    }

    public static void setDetection(CornerResult detection) {
        BaseApplication.detection = detection;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log(TAG + ":onCreate");

        preferences = getSharedPreferences("sp.pref", MODE_PRIVATE);

        // initialize preferences
        if (preferences.getString("SP_KEY_UUID", "").equals("")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SP_KEY_UUID", UUID.randomUUID().toString());
            editor.commit();
        }
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }
}
