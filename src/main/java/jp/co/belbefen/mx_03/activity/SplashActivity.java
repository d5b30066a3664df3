/*
 * Shows a splash layout for one second and logs the OpenCV version reported by CvImgLib. It then
 * starts CameraActivity and finishes, so the splash is not left behind it.
 */
package jp.co.belbefen.mx_03.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import jp.co.belbefen.mx_03.CvImgLib.CvImgLib;
import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.util.Logger;

public class SplashActivity extends AppCompatActivity {
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread. Passing null to
     * removeCallbacksAndMessages removes every pending callback and message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Logger.log(CvImgLib.openCVVersionString());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, CameraActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000L);
    }

    /**
     * A splash that is gone before its second is up opens no camera screen.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is swallowed while the splash shows: false is returned and super is
                // skipped.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
