/*
 * Checks the splash screen's start-up work and its timing on Robolectric's paused main looper. The
 * time from start to created is measured so that the looper can be advanced to just short of one
 * second after start, and then past it.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import jp.co.belbefen.mx_03.CvImgLib.CvImgLib;
import jp.co.belbefen.mx_03.activity.CameraActivity;
import jp.co.belbefen.mx_03.activity.SplashActivity;

/** The launcher activity, after BaseApplication. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLoadsTheNativeLibraryThenOpensTheCameraAfterOneSecond() {
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long created = SystemClock.uptimeMillis();

        // Start-up stores a non-empty id under SP_KEY_UUID.
        assertNotEquals("", BaseApplication.getPreferences().getString("SP_KEY_UUID", ""));
        String version = CvImgLib.openCVVersionString();
        assertFalse(version.isEmpty());
        // The native library's version string is written to the log.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(version)));

        // Back is reported as not handled, and the later isFinishing check shows that the screen
        // stays open.
        assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // With created - start = 50 ms, this idles 949 ms, so 999 ms have passed since start and
        // the delayed start is not yet due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 999 - created));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Idling created - start + 1 more carries the clock past one second, so the delayed start
        // of the camera screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created - start + 1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
