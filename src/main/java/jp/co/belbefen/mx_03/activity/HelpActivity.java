/*
 * Shows the help page given by the HELP_URL string in a WebView, and closes on the back button or
 * the hardware back key. Links tapped inside the page are handed to another app instead of loading
 * in place. The back key first steps back through the WebView's history before closing.
 */
package jp.co.belbefen.mx_03.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.util.Logger;

public class HelpActivity extends AppCompatActivity {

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
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);

        // Caching is off, so each visit fetches the page again. Overview mode with a wide viewport
        // and an initial scale of 1 lets the page open zoomed out to fit its width.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(getString(R.string.HELP_URL));
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                webView.stopLoading();
                // Any URL the page navigates to is sent as an ACTION_VIEW intent, so whichever app
                // handles it opens it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // The WebView itself stays on the help page.
                return true;
            }
        });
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
                // Returning false without calling super keeps the default back handling from also
                // running.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
