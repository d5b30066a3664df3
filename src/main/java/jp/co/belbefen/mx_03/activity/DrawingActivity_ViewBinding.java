/*
 * Wires the drawing screen's layout to a DrawingActivity. Each view is looked up by id in the
 * source view, cast to its field's type and stored on the target, and most clickable views get a
 * listener that forwards the click to one of the target's handler methods. All of this happens in
 * one pass through the constructor, top to bottom. Every lookup is required, so the layout must
 * contain each of these ids.
 */
package jp.co.belbefen.mx_03.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.view.CanvasView;
import jp.co.belbefen.mx_03.view.TouchableView;

public class DrawingActivity_ViewBinding implements Unbinder {
  /**
   * Every view is found through ButterKnife's Utils. A required lookup throws, naming the
   * description string, if its id is absent or its view isn't of the requested class. Binding then
   * stops at that point: fields above it are set and those below are left as they were. target is
   * final because each anonymous listener captures it.
   */
  public DrawingActivity_ViewBinding(final DrawingActivity target, View source) {
    // The plain fields come first. The frame, the image, the touch and canvas views and the four
    // panel layouts take no listener, so a single typed lookup is enough for each.
    target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", FrameLayout.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.touchableView = Utils.findRequiredViewAsType(source, R.id.touchView, "field 'touchableView'", TouchableView.class);
    target.canvasView = Utils.findRequiredViewAsType(source, R.id.canvasView, "field 'canvasView'", CanvasView.class);
    target.frToolbar = Utils.findRequiredViewAsType(source, R.id.layout_toolbar, "field 'frToolbar'", RelativeLayout.class);
    target.frContrast = Utils.findRequiredViewAsType(source, R.id.layout_contrast, "field 'frContrast'", RelativeLayout.class);
    target.frTrimming = Utils.findRequiredViewAsType(source, R.id.layout_trimming, "field 'frTrimming'", RelativeLayout.class);
    target.frAnnotation = Utils.findRequiredViewAsType(source, R.id.layout_annotation, "field 'frAnnotation'", RelativeLayout.class);
    // One View local is reused for each clickable id. It is found untyped and cast into the field,
    // and the same untyped reference then gets the listener.
    View view;
    view = Utils.findRequiredView(source, R.id.bt_trimming, "field 'btTrimming' and method 'onClickTrimming'");
    target.btTrimming = Utils.castView(view, R.id.bt_trimming, "field 'btTrimming'", FrameLayout.class);
    // DebouncingOnClickListener drops clicks that follow too closely on one already handled, then
    // calls doClick. Here that runs onClickTrimming with no arguments, so the handler can't see
    // which view was tapped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTrimming();
      }
    });
    // The contrast and annotation buttons follow the trimming pattern: the field is typed as
    // FrameLayout and the handler takes no view.
    view = Utils.findRequiredView(source, R.id.bt_contrast, "field 'btContrast' and method 'onClickContrast'");
    target.btContrast = Utils.castView(view, R.id.bt_contrast, "field 'btContrast'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrast();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_annotation, "field 'btAnnotation' and method 'onClickAnnotation'");
    target.btAnnotation = Utils.castView(view, R.id.bt_annotation, "field 'btAnnotation'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAnnotation();
      }
    });
    // The seven contrast buttons, bt_contrast0 to bt_contrast6, all route to onClickContrastLevel
    // and pass the clicked view v. That one handler therefore receives the view and can tell the
    // level apart from it.
    view = Utils.findRequiredView(source, R.id.bt_contrast0, "field 'btContrast0' and method 'onClickContrastLevel'");
    target.btContrast0 = Utils.castView(view, R.id.bt_contrast0, "field 'btContrast0'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrastLevel(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_contrast1, "field 'btContrast1' and method 'onClickContrastLevel'");
    target.btContrast1 = Utils.castView(view, R.id.bt_contrast1, "field 'btContrast1'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrastLevel(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_contrast2, "field 'btContrast2' and method 'onClickContrastLevel'");
    target.btContrast2 = Utils.castView(view, R.id.bt_contrast2, "field 'btContrast2'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrastLevel(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_contrast3, "field 'btContrast3' and method 'onClickContrastLevel'");
    target.btContrast3 = Utils.castView(view, R.id.bt_contrast3, "field 'btContrast3'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrastLevel(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_contrast4, "field 'btContrast4' and method 'onClickContrastLevel'");
    target.btContrast4 = Utils.castView(view, R.id.bt_contrast4, "field 'btContrast4'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrastLevel(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_contrast5, "field 'btContrast5' and method 'onClickContrastLevel'");
    target.btContrast5 = Utils.castView(view, R.id.bt_contrast5, "field 'btContrast5'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrastLevel(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_contrast6, "field 'btContrast6' and method 'onClickContrastLevel'");
    target.btContrast6 = Utils.castView(view, R.id.bt_contrast6, "field 'btContrast6'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickContrastLevel(v);
      }
    });
    // The four colour buttons and the eraser each have their own no-argument handler, unlike the
    // shared contrast-level handler.
    view = Utils.findRequiredView(source, R.id.bt_red, "field 'btRed' and method 'onClickRed'");
    target.btRed = Utils.castView(view, R.id.bt_red, "field 'btRed'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRed();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_blue, "field 'btBlue' and method 'onClickBlue'");
    target.btBlue = Utils.castView(view, R.id.bt_blue, "field 'btBlue'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBlue();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_yellow, "field 'btYellow' and method 'onClickYellow'");
    target.btYellow = Utils.castView(view, R.id.bt_yellow, "field 'btYellow'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickYellow();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_pink, "field 'btPink' and method 'onClickPink'");
    target.btPink = Utils.castView(view, R.id.bt_pink, "field 'btPink'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPink();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_eraser, "field 'btEraser' and method 'onClickEraser'");
    target.btEraser = Utils.castView(view, R.id.bt_eraser, "field 'btEraser'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEraser();
      }
    });
    // blockingView is bound without a listener. Its place in this sequence only decides which
    // lookup fails first.
    target.blockingView = Utils.findRequiredViewAsType(source, R.id.layout_blocking, "field 'blockingView'", RelativeLayout.class);
    // Back and share are FrameLayouts, each calling its own handler.
    view = Utils.findRequiredView(source, R.id.bt_back, "field 'btBack' and method 'onClickBack'");
    target.btBack = Utils.castView(view, R.id.bt_back, "field 'btBack'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_share, "field 'btShare' and method 'onClickShare'");
    target.btShare = Utils.castView(view, R.id.bt_share, "field 'btShare'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShare();
      }
    });
    // toolBar is a plain LinearLayout field. The done, undo, redo and rotate buttons below are
    // clickable FrameLayouts with their own handlers.
    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolBar'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.bt_done, "field 'btDone' and method 'onClickDone'");
    target.btDone = Utils.castView(view, R.id.bt_done, "field 'btDone'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_undo, "field 'btUndo' and method 'onClickUndo'");
    target.btUndo = Utils.castView(view, R.id.bt_undo, "field 'btUndo'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUndo();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_redo, "field 'btRedo' and method 'onClickRedo'");
    target.btRedo = Utils.castView(view, R.id.bt_redo, "field 'btRedo'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRedo();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_rotate, "field 'btRotate' and method 'onClickRotate'");
    target.btRotate = Utils.castView(view, R.id.bt_rotate, "field 'btRotate'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRotate();
      }
    });
    // For photo mode only the surrounding FrameLayout takes clicks. The off and on images bound
    // after it are plain fields with no listener, so a tap anywhere on the layout reaches
    // onClickPhotoMode.
    view = Utils.findRequiredView(source, R.id.bt_photomode, "field 'btPhotoModeLayout' and method 'onClickPhotoMode'");
    target.btPhotoModeLayout = Utils.castView(view, R.id.bt_photomode, "field 'btPhotoModeLayout'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPhotoMode();
      }
    });
    target.btPhotoModeOff = Utils.findRequiredViewAsType(source, R.id.bt_photomode_off, "field 'btPhotoModeOff'", ImageView.class);
    target.btPhotoModeOn = Utils.findRequiredViewAsType(source, R.id.bt_photomode_on, "field 'btPhotoModeOn'", ImageView.class);
    // Underline uses the same pattern, with three images (disable, off and on) under one clickable
    // layout.
    view = Utils.findRequiredView(source, R.id.bt_underline, "field 'btUnderlineLayout' and method 'onClickUnderline'");
    target.btUnderlineLayout = Utils.castView(view, R.id.bt_underline, "field 'btUnderlineLayout'", FrameLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUnderline();
      }
    });
    target.btUnderlineDisable = Utils.findRequiredViewAsType(source, R.id.bt_underline_disable, "field 'btUnderlineDisable'", ImageView.class);
    target.btUnderlineOff = Utils.findRequiredViewAsType(source, R.id.bt_underline_off, "field 'btUnderlineOff'", ImageView.class);
    target.btUnderlineOn = Utils.findRequiredViewAsType(source, R.id.bt_underline_on, "field 'btUnderlineOn'", ImageView.class);
    // Cancel is bound for its click alone. No field of the target receives the view, so the
    // description names only the method.
    view = Utils.findRequiredView(source, R.id.bt_cancel, "method 'onClickCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
