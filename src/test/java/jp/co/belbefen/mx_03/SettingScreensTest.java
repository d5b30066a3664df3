/*
 * Checks the settings screen's file-format choice, which is stored in the shared preferences under
 * SP_KEY_FORMAT and shown again by a new instance of the screen. It also checks the help and
 * licence screens, each a WebView showing a page bundled in the app's assets. Each test builds its
 * activity with setup() and acts through TestSupport.click so that posted work runs. Results are
 * read from Robolectric shadows: the next started intent, the WebView's last loaded URL and back
 * calls, and isFinishing.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.co.belbefen.mx_03.activity.HelpActivity;
import jp.co.belbefen.mx_03.activity.LicenseActivity;
import jp.co.belbefen.mx_03.activity.SettingActivity;

/** Settings, help and licences. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static KeyEvent back() {
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    }

    private String asset(String url) throws Exception {
        try (InputStream in = app.getAssets().open(url.replace("file:///android_asset/", ""))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void formatChoiceIsStoredAndShownAndTheButtonsOpenTheirScreens() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // JPEG is the selection a fresh screen shows before the test changes anything.
        assertTrue(settings.findViewById(R.id.bt_jpeg).isSelected());
        TestSupport.click(settings.findViewById(R.id.bt_pdf));
        // The fallback 1 passed to getInt would come back if nothing were stored, so reading 2
        // shows the PDF click wrote the value.
        assertEquals(2, BaseApplication.getPreferences().getInt("SP_KEY_FORMAT", 1));

        // A second instance can only know the choice from the stored value, so this checks
        // persistence rather than the button's own state.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(reopened.findViewById(R.id.bt_pdf).isSelected());
        assertFalse(reopened.findViewById(R.id.bt_jpeg).isSelected());
        TestSupport.click(reopened.findViewById(R.id.bt_help));
        // getNextStartedActivity takes intents off a queue, so each call sees the intent from the
        // click just before it.
        assertEquals(HelpActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(reopened.findViewById(R.id.bt_license));
        assertEquals(LicenseActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(reopened.findViewById(R.id.bt_done));
        assertTrue(reopened.isFinishing());

        // The first instance, still open, is closed by the back key.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void helpShowsTheBundledPageHandsLinksOnAndBackWalksHistory() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.webView);
        String url = app.getString(R.string.HELP_URL);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The word check shows the bundled help page itself is present, not only that some URL was
        // loaded.
        assertTrue(asset(url).contains("Shutter"));

        // Calls the screen's own WebViewClient as if a link in the page had been followed; the
        // link is expected to go out as an ACTION_VIEW intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/more");
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/more"), view.getData());

        // With history, back goes back in the WebView once and keeps the screen open; without
        // history, the same key finishes the screen.
        shadowOf(web).setCanGoBack(true);
        help.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(help.isFinishing());
        shadowOf(web).setCanGoBack(false);
        help.onKeyDown(KeyEvent.KEYCODE_BACK, back());
        assertTrue(help.isFinishing());
    }

    @Test
    public void licensesShowTheBundledListOfLibraries() throws Exception {
        LicenseActivity licenses = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        WebView web = licenses.findViewById(R.id.webView);
        assertEquals("file:///android_asset/OpenSourceLicenses.html", shadowOf(web).getLastLoadedUrl());
        String page = asset(shadowOf(web).getLastLoadedUrl());
        // Each library name is also the assertion message, so a failure names the missing entry.
        for (String library : new String[]{"OpenCV", "CameraView", "metadata-extractor", "Butter Knife", "Apache License"}) {
            assertTrue(library, page.contains(library));
        }
    }
}
