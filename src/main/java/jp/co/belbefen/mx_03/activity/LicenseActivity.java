/*
 * Shows the open source licence page bundled in the app's assets in a WebView. It closes through
 * the back button, or through the back key once the WebView's own history is used up.
 */
package jp.co.belbefen.mx_03.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.util.Logger;

public class LicenseActivity extends AppCompatActivity {

    @BindView(R.id.webView) WebView webView;

    private void exitScreen() {
        Logger.log("backToSetting");
        finish();
    }

    @OnClick(R.id.bt_back)
    void onClickBack() {
        exitScreen();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        ButterKnife.bind(this);
        // Uses the same zoomed-out fit as the help screen, but with the default cache mode and no
        // WebViewClient. The page comes from a local asset path rather than a string resource.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/OpenSourceLicenses.html");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    exitScreen();
                }
                // The key is reported as unhandled and super is skipped, so only this code acts on
                // back.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
