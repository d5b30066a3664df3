/*
 * Runs the photo editing screen. It shows a corrected photo in an ImageView under a CanvasView for
 * pen strokes, and keeps the two aligned with two matrices. resetMatrices or rotateTo rebuild
 * those matrices, and touch callbacks then pan and zoom them. Trim, rotate, contrast and stroke
 * edits are stored as EditOperation entries in a bounded list that undo and redo walk. Contrast
 * and mode changes go through ImageProcessingViewModel, whose state drives the progress and error
 * dialogs and, on success, re-crops the new corrected image with the current crop. Sharing draws
 * the strokes onto the corrected image, crops and rotates the result, and writes a JPEG or a PDF.
 */
package jp.co.belbefen.mx_03.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.belbefen.mx_03.BaseApplication;
import jp.co.belbefen.mx_03.Constants;
import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.dialog.AlertDialogFragment;
import jp.co.belbefen.mx_03.dialog.ProgressDialogFragment;
import jp.co.belbefen.mx_03.model.EditOperation;
import jp.co.belbefen.mx_03.util.FileUtils;
import jp.co.belbefen.mx_03.util.ImageUtils;
import jp.co.belbefen.mx_03.util.Logger;
import jp.co.belbefen.mx_03.util.PermissionUtils;
import jp.co.belbefen.mx_03.util.MatrixValues;
import jp.co.belbefen.mx_03.view.CanvasView;
import jp.co.belbefen.mx_03.view.PathView;
import jp.co.belbefen.mx_03.view.TouchableView;
import jp.co.belbefen.mx_03.view.TrimmingSurfaceView;
import jp.co.belbefen.mx_03.viewmodel.ImageProcessingViewModel;
import jp.co.belbefen.mx_03.viewmodel.ProcessingState;

/**
 * The order of lifecycle calls matters. onCreate binds the views, wires the touch and canvas
 * listeners and starts observing the view model. onResume measures the display, loads the image on
 * the first pass only and enables the orientation listener, which onPause disables again.
 * Screen-space state (viewport size, matrices, offsets) is rebuilt whenever layout, crop or
 * rotation changes. Crop, rotation and contrast are held as image-space values that saveImage
 * applies to the full-size file.
 */
public class DrawingActivity extends AppCompatActivity {
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.touchView)
    TouchableView touchableView;
    @BindView(R.id.canvasView)
    CanvasView canvasView;
    /**
     * Created by each openTrimming call and set to null by closeTrimming, so it exists only while
     * trimming is open.
     */
    private TrimmingSurfaceView trimmingView;
    @BindView(R.id.frame)
    FrameLayout frame;
    @BindView(R.id.toolbar)
    LinearLayout toolBar;
    @BindView(R.id.bt_back)
    FrameLayout btBack;
    @BindView(R.id.bt_share)
    FrameLayout btShare;
    @BindView(R.id.layout_contrast)
    RelativeLayout frContrast;
    @BindView(R.id.bt_trimming)
    FrameLayout btTrimming;
    @BindView(R.id.layout_trimming)
    RelativeLayout frTrimming;
    @BindView(R.id.bt_done)
    FrameLayout btDone;
    @BindView(R.id.bt_annotation)
    FrameLayout btAnnotation;
    @BindView(R.id.layout_annotation)
    RelativeLayout frAnnotation;
    @BindView(R.id.bt_red)
    ImageView btRed;
    @BindView(R.id.bt_blue)
    ImageView btBlue;
    @BindView(R.id.bt_yellow)
    ImageView btYellow;
    @BindView(R.id.bt_pink)
    ImageView btPink;
    @BindView(R.id.bt_undo)
    FrameLayout btUndo;
    @BindView(R.id.bt_redo)
    FrameLayout btRedo;
    @BindView(R.id.bt_eraser)
    ImageView btEraser;
    @BindView(R.id.bt_rotate)
    FrameLayout btRotate;
    @BindView(R.id.bt_contrast)
    FrameLayout btContrast;
    @BindView(R.id.layout_toolbar)
    RelativeLayout frToolbar;
    @BindView(R.id.bt_contrast0)
    ImageView btContrast0;
    @BindView(R.id.bt_contrast1)
    ImageView btContrast1;
    @BindView(R.id.bt_contrast2)
    ImageView btContrast2;
    @BindView(R.id.bt_contrast3)
    ImageView btContrast3;
    @BindView(R.id.bt_contrast4)
    ImageView btContrast4;
    @BindView(R.id.bt_contrast5)
    ImageView btContrast5;
    @BindView(R.id.bt_contrast6)
    ImageView btContrast6;
    @BindView(R.id.layout_blocking)
    RelativeLayout blockingView;
    @BindView(R.id.bt_photomode)
    FrameLayout btPhotoModeLayout;
    @BindView(R.id.bt_photomode_off)
    ImageView btPhotoModeOff;
    @BindView(R.id.bt_photomode_on)
    ImageView btPhotoModeOn;
    @BindView(R.id.bt_underline)
    FrameLayout btUnderlineLayout;
    @BindView(R.id.bt_underline_disable)
    ImageView btUnderlineDisable;
    @BindView(R.id.bt_underline_off)
    ImageView btUnderlineOff;
    @BindView(R.id.bt_underline_on)
    ImageView btUnderlineOn;

    private Context context;
    private Bitmap photoBitmap;
    /**
     * Index 0–6 of the selected contrast button. It starts at 3, which matches the btContrast3
     * selection made in setupViews, and it is part of the corrected file name read by applyTrim
     * and saveImage.
     */
    private int contrastLevel = 3;
    /**
     * Holds the level in force before the latest contrast button change; undo and redo set it to
     * -1.
     */
    private int previousContrast = 3;
    /**
     * Pixel size of the bitmap currently shown, which is the cropped image, not the full corrected
     * one.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Top-left of the current crop inside the full corrected image. The canvas matrix is shifted
     * by this amount, so stroke coordinates stay those of the uncropped image.
     */
    private int cropLeft = 0;
    private int cropTop = 0;
    /**
     * Angle actually applied to the matrices: rotationSetting plus an adjustment for the device
     * orientation, set by rotateTo.
     */
    private float rotation = 0f;
    /**
     * The user's own rotation: 0, -90, -180 or -270. Only this value is written into the saved
     * image.
     */
    private float rotationSetting = 0f;
    /**
     * Last orientation band reported by the listener: 0, 90, 180 or 270.
     */
    private float orientation = 0f;
    /**
     * Display size, read again on each onResume. viewWidth and viewHeight are the smaller area the
     * image is fitted into once menus are taken off.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * imageMatrix and canvasMatrix receive the same scale and translate steps so strokes stay over
     * the photo. canvasMatrix also carries the crop shift.
     */
    private Matrix imageMatrix;
    private Matrix canvasMatrix = new Matrix();
    /**
     * offsetX and offsetY centre the fitted image in the viewport. transX and transY hold the
     * shift that brings the rotated image back into positive coordinates.
     */
    float offsetX, offsetY = 0f;
    float transX, transY = 0f;
    /**
     * The fitted scale. Zoom limits are multiples of it, and panning is refused while the image is
     * at exactly this scale.
     */
    private float baseScale = 1.0f;
    float currentScale = 1.0f;
    private boolean annotationMode = false;
    private boolean trimmingMode = false;
    private Rect imageRect;
    /**
     * Edit history. Slot 0 holds the base entry added by loadImage, and the capacity of 101
     * matches the cap in addOperation.
     */
    List<EditOperation> operations = new ArrayList<>(101);
    /**
     * Slot where the next history entry goes. It stays -1 until the first image load, and onResume
     * uses that value to load only once.
     */
    private int opIndex = -1;
    /**
     * Pen width passed to the canvas together with the colour; loadImage sets it from the screen
     * width.
     */
    int penWidth = 1;
    private CanvasView.PenColor penMode = CanvasView.PenColor.RED;
    private SharedPreferences preferences;
    /**
     * True between onResume and onPause. The posted progress dialog code acts only while it is
     * set.
     */
    private boolean resumed = false;
    /**
     * Stops a second undo or redo from starting while one is running.
     */
    private boolean busy = false;
    private ImageProcessingViewModel viewModel;
    private AlertDialogFragment alertDialog;
    private ProgressDialogFragment processingDialog;
    private Handler handler;
    /**
     * A contrast change waiting for its correction to finish. It enters history only when the
     * correction succeeds.
     */
    private EditOperation pendingOperation;
    /**
     * Set while the annotation menu is open; single taps then leave the toolbar alone.
     */
    private boolean annotationOpen = false;
    private OrientationEventListener orientationListener;
    /**
     * Set from an accepted share tap until the share dialog is answered, so repeated taps cannot
     * open a second dialog.
     */
    private boolean shareBusy = false;
    /**
     * The last exported file. The next share deletes it before a new export.
     */
    private File resultFile;
    private ProgressDialog saveProgressDialog;
    /**
     * True while a single tap has hidden the toolbar and buttons.
     */
    private boolean uiHidden = false;
    /**
     * The two correction modes. Photo mode takes precedence over underline in the file name tag
     * and in the button icons.
     */
    private boolean photoMode = false;
    private boolean underlineMode = false;
    private Observer<ProcessingState> statusObserver;

    @OnClick(R.id.bt_back)
    void onClickBack() {
        showBackDialog();
    }

    /**
     * Toggles the annotation menu. Trimming is closed first in either case, and opening also
     * closes the other menus before the annotation menu is shown.
     */
    @OnClick(R.id.bt_annotation)
    void onClickAnnotation() {
        Logger.log("onClickAnnotation");
        closeTrimming();
        if (frAnnotation.getVisibility() == View.VISIBLE) {
            closeAnnotation();
        } else {
            closeMenus();
            openAnnotation();
        }
    }

    /**
     * Toggles trimming mode. Leaving it runs resetMatrices once more after closeTrimming,
     * refitting the image to the layout that closeTrimming has just recomputed.
     */
    @OnClick(R.id.bt_trimming)
    void onClickTrimming() {
        Logger.log("onClickTrimming");
        if (trimmingMode) {
            closeTrimming();
            resetMatrices();
        } else {
            openTrimming();
        }
    }


    /**
     * Turns the overlay selection into a crop of the source image and records it as a type 4
     * history entry that holds both the old and the new crop rectangle.
     */
    @OnClick(R.id.bt_done)
    void onClickDone() {
        Logger.log("onClickDone");
        final Rect trimmingRect = trimmingView.getTrimmingRect();
        Logger.log("RECT:" + trimmingRect.left + "," + trimmingRect.top + "," + trimmingRect.right + "," + trimmingRect.bottom);
        frame.removeView(trimmingView);
        // The old crop has to be copied before applyTrim. applyTrim ends in resetMatrices, which
        // replaces imageRect with the new crop.
        final Rect org = new Rect(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        // The conversion reads cropLeft, the offsets and the fitted matrix as openTrimming left
        // them. It must therefore run before applyTrim changes the crop origin and refits the
        // matrices.
        final Rect result = convertTrimRect(trimmingRect);
        applyTrim(result);
        // rotationSetting, the contrast level and photo mode are stored with the entry next to the
        // two rectangles.
        addOperation(new EditOperation(4, org, result, (int)rotationSetting, contrastLevel, photoMode));
        closeTrimming();
        closeMenus();
    }

    /**
     * Discards the selection. No history entry is made and the crop is unchanged.
     */
    @OnClick(R.id.bt_cancel)
    void onClickCancel() {
        Logger.log("onClickCancel");
        closeMenus();
        closeTrimming();
    }

    @OnClick(R.id.bt_contrast)
    void onClickContrast() {
        Logger.log("onClickContrast");
        closeTrimming();
        if (frContrast.getVisibility() == View.VISIBLE) {
            closeContrast();
        } else {
            closeMenus();
            openContrast();
        }
    }

    /**
     * Every colour button and the eraser follow these same steps. clearToolSelection also turns
     * drawing off, so drawing is turned back on after the new pen is set.
     */
    @OnClick(R.id.bt_red)
    void onClickRed() {
        Logger.log("onClickRed");
        clearToolSelection();
        btRed.setSelected(true);
        penMode = CanvasView.PenColor.RED;
        canvasView.setPenColor(penMode, penWidth);
        canvasView.setEditable(true);
    }

    @OnClick(R.id.bt_blue)
    void onClickBlue() {
        Logger.log("onClickBlue");
        clearToolSelection();
        btBlue.setSelected(true);
        penMode = CanvasView.PenColor.BLUE;
        canvasView.setPenColor(penMode, penWidth);
        canvasView.setEditable(true);
    }

    @OnClick(R.id.bt_yellow)
    void onClickYellow() {
        Logger.log("onClickYellow");
        clearToolSelection();
        btYellow.setSelected(true);
        penMode = CanvasView.PenColor.YELLOW;
        canvasView.setPenColor(penMode, penWidth);
        canvasView.setEditable(true);
    }

    @OnClick(R.id.bt_pink)
    void onClickPink() {
        Logger.log("onClickPink");
        clearToolSelection();
        btPink.setSelected(true);
        penMode = CanvasView.PenColor.PINK;
        canvasView.setPenColor(penMode, penWidth);
        canvasView.setEditable(true);
    }

    @OnClick(R.id.bt_eraser)
    void onClickEraser() {
        Logger.log("onClickEraser");
        clearToolSelection();
        btEraser.setSelected(true);
        // The eraser goes through the same pen call and uses the same penWidth as the colours.
        penMode = CanvasView.PenColor.ERASER;
        canvasView.setPenColor(penMode, penWidth);
        canvasView.setEditable(true);

    }

    @OnClick(R.id.bt_share)
    void onClickShare() {
        Logger.log("onClickShare");
        // Repeated taps are guarded twice: shareBusy stays set until the dialog is answered, and
        // the button itself is disabled for 250 ms.
        if (shareBusy) return;
        shareBusy = true;
        btShare.setEnabled(false);
        btShare.postDelayed(new Runnable() {
            @Override
            public void run() {
                btShare.setEnabled(true);
            }
        }, 250);
        String[] permissions = Constants.PERMISSIONS;
        // Without the permissions in Constants.PERMISSIONS, no dialog is shown and a permission
        // request is made instead.
        if (PermissionUtils.hasPermissions(this, permissions)) {
            // A file left by the previous share or save is deleted, so each export writes a new
            // one.
            if (resultFile != null && resultFile.exists()) {
                resultFile.delete();
                resultFile = null;
            }
            // Item 0 saves to the gallery and item 1 sends to another app. The order of this array
            // sets the which value tested below.
            CharSequence[] items = {getResources().getString(R.string.DIALOG_GALLERY), getResources().getString(R.string.DIALOG_OTHERAPP)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ALERT_TITIL_SHARE))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    saveToGallery();
                                    break;
                                case 1:
                                    shareFile();
                                    break;
                                default:
                                    return;
                            }
                            // shareBusy is cleared once the chosen action has been started; the
                            // gallery save keeps working on its own thread after this point.
                            shareBusy = false;
                        }
                    })
                    .setNegativeButton(R.string.ALERT_BT_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            shareBusy = false;
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            // Back closes the dialog without either button listener running, so
                            // the flag is cleared here. Returning false leaves the dialog's
                            // default key handling in place.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                shareBusy = false;
                            }
                            return false;
                        }
                    });
            AlertDialog dialog = builder.show();
            // With outside touches disabled, the only ways out are an item, Cancel or Back, and
            // each of these clears shareBusy.
            dialog.setCanceledOnTouchOutside(false);
        } else {
            // When request 1002 is granted, onRequestPermissionsResult calls onClickShare again.
            PermissionUtils.requestPermissions(this, permissions, 1002);
            // Cleared at once on this path, because the dialog only appears on the later call.
            shareBusy = false;
        }
    }

    @OnClick({R.id.bt_contrast0, R.id.bt_contrast1, R.id.bt_contrast2, R.id.bt_contrast3,
            R.id.bt_contrast4, R.id.bt_contrast5, R.id.bt_contrast6})
    void onClickContrastLevel(View v) {
        // Each contrast button's tag holds its level as text, from 0 to 6. Tapping the current
        // level again returns before anything is queued or reprocessed.
        int level = Integer.parseInt(v.getTag().toString());
        Logger.log("onClickContrastLevel:" + level);
        if (contrastLevel == level) {
            return;
        }
        previousContrast = contrastLevel;
        contrastLevel = level;
        // The change is held in pendingOperation rather than added to history.
        // onImageProcessingSuccess adds it, and showErrorDialog drops it.
        pendingOperation = new EditOperation(3, imageRect, (int)rotationSetting, previousContrast, contrastLevel, photoMode);
        Logger.log("onClickContrastLevel() : " + (int)rotationSetting);
        // Besides moving the selection, updateContrastButtons starts the correction for the new
        // level.
        updateContrastButtons(contrastLevel);
    }

    @OnClick(R.id.bt_undo)
    void onClickUndo() {
        Logger.log("onClickUndo");
        // An open trim overlay is closed first, so the step is applied with the normal layout
        // rather than the trimming one.
        closeTrimming();
        undo();
    }

    @OnClick(R.id.bt_redo)
    void onClickRedo() {
        Logger.log("onClickRedo");
        closeTrimming();
        redo();
    }

    @OnClick(R.id.bt_rotate)
    void onClickRotate() {
        Logger.log("onClickRotate");
        // rotationSetting steps through 0, -90, -180 and -270. From -270 the next step gives -360,
        // which wraps to 0.
        rotationSetting -= 90f;
        if (rotationSetting <= -360f) {
            rotationSetting = 0f;
        }
        // rotateTo combines this angle with the device orientation and rebuilds both matrices,
        // dropping any zoom.
        rotateTo(rotationSetting, orientation);
        // The trim overlay is sized from the rotated image, so it is rebuilt for the new angle.
        if (trimmingMode) {
            closeTrimming();
            openTrimming();
        }
        // Recorded after the change, so the entry carries the new rotationSetting.
        addOperation(new EditOperation(2, (int)rotationSetting, imageRect, contrastLevel, photoMode));
    }

    @OnClick(R.id.bt_photomode)
    void onClickPhotoMode() {
        // No history entry is made here. updatePhotoModeUi restarts the correction with the new
        // mode.
        photoMode = !photoMode;
        updatePhotoModeUi();
    }

    @OnClick(R.id.bt_underline)
    void onClickUnderline() {
        // Underline is ignored while photo mode is on. The file name tag in saveImage and
        // applyTrim also gives photo mode precedence.
        if (photoMode) {
            return;
        }
        underlineMode = !underlineMode;
        updatePhotoModeUi();
    }

    /**
     * 撮影画面に戻るボタンを処理します.
     */
    private void showBackDialog() {
        Logger.log("showBackToCameraDialog");
        // Posted to the main-thread handler. The blocking view covers the screen from the moment
        // the dialog is shown until it is dismissed with either button.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                alertDialog = AlertDialogFragment.newInstance(
                        getString(R.string.ALERT_TITIL_RETAKE),
                        getString(R.string.ALERT_MESSAGE_RETAKE),
                        getString(R.string.ALERT_BT_OK),
                        getString(R.string.ALERT_BT_CANCEL));
                alertDialog.setDismissListener(new AlertDialogFragment.DialogDismissListener() {
                    @Override
                    public void onDismissed(int result) {
                        blockingView.setVisibility(View.GONE);
                        //OKで撮影画面に戻る
                        if (result == 1) {
                            // openCamera finishes this activity, so the current edits and their
                            // history end here.
                            openCamera();
                        }
                    }
                });
                blockingView.setVisibility(View.VISIBLE);
                alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.FRAGMENT_TAG);
            }
        });
    }

    /**
     * トリミングメニューを開きます.
     */
    private void openTrimming() {
        closeContrast();
        closeAnnotation();
        // trimmingMode has to be set before updateLayoutSize, so the viewport shrinks for the trim
        // submenu; resetMatrices then fits the image into that smaller area.
        trimmingMode = true;
        updateLayoutSize();
        resetMatrices();
        // The overlay receives the fitted image's on-screen box: its top-left is the centering
        // offset and its size is the image size at the fitted scale.
        final int viewLeft = Math.round(offsetX);
        final int viewTop = Math.round(offsetY);
        int w = Math.round(imageWidth * currentScale);
        int h = Math.round(imageHeight * currentScale);
        float angle = MatrixValues.getRotation(imageMatrix);
        // For quarter turns the on-screen box is the image turned sideways, so width and height
        // swap. Example: a 4000×3000 image at scale 0.27 shows as 1080×810, or as 810×1080 when
        // turned.
        if (angle == 90f || angle == 270f || angle == -270f || angle == -90f) {
            w = Math.round(imageHeight * currentScale);
            h = Math.round(imageWidth * currentScale);
        }
        trimmingView = new TrimmingSurfaceView(this, viewWidth, viewHeight, viewLeft, viewTop, w, h);
        frame.addView(trimmingView);
        btTrimming.setSelected(true);
        frTrimming.setVisibility(View.VISIBLE);
    }

    /**
     * トリミングメニューを閉じます.
     */
    private void closeTrimming() {
        // Only a real exit from trimming refits the matrices. When trimming was already closed,
        // this just recomputes the viewport and hides the menu.
        boolean original = trimmingMode;
        trimmingMode = false;
        updateLayoutSize();
        if (original) {
            resetMatrices();
        }
        // Clearing the reference lets the next openTrimming create a new overlay sized for the
        // layout at that time.
        if (trimmingView != null) {
            frame.removeView(trimmingView);
            trimmingView = null;
        }
        btTrimming.setSelected(false);
        frTrimming.setVisibility(View.GONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);
        // ButterKnife.bind must come before setupViews and the listener setup, which use the bound
        // views.
        ButterKnife.bind(this);
        resumed = false;
        context = this;
        preferences = BaseApplication.getPreferences();
        setupViews();
        // Pinch and pan on the canvas reach the same handlers as on the touch layer, so both
        // matrices move together whichever view receives the gesture.
        canvasView.setOnStatusChangedListener(new CanvasView.CanvasListener() {
            @Override
            public void zoom(float scale, float pivotX, float pivotY) {
                onScaleChanged(scale, pivotX, pivotY);
            }

            @Override
            public void move(float translateX, float translateY) {
                onTranslateChanged(translateX, translateY);
            }

            @Override
            public void onStrokeStart() {
                // Each stroke start records a type 5 entry, so one undo step maps to one
                // canvasView.undo call.
                EditOperation operation = new EditOperation(5, (int)rotationSetting, imageRect, contrastLevel, photoMode);
                addOperation(operation);
            }
        });
        touchableView.setOnTouchEventListener(new TouchableView.TouchListener() {
            @Override
            public void zoom(float scale, float pivotX, float pivotY) {
                onScaleChanged(scale, pivotX, pivotY);
            }

            @Override
            public void move(float translateX, float translateY) {
                onTranslateChanged(translateX, translateY);
            }

            @Override
            public void onTouchEnd() {

            }

            @Override
            public void onDoubleTap(MotionEvent event) {
                // At exactly the fitted scale a double tap zooms to 2× around the tap point; at
                // any other scale it returns to the fitted view.
                float scale = MatrixValues.getScale(imageMatrix);
                Logger.log("onDoubleTap1:" + scale);
                Logger.log("onDoubleTap2:" + event.getX() + "," + event.getY());
                if (scale == baseScale) {
                    resetMatrices();
                    float x = event.getX();
                    float y = event.getY();
                    // The rotation shift in transX/transY is removed before scaling about the tap
                    // point and added back doubled afterwards, because at 2× that shift is twice
                    // as large. fixTranslation runs in between and pulls the image back inside the
                    // view.
                    imageMatrix.postTranslate(-transX, -transY);
                    canvasMatrix.postTranslate(-transX, -transY);
                    imageMatrix.postScale(2.0f, 2.0f, x, y);
                    canvasMatrix.postScale(2.0f, 2.0f, x, y);
                    fixTranslation();
                    imageMatrix.postTranslate(transX * 2.0f, transY * 2.0f);
                    canvasMatrix.postTranslate(transX * 2.0f, transY * 2.0f);
                    imageView.setImageMatrix(imageMatrix);
                    canvasView.setMatrix(canvasMatrix);
                } else {
                    resetMatrices();
                }
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent event) {
                // Single taps do nothing while the annotation menu or trimming is open, so drawing
                // or selecting cannot hide the toolbar.
                if (annotationOpen || trimmingMode) {
                    return;
                }
                Logger.log("onSingleTapConfirmed");
                // Hiding the chrome gives the image the whole screen, and showing it takes the
                // menu height back. Either way, resetMatrices then refits the image to the new
                // viewport.
                uiHidden = !uiHidden;
                if (uiHidden) {
                    viewWidth = screenWidth;
                    viewHeight = screenHeight;
                    btBack.setVisibility(View.GONE);
                    btShare.setVisibility(View.GONE);
                    toolBar.setVisibility(View.GONE);
                    btPhotoModeLayout.setVisibility(View.GONE);
                    btUnderlineLayout.setVisibility(View.GONE);
                } else {
                    viewWidth = screenWidth;
                    viewHeight = screenHeight - (int) getResources().getDimension(R.dimen.drawing_menu_height);
                    btBack.setVisibility(View.VISIBLE);
                    btShare.setVisibility(View.VISIBLE);
                    toolBar.setVisibility(View.VISIBLE);
                    btPhotoModeLayout.setVisibility(View.VISIBLE);
                    btUnderlineLayout.setVisibility(View.VISIBLE);
                }
                resetMatrices();
            }
        });
        // History starts empty with opIndex -1, and onResume reads that value as the signal to
        // load the image.
        operations = new ArrayList<>(101);
        opIndex = -1;
        viewModel = ViewModelProviders.of(this).get(ImageProcessingViewModel.class);
        statusObserver = new Observer<ProcessingState>() {
            @Override
            public void onChanged(ProcessingState status) {
                onProcessingStatusChanged(status);
            }
        };
        // The observer is tied to this activity's lifecycle; onDestroy also removes it explicitly.
        viewModel.getState().observe(this, statusObserver);
        // FileUtils is set up here, before onResume's loadImage asks it for the image directory.
        FileUtils.init(context);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // A negative reading means the orientation is unknown, and it is ignored.
                if (degrees < 0) {
                    return;
                }
                // Four 60° bands centred on 0, 90, 180 and 270 select the orientation. Readings in
                // the 30° gaps between bands, and repeats of the current band, change nothing, so
                // small wobbles near a boundary do not keep turning the UI. Example: 100 gives 90,
                // while 130 keeps the previous value.
                if (330 <= degrees || degrees < 30) {
                    if (orientation == 0f) {
                        return;
                    }
                    orientation = 0f;
                } else if (60 <= degrees && degrees < 120) {
                    if (orientation == 90f) {
                        return;
                    }
                    orientation = 90f;
                } else if (150 <= degrees && degrees < 210) {
                    if (orientation == 180f) {
                        return;
                    }
                    orientation = 180f;
                } else if (240 <= degrees && degrees < 300) {
                    if (orientation == 270f) {
                        return;
                    }
                    orientation = 270f;
                } else {
                    return;
                }
                applyRotation(orientation);
            }
        };
    }

    /**
     * 画面の回転に合わせてUIを回転します.
     * @param angle 回転角
     */
    private void applyRotation(float angle) {
        Logger.log("ViewsRotate : " + angle);
        // 90 and 270 are swapped, which turns each button by the negative of the reported angle,
        // since 270 equals -90 modulo 360. 0 and 180 are their own negatives.
        float target = angle;
        if (angle == 90f) {
            target = 270f;
        } else if (angle == 270f) {
            target = 90f;
        }
        btTrimming.setRotation(target);
        btDone.setRotation(target);
        btContrast.setRotation(target);
        btAnnotation.setRotation(target);
        btRed.setRotation(target);
        btBlue.setRotation(target);
        btYellow.setRotation(target);
        btPink.setRotation(target);
        btEraser.setRotation(target);
        btUndo.setRotation(target);
        btRedo.setRotation(target);
        btRotate.setRotation(target);
        // The image matrices are rebuilt for the new orientation, and the user's rotation is kept.
        rotateTo(rotationSetting, angle);
        if (trimmingMode) {
            closeTrimming();
            openTrimming();
        }
    }

    /**
     * 写真画像を読み込んで表示します.
     */
    private void loadImage() {
        blockingView.setVisibility(View.VISIBLE);
        // current.jpg is the photo being edited, and applyTrim later overwrites this same file
        // with each crop.
        File file = new File(FileUtils.getImageDirectory(context), "current.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        photoBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // The options object only carries the decoded width back here. This baseScale is a
        // width-only fit and is replaced by the real fit in resetMatrices.
        baseScale = (float)screenWidth / options.outWidth;
        Logger.log("SCALE:" + baseScale);
        // penWidth works out to half a percent of the screen width whatever the photo size,
        // because outWidth cancels out. Example: a 1080-pixel-wide screen gives round(5.4) = 5.
        penWidth = Math.round(options.outWidth * 0.005f * baseScale);
        Logger.log("bitmap:" + options.outWidth + ", " + options.outHeight + "->" + penWidth);
        opIndex = 0;
        // A base entry holding the photo size takes slot 0 and opIndex moves past it. undo only
        // acts above opIndex 1, so this entry is never undone.
        operations.add(new EditOperation(photoBitmap.getWidth(), photoBitmap.getHeight()));
        opIndex = 1;
        imageWidth = photoBitmap.getWidth();
        imageHeight = photoBitmap.getHeight();
        imageView.setImageBitmap(photoBitmap);
        resetMatrices();
        // The blocking view is hidden again 250 ms after the image is set.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                blockingView.setVisibility(View.GONE);
            }
        }, 250);
    }

    /**
     * 画像補正ステータスの変化を処理します.
     * @param status ステータス
     */
    private void onProcessingStatusChanged(ProcessingState status) {
        Logger.log("onImageProcessingStatusChanged:" + status);
        // Each of the three in-progress states asks for the progress dialog, and showProgress
        // ignores the request while one is already up. Every other state hides the dialog before
        // the success or error handling below runs.
        if (status == ProcessingState.PREPARING || status == ProcessingState.PREPARED || status == ProcessingState.CORRECTING) {
            showProgress(getString(R.string.ALERT_TITIL_CORRECTING));
        } else {
            hideProgress();
        }
        if (status == ProcessingState.SUCCESS) {
            onImageProcessingSuccess();
        } else if (status == ProcessingState.ERROR_PREPARING || status == ProcessingState.ERROR_CORRECTING) {
            showErrorDialog();
        }
    }

    /**
     * 画像補正が成功した場合に処理します.
     */
    private void onImageProcessingSuccess() {
        Logger.log("imageProcessingSuccess");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A queued contrast change enters history only now that its image exists.
                // Corrections started by undo, redo or the mode toggles leave pendingOperation
                // null, so they add nothing.
                if (pendingOperation != null) {
                    addOperation(pendingOperation);
                    pendingOperation = null;
                }
                // The new corrected file is full size, so it is cropped again with the current
                // crop rectangle to show the same region.
                applyTrim(imageRect);
                viewModel.reset();
            }
        });
    }

    /**
     * 画像補正の進捗を表示します.
     * @param message メッセージ
     */
    private void showProgress(final String message) {
        Logger.log("showProgressBar");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Shown only while resumed and only when no progress dialog is already up, so
                // repeated in-progress states do not stack dialogs.
                if (resumed && processingDialog == null) {
                    blockingView.setVisibility(View.VISIBLE);
                    processingDialog = ProgressDialogFragment.newInstance(message);
                    processingDialog.show(getSupportFragmentManager(), ProgressDialogFragment.FRAGMENT_TAG);
                }
            }
        });
    }

    /**
     * 画像補正の進捗を非表示にします.
     */
    private void hideProgress() {
        Logger.log("hideProgressBar");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Acts only while resumed; while paused, processingDialog keeps its reference and
                // the blocking view stays as it is.
                if (resumed && processingDialog != null) {
                    processingDialog.dismiss();
                    processingDialog = null;
                    blockingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 画像補正でエラーが発生した場合に処理します.
     */
    private void showErrorDialog() {
        Logger.log("showErrorProcessing");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The failed change is taken out of pendingOperation before the dialog appears, so
                // a later success cannot add it to history.
                final EditOperation failed = pendingOperation;
                pendingOperation = null;
                alertDialog = AlertDialogFragment.newSingleButtonInstance(null, getString(R.string.ALERT_TITIL_CORRECT_ERROR));
                alertDialog.setDismissListener(new AlertDialogFragment.DialogDismissListener() {
                    @Override
                    public void onDismissed(int result) {
                        Logger.log("OK");
                        blockingView.setVisibility(View.GONE);
                        viewModel.reset();
                        // A failed contrast level is dropped: the level before it comes back.
                        if (failed != null) {
                            contrastLevel = failed.getContrastFrom();
                            // updateContrastButtons also restarts the correction for the restored
                            // level.
                            updateContrastButtons(contrastLevel);
                        }
                    }
                });
                blockingView.setVisibility(View.VISIBLE);
                alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.FRAGMENT_TAG);
            }
        });
    }

    /**
     * レイアウトのサイズ変化を処理します.
     */
    private void updateLayoutSize() {
        int h;
        float dim;
        // viewHeight is the screen height less the main menu, and also less the submenu while
        // annotation or trimming is open. Example: with a 1920 screen, a 200 menu and a 150
        // submenu, it is 1720 normally and 1570 with a submenu.
        if (annotationMode || trimmingMode) {
            h = screenHeight - (int)getResources().getDimension(R.dimen.drawing_menu_height);
            dim = getResources().getDimension(R.dimen.drawing_submenu_height);
        } else {
            h = screenHeight;
            dim = getResources().getDimension(R.dimen.drawing_menu_height);
        }
        viewHeight = h - (int)dim;
    }

    /**
     * アノテーションのツールバーを選択解除します.
     */
    private void clearToolSelection() {
        // Drawing is turned off here as well; each pen button turns it back on after selecting its
        // colour.
        canvasView.setEditable(false);
        btRed.setSelected(false);
        btBlue.setSelected(false);
        btYellow.setSelected(false);
        btPink.setSelected(false);
        btEraser.setSelected(false);
    }

    /**
     * 表示をリセットします.
     */
    private void setupViews() {
        Logger.log("setupViews");
        closeMenus();
        // The initial selections match the field defaults: contrast level 3 and the red pen.
        btContrast3.setSelected(true);
        btRed.setSelected(true);
    }

    /**
     * アノテーション・コントラストメニュー・トリミングメニューを閉じます.
     */
    private void closeMenus() {
        closeContrast();
        closeTrimming();
        closeAnnotation();
    }

    /**
     * 指定した角度に画像を回転します.
     * @param angle 回転角
     * @param ori 端末の方向
     */
    private void rotateTo(float angle, float ori) {

        // rotation adds the device orientation to the user's angle, with 90 and 270 swapped as in
        // applyRotation. Example: rotationSetting -90 with orientation 90 gives -90 + 270 = 180.
        rotation = angle;
        if (ori == 90f) {
            rotation += 270f;
        } else if (ori == 270f) {
            rotation += 90f;
        } else {
            rotation += ori;
        }
        if (rotation > 360f) {
            rotation -= 360f;
        }
        // Both matrices start fresh, so any zoom or pan is dropped.
        imageMatrix = new Matrix();
        canvasMatrix = new Matrix();
        offsetX = 0f;
        offsetY = 0f;
        float scale;
        // At 0 and ±180 the image is fitted by its own size; otherwise by its swapped size,
        // because a quarter turn shows the width as height. ScaleToFit.START keeps the aspect
        // ratio and places the image at the top-left, and the offsets then centre it. Example:
        // 4000×3000 into 1080×1600 gives scale 0.27 and 1080×810 on screen, with offsetY (1600 −
        // 810)/2 = 395.
        if (rotation == 0f || rotation == 180f || rotation == -180f) {
            RectF src = new RectF(0, 0, imageWidth, imageHeight);
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            canvasMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            scale = MatrixValues.getScale(imageMatrix);
            offsetX = (viewWidth - imageWidth * scale) / 2f;
            offsetY = (viewHeight - imageHeight * scale) / 2f;
            canvasView.setCanvasSize(imageWidth, imageHeight);
        } else {
            RectF src = new RectF(0, 0, imageHeight, imageWidth);
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            canvasMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            scale = MatrixValues.getScale(imageMatrix);
            offsetX = (viewWidth - imageHeight * scale) / 2f;
            offsetY = (viewHeight - imageWidth * scale) / 2f;
            canvasView.setCanvasSize(imageHeight, imageWidth);
        }
        // Rotation is about the origin and swings the image into negative coordinates, which the
        // branches below shift back. Before rotating, the canvas is shifted by the crop origin at
        // the current scale, so stroke coordinates stay those of the uncropped image.
        imageMatrix.postRotate(rotation);
        canvasMatrix.postTranslate(-cropLeft * scale, -cropTop * scale);
        canvasMatrix.postRotate(rotation);

        // Example: at 90° a point (x, y) goes to (−y, x), so the image spans −imageHeight·scale to
        // 0 across and is moved right by imageHeight·scale. transX/transY keep that shift for
        // onDoubleTap, and the canvas view gets the same pivot.
        if (rotation == 0f) {
            canvasView.setPivotAndScale(0f, 0f, scale);
            transX = 0f;
            transY = 0f;
        } else if (rotation == 90f || rotation == -270f) {
            canvasView.setPivotAndScale(imageHeight * scale, 0f, scale);
            imageMatrix.postTranslate(imageHeight * scale, 0f);
            canvasMatrix.postTranslate(imageHeight * scale, 0f);
            transX = imageHeight * scale;
            transY = 0;
        } else if (rotation == 180f || rotation == -180f) {
            canvasView.setPivotAndScale(imageWidth * scale, imageHeight * scale, scale);
            imageMatrix.postTranslate(imageWidth * scale, imageHeight * scale);
            canvasMatrix.postTranslate(imageWidth * scale, imageHeight * scale);
            transX = imageWidth * scale;
            transY = imageHeight * scale;
        } else if (rotation == 270f || rotation == -90f) {
            canvasView.setPivotAndScale(0f, imageWidth * scale, scale);
            imageMatrix.postTranslate(0f, imageWidth * scale);
            canvasMatrix.postTranslate(0f, imageWidth * scale);
            transX = 0f;
            transY = imageWidth * scale;
        }
        // The centering offset is applied last, after rotation, so it acts in screen axes.
        imageMatrix.postTranslate(offsetX, offsetY);
        canvasMatrix.postTranslate(offsetX, offsetY);
        // currentScale and baseScale both become the fitted scale, from which the zoom limits and
        // the pan lock are measured. Unlike resetMatrices, this leaves imageRect unchanged.
        currentScale = scale;
        baseScale = scale;
        imageView.setImageMatrix(imageMatrix);
        canvasView.setMatrix(canvasMatrix);
    }

    /**
     * 画像が表示範囲からはみ出さないための移動量を返します.
     */
    float clampTranslation(float trans, float viewSize, float imageSize) {
        // Returns the shift that moves trans back into the allowed range, or 0 if it is already
        // inside. When the image is larger than the view the range is [view − image, 0], which
        // keeps both edges covered; when smaller it is [0, view − image], which keeps the image
        // inside. Example: view 1000, image 1500, trans −600 gives 100, landing on −500.
        float edge = viewSize - imageSize;
        float min = edge;
        float max = 0f;
        if (imageSize <= viewSize) {
            max = edge;
            min = 0f;
        }
        if (trans < min) {
            return -trans + min;
        } else if (trans > max) {
            return -trans + max;
        } else {
            return 0f;
        }
    }

    public void onTranslateChanged(float translateX, float translateY) {
        // The move is tried on a copy first, so the limits are checked against where the image
        // would end up, not where it is now.
        Matrix transMatrix = new Matrix();
        transMatrix.set(imageMatrix);
        transMatrix.postTranslate(translateX, translateY);
        float transScale = MatrixValues.getScale(transMatrix);
        float transAngle = MatrixValues.getRotation(transMatrix);
        // These locals shadow the transX/transY fields and hold the translation of the trial
        // matrix.
        float transX = MatrixValues.getTranslateX(transMatrix);
        float transY = MatrixValues.getTranslateY(transMatrix);
        // At exactly the fitted scale panning is refused entirely.
        if (transScale == baseScale) { //移動不可
            return;
        }
        float width = imageWidth;
        float height = imageHeight;
        // For quarter turns the on-screen width is the image height, and the reverse.
        if (transAngle == 90f || transAngle == 270f || transAngle == -90f || transAngle == -270f) {
            width = imageHeight;
            height = imageWidth;
        }
        float scale = transScale;
        float scaledWidth = width * scale;
        float scaledHeight = height * scale;
        float vX = translateX;
        // Each axis is checked on its own, for a view exactly filled, an image narrower or an
        // image wider, and for each direction of movement. A step that would carry the translation
        // past its limit is zeroed, which drops that axis's whole step rather than trimming it.
        // For the second angle group the same limits are shifted by the scaled width, because the
        // translation tracks a different corner there.
        if (viewWidth == scaledWidth) { //移動不可
            Logger.log("1");
            vX = 0f;
        } else if (viewWidth > scaledWidth) { //画像幅 < 画面幅
            if (translateX > 0f) { //右端を超えないように
                Logger.log("21");
                if (transAngle == 0f || transAngle == 90f || transAngle == -270f) {
                    if (transX > viewWidth - scaledWidth) {
                        vX = 0f;
                    }
                } else {
                    if (transX > viewWidth) {
                        vX = 0f;
                    }
                }
            } else if (translateX < 0f) { //左端を超えないように
                Logger.log("22");
                if (transAngle == 0f || transAngle == 90f || transAngle == -270f) {
                    if (transX < 0f) {
                        vX = 0f;
                    }
                } else {
                    if (transX < scaledWidth) {
                        vX = 0f;
                    }
                }
            }
        } else if (viewWidth < scaledWidth) {
            if (translateX > 0f) {
                Logger.log("31");
                if (transAngle == 0f || transAngle == 90f || transAngle == -270f) {
                    if (transX > 0f) {
                        vX = 0f;
                    }
                } else {
                    if (transX > scaledWidth) {
                        vX = 0f;
                    }
                }
            } else if (translateX < 0f) {
                // A wider image may move left only until its far edge meets the view edge, which
                // is a travel of scaledWidth − viewWidth.
                float margin = scaledWidth - viewWidth;
                Logger.log("32 : " + margin);
                if (transAngle == 0f || transAngle == 90f || transAngle == -270f) {
                    if (transX + margin < 0f) {
                        vX = 0f;
                    }
                } else {
                    Logger.log("debug:" + transX + "," + margin + "," + scaledWidth);
                    if (transX + margin < scaledWidth) {
                        vX = 0f;
                    }
                }
            }
        }
        // The vertical checks mirror the horizontal ones. The angle groups become 0, 270 and -90
        // versus the rest, and the second group's limits are shifted by the scaled height.
        float vY = translateY;
        if (viewHeight == scaledHeight) { //移動不可
            Logger.log("4");
            vY = 0f;
        } else if (viewHeight > scaledHeight) {
            if (translateY > 0f) {
                float margin = viewHeight - scaledHeight - transY;
                Logger.log("51:" + margin);
                if (transAngle == 0f || transAngle == 270f || transAngle == -90f) {
                    if (margin < 0f) {
                        vY = 0f;
                    }
                } else {
                    if (margin + scaledHeight < 0f) {
                        vY = 0f;
                    }
                }
            } else if (translateY < 0f) {
                Logger.log("52:" + transY);
                if (transAngle == 0f || transAngle == 270f || transAngle == -90f) {
                    if (transY < 0f) {
                        vY = 0f;
                    }
                } else {
                    if (transY < scaledHeight) {
                        vY = 0f;
                    }
                }
            }
        } else if (viewHeight < scaledHeight) {
            float margin = scaledHeight - viewHeight;
            if (translateY > 0f) {
                Logger.log("61:" + margin + "," + transY );
                if (transAngle == 0f || transAngle == 270f || transAngle == -90f) {
                    if (transY > 0f) {
                        vY = 0f;
                    }
                } else {
                    if (transY > scaledHeight) {
                        vY = 0f;
                    }
                }
            } else if (translateY < 0f) {
                Logger.log("62:" + margin + "," + transY );
                if (transAngle == 0f || transAngle == 270f || transAngle == -90f) {
                    if (transY + margin < 0f) {
                        vY = 0f;
                    }
                } else {
                    if (transY + margin < scaledHeight) {
                        vY = 0f;
                    }
                }
            }
        }
        // Both matrices get the same step so the strokes stay over the photo.
        imageMatrix.postTranslate(vX, vY);
        canvasMatrix.postTranslate(vX, vY);
        imageView.setImageMatrix(imageMatrix);
        canvasView.setMatrix(canvasMatrix);
    }

    /**
     * 画像が表示範囲に収まるように位置を補正します.
     */
    void fixTranslation() {
        // Reads the scale, translation and angle back from imageMatrix and pulls each axis into
        // clampTranslation's range. Locals shadow the transX/transY fields here as well.
        float scale = MatrixValues.getScale(imageMatrix);
        float transX = MatrixValues.getTranslateX(imageMatrix);
        float transY = MatrixValues.getTranslateY(imageMatrix);
        float angle = MatrixValues.getRotation(imageMatrix);
        Logger.log("fixTrans1:" + transX + "," + transY + " " + angle + "℃ " + scale);
        Logger.log("fixTrans2:" + this.transX + "," + this.transY);
        float vX, vY;
        // At 0 and 180 the image's own size is used; at other angles the swapped size.
        if (angle == 0f || angle == 180f) {
            vX = clampTranslation(transX, viewWidth, imageWidth * scale);
            vY = clampTranslation(transY, viewHeight, imageHeight * scale);
        } else {
            vX = clampTranslation(transX, viewWidth, imageHeight * scale);
            vY = clampTranslation(transY, viewHeight, imageWidth * scale);
        }
        Logger.log("fixTrans3:" + vX + "," + vY);
        // The correction goes to both matrices, but the views are not updated here; onDoubleTap
        // pushes the matrices afterwards.
        if (vX != 0f || vY != 0f) {
            imageMatrix.postTranslate(vX, vY);
            canvasMatrix.postTranslate(vX, vY);
        }
    }

    public void onScaleChanged(float scale, float pivotX, float pivotY) {
        // The step is tried on a copy. Scaling about the origin gives the same resulting scale as
        // scaling about the pivot, so the pivot is not needed for this check.
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.set(imageMatrix);
        scaleMatrix.postScale(scale, scale);
        float scaleToCheck = MatrixValues.getScale(scaleMatrix);
        // Zoom runs from the fitted scale up to five times it, with a 1% band near each end.
        // Example: baseScale 0.5 gives limits 0.5 and 2.5 and a band of 0.005, so a pinch down to
        // 0.503 snaps back to the fitted view.
        float minScale = 1.0f * baseScale;
        float maxScale = 5.0f * baseScale;
        float scaleOffset = baseScale * 0.01f;
        // Landing exactly on either limit changes nothing.
        if (scaleToCheck == minScale || scaleToCheck == maxScale) { //倍率不変
        } else {
            if (scaleToCheck < minScale + scaleOffset) {
                // resetMatrices recentres the image and pushes both matrices itself; the calls
                // below then push the same matrices again.
                resetMatrices();
            } else if (scaleToCheck > maxScale - scaleOffset) {
                // Past the upper limit, the step is replaced by the one that brings the current
                // scale to maxScale.
                float delta = scale * maxScale / scaleToCheck;
                imageMatrix.postScale(delta, delta, pivotX, pivotY);
                canvasMatrix.postScale(delta, delta, pivotX, pivotY);
            } else {
                imageMatrix.postScale(scale, scale, pivotX, pivotY);
                canvasMatrix.postScale(scale, scale, pivotX, pivotY);
            }
            imageView.setImageMatrix(imageMatrix);
            canvasView.setMatrix(canvasMatrix);
        }
    }

    /**
     * マトリクスをリセットします.
     */
    private void resetMatrices() {
        // Uses the same fitting as rotateTo but keeps the current rotation, so it serves to refit
        // after a crop, a layout change or a zoom reset. It also records imageRect.
        imageMatrix = new Matrix();
        canvasMatrix = new Matrix();
        offsetX = 0f;
        offsetY = 0f;
        float scale;
        if (rotation == 0f || rotation == -180f || rotation == 180f) {
            RectF src = new RectF(0, 0, imageWidth, imageHeight);
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            canvasMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            scale = MatrixValues.getScale(imageMatrix);
            offsetX = (viewWidth - imageWidth * scale) / 2f;
            offsetY = (viewHeight - imageHeight * scale) / 2f;
            canvasView.setCanvasSize(imageWidth, imageHeight);
        } else {
            RectF src = new RectF(0, 0, imageHeight, imageWidth);
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            canvasMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
            scale = MatrixValues.getScale(imageMatrix);
            offsetX = (viewWidth - imageHeight * scale) / 2f;
            offsetY = (viewHeight - imageWidth * scale) / 2f;
            canvasView.setCanvasSize(imageHeight, imageWidth);
        }
        imageMatrix.postRotate(rotation);
        canvasMatrix.postTranslate(-cropLeft * scale, -cropTop * scale);
        canvasMatrix.postRotate(rotation);

        if (rotation == 0f) {
            canvasView.setPivotAndScale(0f, 0f, scale);
            transX = 0f;
            transY = 0f;
        } else if (rotation == 90f || rotation == -270f) {
            canvasView.setPivotAndScale(imageHeight * scale, 0f, scale);
            imageMatrix.postTranslate(imageHeight * scale, 0f);
            canvasMatrix.postTranslate(imageHeight * scale, 0f);
            transX = imageHeight * scale;
            transY = 0;
        } else if (rotation == 180f || rotation == -180f) {
            canvasView.setPivotAndScale(imageWidth * scale, imageHeight * scale, scale);
            imageMatrix.postTranslate(imageWidth * scale, imageHeight * scale);
            canvasMatrix.postTranslate(imageWidth * scale, imageHeight * scale);
            transX = imageWidth * scale;
            transY = imageHeight * scale;
        } else if (rotation == 270f || rotation == -90f) {
            canvasView.setPivotAndScale(0f, imageWidth * scale, scale);
            imageMatrix.postTranslate(0f, imageWidth * scale);
            canvasMatrix.postTranslate(0f, imageWidth * scale);
            transX = 0f;
            transY = imageWidth * scale;
        }
        imageMatrix.postTranslate(offsetX, offsetY);
        canvasMatrix.postTranslate(offsetX, offsetY);
        currentScale = scale;
        baseScale = scale;
        imageView.setImageMatrix(imageMatrix);
        canvasView.setMatrix(canvasMatrix);
        // imageRect is the current crop in uncropped coordinates. Example: a crop at (200, 100)
        // that leaves 1000×800 gives (200, 100, 1200, 900). onImageProcessingSuccess and saveImage
        // crop with this rectangle.
        imageRect = new Rect(cropLeft, cropTop, cropLeft + imageWidth, cropTop + imageHeight);
        Logger.log("reset");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 1002 is handled; when the permission is refused, the share simply ends with
        // no message.
        if (requestCode == 1002) {
            Logger.log(PermissionUtils.isGranted(grantResults) ? "GRANTED" : "NOT GRANTED");
            if (PermissionUtils.isGranted(grantResults)) {
                onClickShare();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super. While a correction is running or has failed it does nothing;
        // otherwise it opens the return-to-camera dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewModel.isInProgress() || viewModel.isError()) {
                return false;
            }
            onClickBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult:" + requestCode + ":" + resultCode);
        // Other request codes are ignored, including the chooser that shareFile starts.
        if (requestCode == 1002) {
            onClickShare();
        }
    }

    /**
     * ファイルをシェアします.
     */
    private void shareFile() {
        // Format 1, which is also the default when nothing is stored, is JPEG; any other value
        // produces a PDF.
        int format = preferences.getInt("SP_KEY_FORMAT", 1);
        // Kept in resultFile so the next onClickShare can delete it.
        resultFile = saveImage(format);
        if (resultFile == null) {
            return;
        }
        Uri uri = FileUtils.getUri(context, resultFile);
        if (uri == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(format == 1 ? "image/jpeg" : "application/pdf");
        // These grant flags give the receiving app read and write access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, ""), 1003);
    }

    /**
     * ファイルをギャラリーアプリにインポートします.
     */
    private void saveToGallery() {
        saveProgressDialog = new ProgressDialog(this);
        saveProgressDialog.setMessage(getString(R.string.DIALOG_SAVING));
        saveProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        saveProgressDialog.show();

        // The export runs on a new thread while a spinner shows. The file is then copied into a
        // folder named after the app at the root of external storage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int format = preferences.getInt("SP_KEY_FORMAT", 1);
                resultFile = saveImage(format);
                if (resultFile != null) {
                    File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name));
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    final File newFile = new File(dir, resultFile.getName());
                    FileUtils.copyFile(context, resultFile, newFile);
                    // Only JPEG copies are registered with MediaStore, which lets gallery apps
                    // list them; PDFs are copied but not registered.
                    if (format == 1) {
                        ContentValues values = new ContentValues(7);
                        values.put(MediaStore.Images.Media.TITLE, newFile.getName());
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, newFile.getName());
                        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        values.put(MediaStore.Images.Media.MIME_TYPE, format == 2 ? "application/pdf" : "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.DATA, newFile.getPath());
                        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                // The spinner is dismissed whether or not the export produced a file.
                saveProgressDialog.dismiss();
            }
        }).start();
    }

    /**
     * メイン画像と描画が合成されたファイルを作成します.
     * @param format 出力形式 JPEG or PDF
     * @return 出力ファイル
     */
    private File saveImage(int format) {
        Logger.log("saveImage");
        // The tag selects which corrected image to read: level 0–6, plus 7 in photo mode or 14 in
        // underline mode. Example: level 3 in photo mode reads corrected_10.jpg, and level 2 in
        // underline mode reads corrected_16.jpg.
        int contrastTag = contrastLevel + (photoMode ? 7 : (underlineMode ? 14 : 0));
        File corrected = new File(FileUtils.getImageDirectory(context), String.format("corrected_%d.jpg", contrastTag));
        File canvas = new File(FileUtils.getImageDirectory(context), "canvas.jpg");
        File result = new File(FileUtils.getImageDirectory(context), "result.jpg");
        List<Path> pathList = new ArrayList<>(0);
        pathList.addAll(canvasView.getPathList());
        List<Paint> paintList = new ArrayList<>(0);
        paintList.addAll(canvasView.getPaintList());
        // The canvas view's history pointer is handed to PathView together with copies of its path
        // and paint lists.
        int index = canvasView.getHistoryPointer();
        // The corrected image is full size, uncropped and unrotated. Strokes are drawn at that
        // size because the canvas works in uncropped coordinates; cropping and rotation happen
        // only at the end.
        Bitmap orgBitmap = BitmapFactory.decodeFile(corrected.getAbsolutePath());
        Bitmap resultBitmap = Bitmap.createBitmap(orgBitmap.getWidth(), orgBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        PathView pathView = new PathView(this);
        pathView.setLayoutParams(new ViewGroup.LayoutParams(orgBitmap.getWidth(), orgBitmap.getHeight()));
        pathView.setPaths(index, pathList, paintList);

        // The strokes are rendered off screen into a bitmap the size of the corrected image and
        // written to canvas.jpg.
        Bitmap canvasBitmap = MatrixValues.getViewBitmap(pathView, orgBitmap.getWidth(), orgBitmap.getHeight());
        boolean canvasSaved = ImageUtils.saveView(canvasBitmap, canvas);
        Logger.log(canvasSaved ? "SAVE:OK0" : "SAVE:ERROR0");

        // The composite is the corrected image with the stroke image, read back from canvas.jpg,
        // drawn over it at the origin.
        Canvas canvasToSave = new Canvas(resultBitmap);
        canvasToSave.drawBitmap(orgBitmap, 0f, 0f, null);
        canvasToSave.drawBitmap(BitmapFactory.decodeFile(canvas.getAbsolutePath()), 0f, 0f, null);
        String message;
        boolean resultSaved = false;
        // canvas.jpg is overwritten with the composite, which is the input of the crop/rotate
        // step. If either step fails, nothing is saved or shared.
        if (ImageUtils.saveBitmap(resultBitmap, canvas)) {
            Logger.log("SAVE:OK1");
            // Only rotationSetting is passed, not the device orientation, so how the phone is held
            // does not change the saved image.
            resultSaved = ImageUtils.cropRotateImage(canvas, result,
                    imageRect.left, imageRect.top, imageRect.right, imageRect.bottom, (int)rotationSetting);
            message = resultSaved ? "SAVE:OK2" : "SAVE:ERROR2";
        } else {
            message = "SAVE:ERROR1";
        }
        Logger.log(message);
        if (!resultSaved) {
            return null;
        }

        // For JPEG the result is copied into the output directory under a name from FileUtils; for
        // PDF, createPdf reads result.jpg directly.
        if (format == 1) {
            File toSave = new File(FileUtils.getOutputDirectory(context), FileUtils.getFileName(1));
            FileUtils.copyFile(context, result, toSave);
            return toSave;
        } else {
            return createPdf();
        }
    }

    /**
     * PDFを生成します.
     * @return 出力ファイル
     */
    private File createPdf() {
        // PdfDocument needs API 19. On older versions, and on any exception, this returns null and
        // the callers stop.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            File file = new File(FileUtils.getOutputDirectory(context), FileUtils.getFileName(2));
            PdfDocument doc = new PdfDocument();
            try (FileOutputStream out = new FileOutputStream(file)) {
                File bitmapFile = new File(FileUtils.getImageDirectory(context), "result.jpg");
                Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                // One page whose size in points equals the bitmap size in pixels, with the image
                // drawn at the origin.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 0).create();
                PdfDocument.Page page = doc.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                canvas.drawBitmap(bitmap, 0f, 0f, paint);
                doc.finishPage(page);
                doc.writeTo(out);
                return file;
            } catch (Exception e) {
                Logger.log(e.toString());
                return null;
            } finally {
                // The document is closed on every path, and the stream is closed by
                // try-with-resources.
                doc.close();
            }
        }
        return null;
    }

    /**
     * 画像を補正し表示します.
     * @param index コントラストの段階
     */
    private void updateContrastButtons(int index) {
        // The correction is started with the contrastLevel field, not with index; callers set the
        // field first so that the two match.
        viewModel.startCorrectingFrame(context, contrastLevel, photoMode, underlineMode);
        btContrast0.setSelected(false);
        btContrast1.setSelected(false);
        btContrast2.setSelected(false);
        btContrast3.setSelected(false);
        btContrast4.setSelected(false);
        btContrast5.setSelected(false);
        btContrast6.setSelected(false);
        // Only the button for index is selected; a value outside 0–6 leaves every button
        // unselected.
        switch (index) {
            case 0:
                btContrast0.setSelected(true);
                break;
            case 1:
                btContrast1.setSelected(true);
                break;
            case 2:
                btContrast2.setSelected(true);
                break;
            case 3:
                btContrast3.setSelected(true);
                break;
            case 4:
                btContrast4.setSelected(true);
                break;
            case 5:
                btContrast5.setSelected(true);
                break;
            case 6:
                btContrast6.setSelected(true);
                break;
            default:
                return;
        }
    }

    /**
     * カメラアプリを起動します.
     */
    private void openCamera() {
        // finish ends this screen, so the edit history is discarded.
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 画面上の選択範囲を画像上の範囲に変換します.
     * @param rect 画面上の選択範囲
     * @return 画像上の範囲
     */
    private Rect convertTrimRect(Rect rect) {
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        // Maps an on-screen selection to a rectangle in uncropped image coordinates: subtract the
        // centering offset, divide by the fitted scale, then add the crop origin. It relies on
        // imageMatrix being at the fitted scale, which openTrimming's resetMatrices ensures.
        float scale = MatrixValues.getScale(imageMatrix);
        float angle = rotation;
        int left = 0;
        int right;
        int top;
        int bottom;
        // Example at 0°: offsetX 40, scale 0.5 and a selection left of 140 give viewX 100 and left
        // = cropLeft + 200.
        if (angle == 0f) {
            int viewX = Math.round(rect.left - offsetX);
            left = cropLeft + Math.round(viewX / scale);
            right = Math.round((viewX + width) / scale) + cropLeft;
            int viewY = Math.round(rect.top - offsetY);
            top = Math.round(viewY / scale) + cropTop;
            bottom = Math.round((viewY + height) / scale) + cropTop;
        } else if (angle == 90f || angle == -270f) {
            int viewX = Math.round(rect.top - offsetY);
            left = cropLeft + Math.round(viewX / scale);
            right = Math.round((viewX + height) / scale) + cropLeft;
            int viewY = Math.round(viewWidth - rect.right - offsetX);
            top = Math.round(viewY / scale) + cropTop;
            bottom = Math.round((viewY + width) / scale) + cropTop;
        } else if (angle == 180f || angle == -180f) {
            int viewX = Math.round(viewWidth - rect.right - offsetX);
            left = cropLeft + Math.round(viewX / scale);
            right = Math.round((viewX + width) / scale) + cropLeft;
            int viewY = Math.round(viewHeight - rect.bottom - offsetY);
            top = Math.round(viewY / scale) + cropTop;
            bottom = Math.round((viewY + height) / scale) + cropTop;
        } else if (angle == 270f || angle == -90f) {
            int viewX = Math.round(viewHeight - rect.bottom - offsetY);
            left = cropLeft + Math.round(viewX / scale);
            right = Math.round((viewX + height) / scale) + cropLeft;
            int viewY = Math.round(rect.left - offsetX);
            top = Math.round(viewY / scale) + cropTop;
            bottom = Math.round((viewY + width) / scale) + cropTop;
        } else {
            right = 0;
            bottom = 0;
            top = 0;
        }
        Logger.log("pre :" + offsetX + ", " + offsetY);
        Logger.log("rect:" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom);
        Logger.log("trim:" + left + ", " + top + ", " + right + ", " + bottom);
        return new Rect(left, top, right, bottom);
    }

    /**
     * トリミングを実行します.
     * @param trimRect 選択範囲
     */
    private void applyTrim(Rect trimRect) {
        // Crops are cut from the corrected image for the current contrast and mode, with trimRect
        // in uncropped coordinates. Undoing a crop therefore just cuts the older rectangle from
        // that file again.
        int contrastTag = contrastLevel + (photoMode ? 7 : (underlineMode ? 14 : 0));
        File source = new File(FileUtils.getImageDirectory(context), String.format("corrected_%d.jpg", contrastTag));
        File output = new File(FileUtils.getImageDirectory(context), "current.jpg");
        boolean result = ImageUtils.cropImage(source, output, trimRect.left, trimRect.top, trimRect.right, trimRect.bottom);
        // If cropping fails nothing changes: the crop origin, bitmap and matrices keep their old
        // values.
        if (result) {
            cropLeft = trimRect.left;
            cropTop = trimRect.top;
            // The canvas is told the new crop origin, and resetMatrices then rebuilds both
            // matrices and imageRect from the new size.
            canvasView.setOffset(cropLeft, cropTop);
            photoBitmap = BitmapFactory.decodeFile(output.getAbsolutePath());
            imageView.setImageBitmap(photoBitmap);
            imageWidth = photoBitmap.getWidth();
            imageHeight = photoBitmap.getHeight();
            resetMatrices();
        }
    }

    /**
     * 描画を追加します.
     * @param op 描画操作
     */
    private synchronized void addOperation(EditOperation op) {
        // Once 101 entries are in place, the oldest is dropped and the new one appended, so the
        // list stays at 101 entries and opIndex stays at 101.
        if (opIndex >= 101) {
            opIndex = 101;
            operations.remove(0);
            operations.add(op);
        } else {
            // Otherwise the entry goes into slot opIndex, appended or overwritten, and the entries
            // after it, the redo tail, are removed. Example: with 4 entries and opIndex 2 after
            // two undos, the new entry replaces slot 2, opIndex becomes 3 and slot 3 is removed.
            if (opIndex == operations.size()) {
                operations.add(op);
            } else {
                operations.set(opIndex, op);
            }
            ++opIndex;
        }
        for (int i = operations.size() - 1; i >= opIndex; --i) {
            Logger.log("addOperation:remove" + i);
            operations.remove(i);
        }
    }

    /**
     * Undo処理を実行します.
     */
    private synchronized void undo() {
        // busy, together with synchronized, keeps a second undo or redo from starting inside the
        // first.
        if (busy) {
            return;
        }
        busy = true;
        // opIndex above 1 means there is at least one entry past the base entry. The entry just
        // before opIndex is reversed using the values stored in it.
        if (opIndex > 1) {
            --opIndex;
            EditOperation operation = operations.get(opIndex);
            switch (operation.getType()) {
                case 5:
                    Logger.log("DRAW:");
                    // A stroke entry is undone by the canvas view itself.
                    canvasView.undo();
                    break;
                case 4:
                    Rect rect = operation.getPreviousTrimRect();
                    Logger.log("TRIMMING:" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom);
                    applyTrim(rect);
                    break;
                case 3:
                    Logger.log("CONTRAST:" + operation.getContrastTo() + "->" + operation.getContrastFrom());
                    // The older level is restored and corrected again. No pendingOperation is set,
                    // so the success handler adds nothing to history.
                    contrastLevel = operation.getContrastFrom();
                    previousContrast = -1;
                    updateContrastButtons(operation.getContrastFrom());
                    break;
                case 1:
                case 2:
                    Logger.log("ROTATE:" + operation.getType());
                    // rotateTo gets the stored angle, and rotationSetting is then set to match it.
                    rotateTo(operation.getPreviousRotation(), orientation);
                    rotationSetting = operation.getPreviousRotation();
                    break;
                case 6:
                    Logger.log("PHOTO_MODE:");
                    photoMode = operation.getPreviousPhotoMode();
                    updatePhotoModeUi();
                default:
                    break;

            }
        }
        Logger.log("op:" + opIndex);
        busy = false;
    }

    /**
     * Redo処理を実行します.
     */
    private synchronized void redo() {
        if (busy) {
            return;
        }
        busy = true;
        // Applies the entry at opIndex with its forward values and then moves past it; at the end
        // of the list nothing happens.
        if (opIndex < operations.size() && opIndex < 101) {
            EditOperation operation = operations.get(opIndex);
            switch (operation.getType()) {
                case 5:
                    Logger.log("DRAW:");
                    canvasView.redo();
                    break;
                case 4:
                    Rect rect = operation.getTrimRect();
                    Logger.log("TRIMMING:" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom);
                    applyTrim(rect);
                    break;
                case 3:
                    Logger.log("CONTRAST:" + operation.getContrastFrom() + "->" + operation.getContrastTo());
                    contrastLevel = operation.getContrastTo();
                    previousContrast = -1;
                    updateContrastButtons(operation.getContrastTo());
                    break;
                case 1:
                case 2:
                    Logger.log("ROTATE:" + operation.getType());
                    rotateTo(operation.getRotation(), orientation);
                    rotationSetting = operation.getRotation();
                    break;
                case 6:
                    Logger.log("PHOTO_MODE:");
                    photoMode = operation.getPhotoMode();
                    updatePhotoModeUi();
                default:
                    break;
            }
            ++opIndex;
        }
        Logger.log("op:" + opIndex);
        busy = false;
    }

    /**
     * アノテーションメニューを開きます.
     */
    private void openAnnotation() {
        closeContrast();
        closeTrimming();
        // annotationMode shrinks the viewport through updateLayoutSize, and annotationOpen
        // separately blocks the single-tap toolbar toggle. Unlike openTrimming, the matrices are
        // not refitted here.
        annotationMode = true;
        updateLayoutSize();
        annotationOpen = true;
        btAnnotation.setSelected(true);
        frAnnotation.setVisibility(View.VISIBLE);
        // The last chosen pen is restored and drawing is turned on.
        canvasView.setPenColor(penMode, penWidth);
        canvasView.setEditable(true);
    }

    /**
     * アノテーションメニューを閉じます.
     */
    private void closeAnnotation() {
        annotationMode = false;
        updateLayoutSize();
        // Drawing stops when the menu closes.
        canvasView.setEditable(false);
        btAnnotation.setSelected(false);
        frAnnotation.setVisibility(View.GONE);
        annotationOpen = false;
    }

    /**
     * コントラストメニューを開きます.
     */
    private void openContrast() {
        closeTrimming();
        closeAnnotation();
        // Contrast has no mode flag of its own, so the viewport keeps its size while this menu is
        // open.
        btContrast.setSelected(true);
        frContrast.setVisibility(View.VISIBLE);
    }

    /**
     * コントラストメニューを閉じます.
     */
    private void closeContrast() {
        btContrast.setSelected(false);
        frContrast.setVisibility(View.GONE);
    }

    private void updatePhotoModeUi() {
        // Starts a correction for the current level and modes, then sets the icons. In photo mode
        // the underline button shows only its disabled icon; otherwise it shows on or off to match
        // underlineMode.
        viewModel.startCorrectingFrame(context, contrastLevel, photoMode, underlineMode);
        if (photoMode) {
            btPhotoModeOff.setVisibility(View.GONE);
            btPhotoModeOn.setVisibility(View.VISIBLE);
            btUnderlineDisable.setVisibility(View.VISIBLE);
            btUnderlineOff.setVisibility(View.GONE);
            btUnderlineOn.setVisibility(View.GONE);
        } else {
            btPhotoModeOff.setVisibility(View.VISIBLE);
            btPhotoModeOn.setVisibility(View.GONE);
            btUnderlineDisable.setVisibility(View.GONE);
            if (underlineMode) {
                btUnderlineOn.setVisibility(View.VISIBLE);
                btUnderlineOff.setVisibility(View.GONE);
            } else {
                btUnderlineOn.setVisibility(View.GONE);
                btUnderlineOff.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("onResume");
        // Lets the posted dialog code show and dismiss progress dialogs again.
        resumed = true;
        // The screen size is read again on each resume, and viewHeight is recomputed the same way
        // as in updateLayoutSize.
        Point displaySize = MatrixValues.getDisplaySize(this);
        viewWidth = screenWidth = displaySize.x;
        viewHeight = screenHeight = displaySize.y;
        int h = screenHeight;
        float dim = getResources().getDimension(R.dimen.drawing_menu_height);
        if (annotationMode || trimmingMode) {
            h -= (int)getResources().getDimension(R.dimen.drawing_menu_height);
            dim = getResources().getDimension(R.dimen.drawing_submenu_height);
        }
        viewHeight = h - (int)dim;
        Logger.log("SIZE:" + screenWidth + "," + screenHeight + " / " + viewWidth + "," + viewHeight + " " + getResources().getDisplayMetrics());
        // Only the first resume loads the image; later resumes keep the current state.
        if (opIndex < 0) {
            loadImage();
        }
        // The orientation listener runs only between resume and pause.
        orientationListener.enable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        Logger.log("onPause");
        orientationListener.disable();
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.log("onDestroy");
        resumed = false;
        // The dialog references are dropped and the observers removed, so the view model no longer
        // calls back into this instance.
        processingDialog = null;
        alertDialog = null;
        viewModel.getState().removeObservers(this);
        super.onDestroy();
    }

    private Handler getHandler() {
        // Created lazily on the main looper. The dialog and success handlers post their work
        // through it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
