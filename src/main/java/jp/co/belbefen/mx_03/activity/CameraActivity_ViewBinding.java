/*
 * Connects the views of a CameraActivity layout to the activity's fields and click methods. The
 * constructor looks up each id in source: findRequiredView fails when an id is missing, and
 * castView and findRequiredViewAsType fail when the view has a different type. Each click handler
 * is a DebouncingOnClickListener, which ignores a click that comes right after an earlier one
 * before that one has settled. The handler calls a method on the activity passed in as target.
 */
package jp.co.belbefen.mx_03.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.otaliastudios.cameraview.CameraView;

import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.view.FrameSurfaceView;

public class CameraActivity_ViewBinding implements Unbinder {
    public CameraActivity_ViewBinding(final CameraActivity target, View source) {
        // The description strings only name the field or method in the error raised when a view is
        // missing or has the wrong type.
        target.preview = Utils.findRequiredViewAsType(source, R.id.preview,
                "field 'preview'", FrameLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar,
                "field 'toolbar'", RelativeLayout.class);
        target.bt_light_on = Utils.findRequiredViewAsType(source, R.id.bt_light_on,
                "field 'bt_light_on'", ImageView.class);
        target.bt_light_off = Utils.findRequiredViewAsType(source, R.id.bt_light_off,
                "field 'bt_light_off'", ImageView.class);
        // A single View variable is reused. Each button is found once, stored in its field, and
        // then given its listener.
        View view;
        view = Utils.findRequiredView(source, R.id.bt_shutter, "field 'bt_shutter' and method 'onClickShutter'");
        target.bt_shutter = Utils.castView(view, R.id.bt_shutter, "field 'bt_shutter'", ImageView.class);

        // The listener keeps a reference to the final target, so the view holds on to the activity
        // until the listener is replaced.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickShutter();
            }
        });

        view = Utils.findRequiredView(source, R.id.bt_album, "field 'bt_album' and method 'onClickAlbum'");
        target.bt_album = Utils.castView(view, R.id.bt_album, "field 'bt_album'", ImageView.class);

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAlbum();
            }
        });

        view = Utils.findRequiredView(source, R.id.bt_setting, "field 'bt_setting' and method 'onClickSetting'");
        target.bt_setting = Utils.castView(view, R.id.bt_setting, "field 'bt_setting'", RelativeLayout.class);

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSetting();
            }
        });

        view = Utils.findRequiredView(source, R.id.bt_mode, "field 'bt_mode' and method 'onClickMode'");
        target.bt_mode = Utils.castView(view, R.id.bt_mode, "field 'bt_mode'", FrameLayout.class);

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickMode();
            }
        });
        target.tvAuto = Utils.findRequiredViewAsType(source, R.id.tv_auto,
                "field 'tvAuto'", TextView.class);
        target.tvManual = Utils.findRequiredViewAsType(source, R.id.tv_manual,
                "field 'tvManual'", TextView.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView,
                "field 'imageView'", ImageView.class);
        target.cameraView = Utils.findRequiredViewAsType(source, R.id.cameraView,
                "field 'cameraView'", CameraView.class);
        target.frameView = Utils.findRequiredViewAsType(source, R.id.frameView,
                "field 'frameView'", FrameSurfaceView.class);
        target.blockingView = Utils.findRequiredViewAsType(source, R.id.layout_blocking,
                "field 'blockingView'", RelativeLayout.class);

        // bt_light gets a click method but no field, unlike the other buttons.
        view = Utils.findRequiredView(source, R.id.bt_light, "method 'onClickLight'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickLight();
            }
        });
    }

    /**
     * unbind() does nothing, so the fields and listeners set in the constructor stay in place
     * after unbinding.
     */
    @Override
    public void unbind() {
    }
}
