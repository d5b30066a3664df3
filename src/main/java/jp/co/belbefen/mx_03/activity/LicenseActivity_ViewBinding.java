/*
 * Binds the licence screen's WebView field and forwards bt_back clicks to onClickBack. A missing
 * id or a view of the wrong class throws during binding.
 */
package jp.co.belbefen.mx_03.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.belbefen.mx_03.R;

public class LicenseActivity_ViewBinding implements Unbinder {
  public LicenseActivity_ViewBinding(final LicenseActivity target, View source) {
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    // The back button is found only to attach its listener.
    View view = Utils.findRequiredView(source, R.id.bt_back, "method 'onClickBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
