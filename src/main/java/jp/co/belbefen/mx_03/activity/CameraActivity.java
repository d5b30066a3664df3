/*
 * Runs a camera screen that keeps taking snapshots so a quadrilateral can be detected and outlined
 * over the live preview. When the shutter is pressed, either by tap or after five detections in a
 * row in auto mode, it takes a full picture and hands it to ImageProcessingViewModel to be
 * prepared and corrected. The loop works like this: captureImage requests a picture or a snapshot,
 * onPictureTaken forwards the JPEG bytes to the ViewModel, and each ProcessingState change reaches
 * onImageProcessingStatusChanged, which calls captureImage again. Shared boolean flags such as
 * capturing, shutterPressed, focusing, resumed and cameraOpened decide whether each step proceeds.
 * Images picked from the gallery skip the camera and go to the ViewModel's album preparation, and
 * a successful correction opens DrawingActivity.
 */
package jp.co.belbefen.mx_03.activity;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.SizeSelectors;

import java.util.ArrayList;
import java.util.List;

import jp.co.belbefen.mx_03.BaseApplication;
import jp.co.belbefen.mx_03.PermissionConstants;
import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.dialog.AlertDialogFragment;
import jp.co.belbefen.mx_03.dialog.ProgressDialogFragment;
import jp.co.belbefen.mx_03.util.Logger;
import jp.co.belbefen.mx_03.util.MatrixValues;
import jp.co.belbefen.mx_03.util.PermissionUtils;
import jp.co.belbefen.mx_03.view.FrameSurfaceView;
import jp.co.belbefen.mx_03.viewmodel.DetectionResult;
import jp.co.belbefen.mx_03.viewmodel.ImageProcessingViewModel;
import jp.co.belbefen.mx_03.viewmodel.ProcessingState;

/**
 * Lifecycle order matters here: onCreate binds views and builds the listener and observer,
 * onResume measures the screen and starts the camera, and onPause stops the camera and dismisses
 * dialogs.
 */
public class CameraActivity extends AppCompatActivity {

    public static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Made visible whenever a dialog is up or processing is running, so the controls underneath
     * cannot be tapped, and hidden again when the dialog goes away.
     */
    @BindView(R.id.layout_blocking)
    RelativeLayout blockingView;
    @BindView(R.id.bt_shutter)
    ImageView bt_shutter;
    @BindView(R.id.bt_light_on)
    ImageView bt_light_on;
    @BindView(R.id.bt_light_off)
    ImageView bt_light_off;
    @BindView(R.id.bt_album)
    ImageView bt_album;
    @BindView(R.id.bt_setting)
    RelativeLayout bt_setting;
    @BindView(R.id.bt_mode)
    FrameLayout bt_mode;
    @BindView(R.id.tv_auto)
    TextView tvAuto;
    @BindView(R.id.tv_manual)
    TextView tvManual;
    @BindView(R.id.toolbar)
    RelativeLayout toolbar;
    @BindView(R.id.preview)
    FrameLayout preview;

    /**
     * Set to null in onDestroy, which is why some posted runnables check it before use.
     */
    @BindView(R.id.cameraView)
    CameraView cameraView;
    /**
     * Overlay on which detected corners are drawn; it is also nulled in onDestroy.
     */
    @BindView(R.id.frameView)
    FrameSurfaceView frameView;
    /**
     * Shows the ViewModel's preview bitmap in place of the live camera once a picture has been
     * prepared.
     */
    @BindView(R.id.imageView)
    ImageView imageView;

    private Context context; // 画面のcontext
    private SharedPreferences preferences; // 設定情報

    /**
     * Created lazily by getMainHandler, so every posted runnable in this class runs on the main
     * looper.
     */
    private Handler mainHandler;

    private ImageProcessingViewModel viewModel; // 画像処理のViewModel
    /**
     * Handles each state in two steps, progress dialog first and then the capture-loop logic, both
     * on the same state value.
     */
    private Observer<ProcessingState> statusObserver;
    private ProgressDialogFragment progressDialog; // 画像補正処理中のダイアログ
    private AlertDialogFragment errorDialog; // エラーダイアログ
    /**
     * Added in startCamera and removed in stopCamera, so no camera callbacks arrive while the
     * camera is stopped.
     */
    private CameraListener cameraListener;

    /**
     * Recomputed on every onResume from the current screen size, so the values follow orientation
     * changes.
     */
    private int screenWidth;
    private int screenHeight;
    private int halfScreenWidth;
    private int halfScreenHeight;
    /**
     * The larger of the two half dimensions; on a 1080x1920 screen the halves are 540 and 960, so
     * this is 960. It is passed as both width and height bounds when preparing a taken picture.
     */
    private int maxHalfSize;

    /**
     * Goes up by one for each DETECTED state in auto mode, and reaching 5 triggers the shutter. It
     * is reset to 0 on ERROR_DETECTING, on a mode change and in resetCameraViews.
     */
    private int autoShutterCount = 0; // オートシャッター連続回数
    private boolean resumed = false; // onResume済か
    private boolean cameraOpened = false; // Cameraオープン済か
    private boolean autoMode = true; // オートモード
    /**
     * Set only by pressShutter and cleared only by resetCameraViews; while set, the album, mode,
     * setting and shutter clicks are ignored.
     */
    private boolean shutterPressed = false; // シャッターが押されているか
    /**
     * Records which kind of capture is pending, so onPictureTaken knows whether the bytes are a
     * full picture or a detection snapshot.
     */
    private boolean capturingPicture = false; // capturePictureを実行したか
    /**
     * True from the capture request until onPictureTaken or resetFrame clears it, so overlapping
     * capture requests are dropped.
     */
    private boolean capturing = false; // キャプチャ中か
    private boolean focusing = false; // フォーカス中か

    /**
     * Saved and restored across instance state under the key "isLighting".
     */
    private int flashMode = 0; // フラッシュモード 0:OFF　1:ON

    /**
     * Set when an error state restarts the camera, so that the next error state is swallowed once
     * instead of showing a second dialog.
     */
    private boolean retryPending = false; // 写真が撮れなかった場合にリトライするフラグ

    /**
     * Last raw orientation reported by CameraView, passed unchanged to the ViewModel with every
     * capture.
     */
    private int deviceOrientation = 0; // デバイスの向き
    /**
     * The same orientation stored as a float, compared against 90, 180 and 270 when rotating
     * buttons and mapping detected corners.
     */
    private float rotation = 0; // 90:左90度傾け 270:右90度傾け

    /**
     * While true, the back key does nothing; the permission error dialog's dismiss listener clears
     * it.
     */
    boolean permissionErrorShown = false;
    boolean cameraPermissionGranted = false;
    boolean storagePermissionGranted = false;

    /**

     プログレスバーを表示します。
     */
    private void showProgressBar() {
        Logger.log("showProgressBar");
        // Posted to the main looper so this can be called from any thread. It shows nothing while
        // the activity is paused, and the null check keeps it to a single dialog.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    if (progressDialog == null) {
                        blockingView.setVisibility(View.VISIBLE);
                        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.ALERT_TITIL_CORRECTING));
                        progressDialog.show(getSupportFragmentManager(), ProgressDialogFragment.FRAGMENT_TAG);
                    }
                }
            }
        });
    }

    /**

     ボタン類を回転させます。
     @param rotation 回転角度
     */
    private void rotateViews(float rotation) {
        Logger.log("ViewsRotate : " + rotation);
        // 90 and 270 are swapped so the buttons turn against the device tilt and stay upright; an
        // orientation of 90 becomes setRotation(270). 0 and 180 pass through unchanged. Only the
        // local parameter changes, not the rotation field.
        if (rotation == 90) {
            rotation = 270;
        } else if (rotation == 270) {
            rotation = 90;
        }
        bt_light_on.setRotation(rotation);
        bt_light_off.setRotation(rotation);
        bt_shutter.setRotation(rotation);
        bt_album.setRotation(rotation);
        bt_setting.setRotation(rotation);
        bt_mode.setRotation(rotation);
    }

    /**

     Cameraを開始します。
     */
    private void startCamera() {
        Logger.log("startCamera");
        // Clears the shutter, capturing and auto-count state and makes the live view visible
        // before the camera opens.
        resetCameraViews();
        // The listener is attached before start so that onCameraOpened is delivered and restarts
        // the capture loop.
        cameraView.addCameraListener(cameraListener);
        cameraView.start();

        // When the ViewModel still holds a prepared bitmap, the still image replaces the live view
        // again. Because startPreview posts its change, it runs after resetCameraViews has made
        // the camera visible.
        if (viewModel.getPreviewBitmap().getValue() != null) {
            startPreview();
        }
    }

    /**

     Previewを開始します。
     */
    private void startPreview() {
        Logger.log("startPreview");
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only checks that the LiveData object exists; whatever bitmap it currently holds
                // is shown.
                if (viewModel.getPreviewBitmap() != null) {
                    if (cameraView != null) {
                        cameraView.setVisibility(View.GONE);
                    }
                    imageView.setImageBitmap(viewModel.getPreviewBitmap().getValue());
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**

     Cameraを停止します。
     */
    private void stopCamera() {
        Logger.log("stopCamera");
        // Mirrors startCamera: the listener is detached first, then the camera is stopped.
        cameraView.removeCameraListener(cameraListener);
        cameraView.stop();
    }

    /**

     ライトのONOFFを切り替えます。
     */
    private void toggleLight() {
        Logger.log(TAG + ":toggleLight");
        // flashMode alone decides the direction, so the icon and the torch stay in step only while
        // every change goes through turnOnLight and turnOffLight.
        if (flashMode == 1) {
            turnOffLight();
        } else {
            turnOnLight();
        }
    }

    /**

     ライトを強制的にOFFにします。
     */
    private void turnOffLight() {
        Logger.log(TAG + ":turnoffLight");
        // Exactly one of the two light icons is left visible, matching the flash state.
        bt_light_off.setVisibility(View.VISIBLE);
        bt_light_on.setVisibility(View.GONE);
        cameraView.setFlash(Flash.OFF);
        flashMode = 0;
    }

    /**

     ライトを強制的にONにします。
     */
    private void turnOnLight() {
        Logger.log(TAG + ":turnonLight");
        bt_light_off.setVisibility(View.GONE);
        bt_light_on.setVisibility(View.VISIBLE);
        // TORCH keeps the lamp lit continuously, which lights both the preview snapshots and the
        // full picture.
        cameraView.setFlash(Flash.TORCH);
        flashMode = 1;
    }

    /**

     画像キャプチャを行います。
     */
    private void captureImage() {
        Logger.log("captureImage");
        // The checks run in this order: ViewModel busy, a capture already in flight, then the
        // camera not started or not yet opened. Any failing check returns without capturing; the
        // next state change or camera open calls again.
        if (viewModel.isInProgress()) {
            // 処理中
            Logger.log("now processing");
            return;
        }

        if (capturing) {
            // キャプチャ中
            Logger.log("now capturing");
            return;
        }

        if (cameraView == null || !cameraView.isStarted() || !cameraOpened) {
            return;
        }
        Logger.logWithTag("captureImage ", "PictureSize = " + cameraView.getPictureSize() + " PreviewSize" + cameraView.getPreviewSize());

        // Set before the request, so calls arriving from state changes return early until
        // onPictureTaken clears it.
        capturing = true;

        // A full picture is taken only after the shutter is pressed and no tap-to-focus is in
        // progress. Otherwise a snapshot feeds frame detection. onPictureTaken reads
        // capturingPicture to choose between startPreparingForPreview and startDetecting.
        if (shutterPressed && (!focusing)) {
            // 撮影モード
            capturingPicture = true;
            Logger.log("start capturePicture");
            cameraView.capturePicture();
        } else {
            // プレビューモード
            capturingPicture = false;
            Logger.log("start captureSnapshot");
            cameraView.captureSnapshot();
        }
    }

    /**

     撮影用のパーミッションをチェックし、許可されていればシャッターを押します。
     */
    private void requestCapturePermissions() {
        // カメラ許可を確認
        cameraPermissionGranted = false;
        int check = ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA);
        if (check == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = true;
        }

        // ストレージ許可を確認
        storagePermissionGranted = false;
        int check2 = ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check2 == PackageManager.PERMISSION_GRANTED) {
            storagePermissionGranted = true;
        }

        // Both permissions are required to press the shutter. Before Android M no runtime request
        // exists, so nothing further happens when either is missing.
        if (cameraPermissionGranted && storagePermissionGranted) {
            pressShutter();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When the system asks for a rationale, meaning the user has already denied once,
                // an error dialog is shown instead of asking again.
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                        this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 許可がとれていない場合、エラーを表示
                    showErrorPermissions(cameraPermissionGranted, storagePermissionGranted);
                } else {
                    // onRequestPermissionsResult matches request code 1000 and presses the shutter
                    // after the grant, if the camera is open.
                    PermissionUtils.requestPermissions(this, PermissionConstants.PERMISSIONS_CAMERA_STORAGE, 1000);
                }
            }
        }
    }

    /**

     ギャラリー用のパーミッションをチェックし、許可されていればギャラリーを表示します。
     */
    private void requestStoragePermission() {
        // ストレージ許可を確認
        storagePermissionGranted = false;
        int check = ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check == PackageManager.PERMISSION_GRANTED) {
            storagePermissionGranted = true;
        }

        // Only storage is needed to browse the gallery.
        if (storagePermissionGranted) {
            showGallery();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 許可がとれていない場合、エラーを表示
                    showErrorPermissions(true, storagePermissionGranted);
                } else {
                    // onRequestPermissionsResult matches request code 1002 and opens the gallery
                    // once storage is granted.
                    PermissionUtils.requestPermissions(this, PermissionConstants.PERMISSIONS_STORAGE, 1002);
                }
            }
        }
    }

    /**

     パーミッションをチェックし、許可されていればカメラを開始します。
     */
    private void checkPermissionsAndStartCamera() {
        // カメラ許可を確認
        cameraPermissionGranted = false;
        int check = ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA);
        if (check == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = true;
        }

        // ストレージ許可を確認
        storagePermissionGranted = false;
        int check2 = ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check2 == PackageManager.PERMISSION_GRANTED) {
            storagePermissionGranted = true;
        }

        // When either permission is missing, a request or an error dialog follows, but the camera
        // still starts below if camera permission alone is granted.
        if (!(cameraPermissionGranted && storagePermissionGranted)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                        this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 許可がとれていない場合、エラーを表示
                    showErrorPermissions(cameraPermissionGranted, storagePermissionGranted);
                } else {
                    PermissionUtils.requestPermissions(this, PermissionConstants.PERMISSIONS_CAMERA_STORAGE, 1001);
                }
            }
        }
        // The picture size is chosen before start so CameraView uses it when it opens.
        if (cameraPermissionGranted) {
            decidePictureSize();
            startCamera();
        }
    }

    /**

     CameraViewのpicturesizeを決定します。
     */
    private void decidePictureSize() {
        // Uses the first back-facing camera found, and id 0 if there is none.
        int nCameras = Camera.getNumberOfCameras();
        int rearCameraId = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < nCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                rearCameraId = i;
                break;
            }
        }

        // SizeSelectorの作成
        List<SizeSelector> pictureSizeList = new ArrayList<SizeSelector>(3);
        // 4 and 3 act as sentinels: if no larger 4:3 size is found they stay unchanged and no size
        // constraint is applied.
        int maxWidth = 4, maxHeight = 3; // 4:3で最大のPictureSize

        // Opens the legacy camera briefly, only to read its supported picture sizes; the finally
        // block releases it before CameraView opens the camera itself.
        Camera camera = Camera.open(rearCameraId);

        if (camera != null) {
            List<Camera.Size> sizeList = null;
            try {
                Camera.Parameters param = camera.getParameters();
                sizeList = param.getSupportedPictureSizes();

                for (int i = 0; i < sizeList.size(); i++) {
                    Logger.logWithTag("decidePictureSize ", "SupportTable:" + i + ":Size = " + sizeList.get(i).height + "X" + sizeList.get(i).width);
                    // 縦横比が4:3で、これまでのものより大きい場合
                    if ((double)sizeList.get(i).width / (double)sizeList.get(i).height == 1.3333333333333333 && maxHeight < sizeList.get(i).height) {
                        maxHeight = sizeList.get(i).height;
                        maxWidth = sizeList.get(i).width;
                    }
                }
            } finally {
                camera.release();
            }
        }

        // Either sentinel still in place means no 4:3 size was found, and CameraView keeps its own
        // default picture size.
        if (maxWidth == 4 || maxHeight == 3) {
            // 4:3のサイズが見つからない場合は設定しない
        } else {
            int selectorMaxWidth;
            int selectorMaxHeight;
            // In portrait the limits swap: for a largest size of 4032x3024 the height limit
            // becomes 4032 and the width limit 3024.
            if (halfScreenHeight > halfScreenWidth) {
                // 普通に縦持ち
                selectorMaxHeight = maxWidth;
                selectorMaxWidth = maxHeight;
            } else {
                // 横画面
                selectorMaxWidth = maxWidth;
                selectorMaxHeight = maxHeight;
            }

            Logger.logWithTag("decidePictureSize", "SelectorMaxHeight="+selectorMaxHeight+" SelectorMaxWidth="+selectorMaxWidth);

            pictureSizeList.add(SizeSelectors.maxHeight(selectorMaxHeight));
            pictureSizeList.add(SizeSelectors.maxWidth(selectorMaxWidth));

            // Combined with and(), this picks the biggest size that fits within both limits.
            pictureSizeList.add(SizeSelectors.biggest());

            SizeSelector constraints = SizeSelectors.and(pictureSizeList.toArray(new SizeSelector[0]));
            cameraView.setPictureSize(constraints);
        }
    }

    /**

     枠線を描画します。
     */
    private void drawFrame() {
        Logger.log("drawFrame");
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Read inside the runnable so the latest detection result is drawn.
                DetectionResult detectionResult = viewModel.getDetectionResult().getValue();
                if (resumed) {
                    // frameView is null after onDestroy; the overlay is only drawn while resumed
                    // and when something was found.
                    if ((frameView != null) && detectionResult.isFound()) {
                        // 座標を描画座標に補正して描画

                        Point topLeft = new Point();
                        Point bottomLeft = new Point();
                        Point topRight = new Point();
                        Point bottomRight = new Point();

                        // In the 90 and 270 cases x and y swap and are scaled by 4/3. For example,
                        // at 270 with corner A at (300, 600) on a 1080-wide view: x = 1080 - 800 =
                        // 280 and y = 400.
                        if (rotation == 270) {
                            // 右90度
                            topLeft.x = frameView.getWidth() - (int) (detectionResult.getCornerA().y * 1.3333333333333333);
                            topLeft.y = (int) (detectionResult.getCornerA().x * 1.3333333333333333);
                            bottomLeft.x = frameView.getWidth() - (int) (detectionResult.getCornerD().y * 1.3333333333333333);
                            bottomLeft.y = (int) (detectionResult.getCornerD().x * 1.3333333333333333);
                            topRight.x = frameView.getWidth() - (int) (detectionResult.getCornerB().y * 1.3333333333333333);
                            topRight.y = (int) (detectionResult.getCornerB().x * 1.3333333333333333);
                            bottomRight.x = frameView.getWidth() - (int) (detectionResult.getCornerC().y * 1.3333333333333333);
                            bottomRight.y = (int) (detectionResult.getCornerC().x * 1.3333333333333333);
                        } else if (rotation == 180) {
                            // 逆向き
                            topLeft.x = frameView.getWidth() - detectionResult.getCornerA().x;
                            topLeft.y = frameView.getHeight() - detectionResult.getCornerA().y;
                            bottomLeft.x = frameView.getWidth() - detectionResult.getCornerD().x;
                            bottomLeft.y = frameView.getHeight() - detectionResult.getCornerD().y;
                            topRight.x = frameView.getWidth() - detectionResult.getCornerB().x;
                            topRight.y = frameView.getHeight() - detectionResult.getCornerB().y;
                            bottomRight.x = frameView.getWidth() - detectionResult.getCornerC().x;
                            bottomRight.y = frameView.getHeight() - detectionResult.getCornerC().y;
                        } else if (rotation == 90) {
                            // 左90度
                            topLeft.x = (int) (detectionResult.getCornerA().y * 1.3333333333333333);
                            topLeft.y = frameView.getHeight() - (int) (detectionResult.getCornerA().x * 1.3333333333333333);
                            bottomLeft.x = (int) (detectionResult.getCornerD().y * 1.3333333333333333);
                            bottomLeft.y = frameView.getHeight() - (int) (detectionResult.getCornerD().x * 1.3333333333333333);
                            topRight.x = (int) (detectionResult.getCornerB().y * 1.3333333333333333);
                            topRight.y = frameView.getHeight() - (int) (detectionResult.getCornerB().x * 1.3333333333333333);
                            bottomRight.x = (int) (detectionResult.getCornerC().y * 1.3333333333333333);
                            bottomRight.y = frameView.getHeight() - (int) (detectionResult.getCornerC().x * 1.3333333333333333);
                        } else {
                            // 普通に縦持ち
                            topLeft.x = detectionResult.getCornerA().x;
                            topLeft.y = detectionResult.getCornerA().y;
                            bottomLeft.x = detectionResult.getCornerD().x;
                            bottomLeft.y = detectionResult.getCornerD().y;
                            topRight.x = detectionResult.getCornerB().x;
                            topRight.y = detectionResult.getCornerB().y;
                            bottomRight.x = detectionResult.getCornerC().x;
                            bottomRight.y = detectionResult.getCornerC().y;
                        }

                        // setFrame takes the corners in the order top-left, bottom-left,
                        // bottom-right, top-right.
                        frameView.setFrame(topLeft, bottomLeft, bottomRight, topRight);
                    }
                }

            }
        });
    }

    /**

     メインハンドラーを取得します。
     */
    private Handler getMainHandler() {
        // A single main-looper handler is reused for every post and postDelayed in this class.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    /**

     プログレスバーを隠します。
     */
    private void hideProgressBar() {
        Logger.log("hideProgressBar");
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    // The blocking view is only hidden when a dialog was actually showing.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        blockingView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    // -- observer

    /**

     画像補正に成功した時の処理を行います。
     */
    private void onImageCorrectingSuccess() {
        Logger.log("onImageCorrectingSuccess");
        // 画像補正ののちDrawingActivityを開始
        blockingView.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, DrawingActivity.class);
        this.startActivity(intent);
        finish();
    }

    /**

     画像処理の状態に応じて、プログレスバーを表示または隠します。
     @param status
     */
    private void onImageProcessingProgressBar(ProcessingState status) {
        Logger.log("onImageProcessingProgressBar");
        // PREPARING, PREPARED and CORRECTING show the progress dialog; any other state, null
        // included, hides it.
        if (status == ProcessingState.PREPARING || status == ProcessingState.PREPARED || status == ProcessingState.CORRECTING) {
            if (resumed && frameView != null) {
                if (status == ProcessingState.PREPARED){
                    // When preparation finishes, the detected corners are drawn over the prepared
                    // still image.
                    DetectionResult detectionResult = viewModel.getDetectionResult().getValue();
                    if (detectionResult != null) {
                        Bitmap bitmapSample = viewModel.getPreviewBitmap().getValue();
                        Point topLeft;
                        Point bottomLeft;
                        Point topRight;
                        Point bottomRight;
                        if (bitmapSample.getWidth() > bitmapSample.getHeight()) {
                            // A landscape bitmap is letterboxed inside the preview, so the corners
                            // are shifted down by the top margin. For a 1080x1440 preview and a
                            // 1600x1200 bitmap, the scaled height is 810 and dist = (1440 - 810) /
                            // 2 = 315.
                            int dist = (preview.getHeight() - (bitmapSample.getHeight()*preview.getWidth()/bitmapSample.getWidth()))/2;
                            topLeft = detectionResult.getCornerA();
                            bottomLeft = detectionResult.getCornerD();
                            topRight = detectionResult.getCornerB();
                            bottomRight = detectionResult.getCornerC();
                            topLeft.y += dist;
                            bottomLeft.y += dist;
                            topRight.y += dist;
                            bottomRight.y += dist;
                            frameView.setFrame(topLeft, bottomLeft, bottomRight, topRight);
                        } else {
                            // Same order as in drawFrame: A, D, C, B map to top-left, bottom-left,
                            // bottom-right, top-right.
                            frameView.setFrame(detectionResult.getCornerA(), detectionResult.getCornerD(), detectionResult.getCornerC(), detectionResult.getCornerB());
                        }
                    }
                }
            }
            // Called even while paused; showProgressBar checks resumed on its own.
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    /**

     画像処理の状態が変化した時の処理を行います。
     @param status
     */
    private void onImageProcessingStatusChanged(ProcessingState status) {
        Logger.log("onImageProcessingStatusChanged:" + status);
        // One error is absorbed right after the camera was restarted for a retry; any state that
        // gets past this check clears the flag.
        if ((status == ProcessingState.ERROR_CORRECTING || status == ProcessingState.ERROR_PREPARING) && retryPending == true) {
            // リトライは一回だけ
            retryPending = false;
            return;
        }
        retryPending = false;

        // With the shutter not pressed and a state of null or INIT, the else branch starts the
        // capture loop; this is the path taken by the delayed call from onCameraOpened.
        if (shutterPressed || !(status == null || status == ProcessingState.INIT)) {
            if (status == ProcessingState.PREPARED || status == ProcessingState.CORRECTING) {
                if (resumed) {
                    startPreview();
                }
            } else if (status == ProcessingState.SUCCESS) {
                onImageCorrectingSuccess();
            } else if (status == ProcessingState.ERROR_PREPARING || status == ProcessingState.ERROR_CORRECTING) {
                if (resumed) {
                    // A full picture stops the camera, so it is restarted here, and retryPending
                    // makes the next error state pass silently.
                    if (cameraView.isStarted() == false) {
                        startCamera();
                        retryPending = true;
                    }
                    showErrorProcessing();
                }
            } else if (status == ProcessingState.DETECTED) {
                if (resumed) {
                    drawFrame();
                    // In auto mode the fifth consecutive detection goes through onClickShutter and
                    // its permission check. If that presses the shutter, the captureImage call
                    // below returns early because capturing is already set.
                    if (autoMode){
                        autoShutterCount++;
                        if (autoShutterCount >= 5){
                            onClickShutter();
                        }
                    }
                    // Requests the next snapshot, keeping the detection loop running.
                    captureImage();
                }
            } else if (status == ProcessingState.ERROR_DETECTING) {
                if (resumed) {
                    // Clears the outline and the consecutive count before trying again.
                    resetFrame();
                    autoShutterCount = 0;
                    captureImage();
                }
            }
        } else {
            // 初期状態
            Logger.log("START: captureImage");
            captureImage();
        }
    }

    /**

     pressしたかどうかを設定します。
     */
    private void pressShutter() {
        Logger.log("pressShutter");
        // Repeated presses are ignored until resetCameraViews clears the flag.
        if (shutterPressed) return;
        shutterPressed = true;
        captureImage();
    }

    // ----- view

    /**

     プレビューのCameraViewを初期化します。
     */
    private void resetCameraViews() {
        // Resets the capture flags along with the views, so any in-flight loop state is forgotten.
        autoShutterCount = 0;
        shutterPressed = false;
        capturing = false;

        blockingView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        cameraView.setPlaySounds(false);
        cameraView.setVisibility(View.VISIBLE);
        // The outline from the last detection is cleared whenever the camera view is reset.
        frameView.clearFrame();
        frameView.setVisibility(View.VISIBLE);
    }

    /**

     枠線を削除します。
     */
    private void resetFrame() {
        Logger.log("resetFrame");
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    if (frameView != null) {
                        // capturing is cleared inside the posted runnable, so a new capture is
                        // only allowed once this runs.
                        capturing = false;
                        frameView.clearFrame();
                    }
                }
            }
        });
    }

    /**

     システムUIを隠して全画面表示にします。
     */
    private void hideSystemUi() {
        // Sticky immersive mode is used where available and plain fullscreen otherwise; onResume
        // applies this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**

     モード表示を更新します。
     */
    private void updateModeViews() {
        if (autoMode) {
            tvAuto.setVisibility(View.VISIBLE);
            tvManual.setVisibility(View.GONE);
        } else {
            tvAuto.setVisibility(View.GONE);
            tvManual.setVisibility(View.VISIBLE);
        }
    }

    /**

     プレビューの大きさを更新します。
     */
    private void updatePreviewSize() {
        int newHeight;
        int newWidth;

        // The preview is sized to 4:3 along the shorter screen side: a 1080x1920 screen gives
        // 1080x1440, and 1920x1080 gives 1440x1080.
        if (screenWidth < screenHeight) {
            // 端末が縦向き
            newWidth = screenWidth;
            newHeight = Math.round(screenWidth * 4f / 3f);
        } else {
            // 端末が横向き
            newHeight = screenHeight;
            newWidth = Math.round(screenHeight * 4f / 3f);
        }

        // LinearLayout params are set, so the preview is expected to sit inside a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);

        preview.setLayoutParams(params);
    }

    /**

     viewを初期化します。
     */
    private void setupViews() {
        Logger.log("setupViews");
        // The mode is persisted under "SP_KEY_MODE", defaults to auto, and is written back by
        // onClickMode.
        autoMode = preferences.getBoolean("SP_KEY_MODE", true);
        updateModeViews();

        blockingView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
    }

    /**

     パーミッションが許可されていない場合のエラーダイアログを表示します。
     @param cameraPermission
     @param storagePermission
     */
    private void showErrorPermissions(boolean cameraPermission, boolean storagePermission) {
        Logger.log("showErrorPermissions");
        // Nothing is shown when both permissions are granted.
        if (cameraPermission && storagePermission) return;

        permissionErrorShown = true;

        // Any dialog already showing is dismissed first, so only one error dialog exists at a
        // time.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        StringBuffer msg = new StringBuffer();
        if (!cameraPermission) msg.append(getString(R.string.ERROR_PERMISSION_CAMERA));
        if (!storagePermission) {
            // When both permissions are missing, the two messages are joined by a newline.
            if (!cameraPermission) msg.append("\n");
            msg.append(getString(R.string.ERROR_PERMISSION_STORAGE));
        }
        errorDialog = AlertDialogFragment.newSingleButtonInstance(null, msg.toString());
        errorDialog.setDismissListener(new AlertDialogFragment.DialogDismissListener() {
            @Override
            public void onDismissed(int which) {
                // Dismissing the dialog re-enables the back key and unblocks the screen.
                permissionErrorShown = false;
                blockingView.setVisibility(View.GONE);
            }
        });
        blockingView.setVisibility(View.VISIBLE);
        errorDialog.show(getSupportFragmentManager(), AlertDialogFragment.FRAGMENT_TAG);
    }

    /**

     画像処理の失敗時に表示されるエラーダイアログを表示します。
     */
    private void showErrorProcessing() {
        Logger.log("showErrorProcessing");
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Posted so it can be triggered from the state observer; any previous dialog is
                // replaced.
                if (errorDialog != null) {
                    errorDialog.dismiss();
                    errorDialog = null;
                }
                errorDialog = AlertDialogFragment.newSingleButtonInstance(null, getString(R.string.ALERT_TITIL_CORRECT_ERROR));
                errorDialog.setDismissListener(new AlertDialogFragment.DialogDismissListener() {
                    @Override
                    public void onDismissed(int which) {
                        // After dismissal the view flags and the ViewModel are reset so the
                        // detection loop can start over.
                        resetCameraViews();
                        viewModel.reset();
                        blockingView.setVisibility(View.GONE);
                    }
                });
                blockingView.setVisibility(View.VISIBLE);
                errorDialog.show(getSupportFragmentManager(), AlertDialogFragment.FRAGMENT_TAG);
            }
        });
    }

    /**

     ギャラリーを表示します。
     */
    private void showGallery() {
        Logger.log("showGallery");
        // The torch is turned off before leaving for the picker.
        turnOffLight();
        Intent intent;
        // Before KitKat any image type is offered through GET_CONTENT; from KitKat on, an openable
        // JPEG is requested through OPEN_DOCUMENT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
        }
        // onActivityResult does not compare the request code, so any OK result that carries data
        // is treated as a picked image.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.CHOOSE_IMAGE)), 1004);
    }

    // -- public

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult:" + resultCode);
        // ギャラリーから戻ってきた時の処理
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                final Uri uri = data.getData();
                if (uri == null) return;
                // Asks the media scanner to index the path of the returned URI as a JPEG.
                MediaScannerConnection.scanFile(this, new String[]{uri.getPath()},
                        new String[]{"image/jpeg"}, null);
                // Handle the image
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The camera is stopped before loading, so no further snapshot reaches
                        // startDetecting while the chosen image is processed.
                        cameraView.setVisibility(View.GONE);
                        stopCamera();
                        viewModel.clearDetection();
                        // The image is prepared at half the screen size in each dimension.
                        viewModel.startPreparingAlbum(context, halfScreenWidth, halfScreenHeight, uri);
                    }
                });
            } catch (Exception e) {
                Logger.log(e.toString());
            }
        }
    }

    // click events

    /**

     アルバムボタンのクリックで発生します。
     */
    @OnClick(R.id.bt_album) void onClickAlbum() {
        Logger.log(TAG + ":onClickAlbum");

        // Gallery access is refused while a shot is in progress or the ViewModel is busy.
        if (shutterPressed || viewModel.isInProgress()) {
            return;
        }
        requestStoragePermission();
    }

    /**

     ライトボタンのクリックで発生します。
     */
    @OnClick(R.id.bt_light) void onClickLight() {
        // Works at any time, even during processing.
        Logger.log(TAG + ":onClickLight");
        toggleLight();
    }

    /**

     モードボタンのクリックで発生します。
     */
    @OnClick(R.id.bt_mode) void onClickMode() {
        Logger.log("onClickMode");
        if (shutterPressed || viewModel.isInProgress()) {
            return;
        }

        // Switching modes restarts the auto-shutter count and saves the new mode synchronously
        // with commit.
        autoMode = !autoMode;
        autoShutterCount = 0;
        updateModeViews();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SP_KEY_MODE", autoMode);
        editor.commit();
    }

    /**

     設定ボタンのクリックで発生します。
     */
    @OnClick(R.id.bt_setting) void onClickSetting() {
        Logger.log("onClickSetting");

        // Settings cannot be opened during a shot or while processing.
        if (shutterPressed || viewModel.isInProgress()) {
            return;
        }

        final Intent i = new Intent(this, SettingActivity.class);
        startActivity(i);
    }

    /**

     シャッターボタンのクリックで発生します。
     */
    @OnClick(R.id.bt_shutter) void onClickShutter() {
        Logger.log(TAG + ":onClickShutter");
        // Permissions are checked on every press; pressShutter runs only when both are granted.
        if (shutterPressed || viewModel.isInProgress()) {
            return;
        }
        requestCapturePermissions();
    }

    // -- overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate");

        setContentView(R.layout.activity_camera);

        hideSystemUi();

        ButterKnife.bind(this);

        // Kept so that anonymous inner classes can pass this activity to the ViewModel and
        // permission helpers.
        context = this;
        preferences = BaseApplication.getPreferences();

        resumed = false;

        setupViews();

        // The ViewModel is scoped to this activity, so its state and preview bitmap survive
        // recreation.
        viewModel = ViewModelProviders.of(this).get(ImageProcessingViewModel.class);
        statusObserver = new Observer<ProcessingState>() {
            @Override
            public void onChanged(ProcessingState status) {
                onImageProcessingProgressBar(status);
                onImageProcessingStatusChanged(status);
            }
        };
        // Observed with this activity as lifecycle owner, so state changes are delivered only
        // while it is at least started.
        viewModel.getState().observe(this, statusObserver);

        // Camera listeners
        cameraView.setPlaySounds(false);
        // A tap focuses the camera, and onFocusStart and onFocusEnd toggle the focusing flag that
        // captureImage checks.
        cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS);
        cameraListener = new CameraListener() {
            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                Logger.log("onCameraClosed");
                // Clearing cameraOpened makes captureImage do nothing until the camera opens
                // again.
                cameraOpened = false;
            }
            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);
                Logger.log("onCameraError:" + exception.toString());
                cameraOpened = false;
            }
            @Override
            public void onCameraOpened(CameraOptions options) {
                super.onCameraOpened(options);
                Logger.log("onCameraOpened");
                cameraOpened = true;

                // 少し遅らせて現在の状態を反映する
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onImageProcessingStatusChanged(viewModel.getState().getValue());
                    }
                }, 250);
            }
            @Override
            public void onFocusEnd(boolean success, PointF point) {
                Logger.log("onFocusEnd :" + point);
                focusing = false;
            }
            @Override
            public void onFocusStart(PointF point) {
                Logger.log("onFocusStart :" + point);
                focusing = true;
            }
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
                // Buttons are only rotated when the orientation actually changes.
                if (rotation != orientation) {
                    rotation = orientation;
                    rotateViews(rotation);
                }
            }
            @Override
            public void onPictureTaken(final byte[] jpeg) {
                super.onPictureTaken(jpeg);
                Logger.log("onPictureTaken:" + jpeg.length);
                // Cleared immediately, so the next captureImage can proceed once the bytes have
                // been handed over.
                capturing = false;
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Results that arrive while the ViewModel is already processing are
                        // dropped.
                        if (viewModel.isInProgress()) {
                            return;
                        }
                        int degree = (int) rotation;
                        // The same 90 and 270 swap as in rotateViews, applied to the angle passed
                        // to the ViewModel.
                        if (rotation == 90) {
                            degree = 270;
                        } else if (rotation == 270) {
                            degree = 90;
                        }

                        if (capturingPicture) {
                            // 撮影
                            turnOffLight();
                            // The camera is stopped so no further snapshots reach detection while
                            // the full picture is prepared.
                            stopCamera();
                            viewModel.startPreparingForPreview(context, jpeg, deviceOrientation, maxHalfSize, maxHalfSize, degree);
                        } else {
                            // プレビュー
                            viewModel.startDetecting(context, screenWidth, screenHeight, jpeg, deviceOrientation, degree);
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onDestroy() {
        Logger.log("onDestroy");
        // Observerの削除
        viewModel.getState().removeObservers(this);

        // フラグメントを空に
        progressDialog = null;
        errorDialog = null;

        // CameraView
        cameraView.destroy();
        // Nulling these lets the posted runnables that check them do nothing after destruction.
        cameraView = null;

        // FrameSurface
        frameView = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is ignored while processing, while a result is prepared or being corrected, or
            // while the permission dialog is open; otherwise the activity finishes. It returns
            // false in both cases.
            if (viewModel.isInProgress() || viewModel.isCorrectingOrPrepared() || permissionErrorShown) {
            } else {
                finish();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log("onNewIntent");
        super.onNewIntent(intent);

        // ActivityがReuseされた時に呼ばれる
    }

    @Override
    protected void onPause() {
        Logger.log("onPause");

        // Cleared first so that runnables posted earlier, which check resumed, no longer touch
        // dialogs or views.
        resumed = false;

        stopCamera();

        // Dialogs are dismissed here because their fragments cannot be managed while paused;
        // showErrorProcessing and showProgressBar create them again when needed.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        blockingView.setVisibility(View.GONE);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1000) {
            // 撮影時
            if (PermissionUtils.isAllGranted(grantResults)) {
                Logger.log("GRANTED: CAMERA AND STORAGE");
                // The shutter is pressed after a 250 ms delay, and only if the camera is already
                // open; otherwise the grant leads to no capture.
                if (cameraOpened) {
                    Logger.log("OPENED");
                    getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pressShutter();
                        }
                    }, 250);
                } else {
                    Logger.log("NOT OPENED");
                }
            } else {
                Logger.log("NOT GRANTED: CAMEAR AND STORAGE");
            }
        } else if (requestCode == 1002) {
            // ギャラリー表示時
            if (PermissionUtils.isAllGranted(grantResults)) {
                Logger.log("GRANTED: STORAGE");
                // Posted so the picker opens after the permission callback has returned.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showGallery();
                    }
                });
            } else {
                Logger.log("NOT GRANTED: STORAGE");
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.log("onRestoreInstanceState");
        // Restores the torch state saved in onSaveInstanceState under the same key.
        flashMode = savedInstanceState.getInt("isLighting");
        if (flashMode == 1) {
            turnOnLight();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("onResume");
        resumed = true;

        // The screen size is measured on every resume, because it changes with orientation.
        Point point = MatrixValues.getScreenSize((Activity)context);
        Logger.log("SCREEN:" + point.x + ", "+ point.y);
        screenWidth = point.x;
        screenHeight = point.y;
        halfScreenWidth = screenWidth / 2;
        halfScreenHeight = screenHeight / 2;
        // For example, a 1920x1080 screen gives halves of 960 and 540, so maxHalfSize is 960.
        maxHalfSize = halfScreenHeight;
        if (halfScreenWidth > halfScreenHeight) {
            maxHalfSize = halfScreenWidth;
        }

        hideSystemUi();

        // Must run after the screen size is known, since the preview dimensions are derived from
        // it.
        updatePreviewSize();

        // パーミッションを確認しOKであればカメラ開始
        checkPermissionsAndStartCamera();

        // 現在の状態に応じてプログレスバーを更新
        onImageProcessingProgressBar(viewModel.getState().getValue());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.log("onSaveInstanceState");
        // Only the flash state is saved; everything else is rebuilt from the ViewModel and
        // preferences.
        savedInstanceState.putInt("isLighting", flashMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("onStop");

        // The torch is always turned off when the activity is no longer visible, and flashMode is
        // reset to 0.
        turnOffLight();
    }
}
