/*
 * Binds the settings screen. The JPEG and PDF image buttons are stored in the target's fields and
 * also forward clicks to their handlers, while done, help and license are looked up only to attach
 * listeners. Every id is required, so a layout lacking any of them makes the constructor throw
 * before the later bindings run.
 */
package jp.co.belbefen.mx_03.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.belbefen.mx_03.R;

public class SettingActivity_ViewBinding implements Unbinder {
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    View view;
    // The description names both the field and the method, since this view is cast into btJPEG and
    // also given the onClickJPEG listener.
    view = Utils.findRequiredView(source, R.id.bt_jpeg, "field 'btJPEG' and method 'onClickJPEG'");
    target.btJPEG = Utils.castView(view, R.id.bt_jpeg, "field 'btJPEG'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickJPEG();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_pdf, "field 'btPDF' and method 'onClickPDF'");
    target.btPDF = Utils.castView(view, R.id.bt_pdf, "field 'btPDF'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPDF();
      }
    });
    // Done, help and license are found untyped and never cast, as no field holds them.
    view = Utils.findRequiredView(source, R.id.bt_done, "method 'onClickDone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_help, "method 'onClickHelp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHelp();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_license, "method 'onClickLicense'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLicense();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
