/*
 * Runs a capture-to-correction pipeline for a camera or gallery image on two single-thread
 * executors. Live camera frames are decoded at reduced size, rotated upright and searched for four
 * corners on the low-priority detector thread. Each hit is checked against the previous one and
 * published as a DetectionResult. A captured JPEG or a gallery image is saved upright as
 * origin.jpg, then corrected for perspective into a numbered corrected_N.jpg file and current.jpg
 * on the processing thread. Progress is reported through the state LiveData, which background
 * tasks also read to decide whether their results still apply; prevDetection and its frame size
 * are shared between threads under this object's lock.
 */
package jp.co.belbefen.mx_03.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.otaliastudios.cameraview.CameraUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.co.belbefen.mx_03.BaseApplication;
import jp.co.belbefen.mx_03.CvImgLib.CornerResult;
import jp.co.belbefen.mx_03.CvImgLib.CvImgLib;
import jp.co.belbefen.mx_03.CvImgLib.DetectParams;
import jp.co.belbefen.mx_03.util.FileStorage;
import jp.co.belbefen.mx_03.util.ImageUtils;
import jp.co.belbefen.mx_03.util.Logger;

public class ImageProcessingViewModel extends ViewModel {
    public static final String TAG = "ImageProcessingViewModel";

    /**
     * Each executor has one thread, so tasks on it run strictly in submission order; only the
     * thread priority differs, with detection threads created at the lowest priority.
     */
    final ExecutorService processExecutor = Executors.newSingleThreadExecutor(createThreadFactory(Thread.NORM_PRIORITY));
    final ExecutorService detectExecutor  = Executors.newSingleThreadExecutor(createThreadFactory(Thread.MIN_PRIORITY));

    /**
     * Package-private so the nested tasks can post to it; methods called from the UI change it
     * with setValue, which LiveData allows only on the main thread, while executor tasks use
     * postValue.
     */
    MutableLiveData<ProcessingState> state = new MutableLiveData<>();
    private MutableLiveData<DetectionResult> detectionResult = new MutableLiveData<>();
    private MutableLiveData<Bitmap> previewBitmap = new MutableLiveData<>();
    /**
     * Last accepted preview detection, together with the frame size it was found on; detectCorners
     * writes or resets the three fields together inside synchronized(this).
     */
    private CornerResult prevDetection = null;   // 前回の検出結果
    private int prevWidth = 0;
    private int prevHeight = 0;

    // 補正済み画像（0〜20）を削除する
    private void deleteCorrectedFiles(Context context) {
        // Fixed range of 21 slots; a corrected file whose fileId falls outside 0–20 is not removed
        // here.
        for (int i = 0; i < 21; i++) {
            File file = new File(FileStorage.getDirectory(context), String.format("corrected_%d.jpg", i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Decodes the full origin.jpg and corrects its perspective. With id < 0 it finds the corners
     * itself, falling back to the last preview detection rescaled to this image; otherwise it
     * reuses the detection stored in BaseApplication with the given id, below and flip settings.
     * Returns true only if correction produced a bitmap and both saves succeeded.
     */
    private boolean correctImage(Context context, int id, boolean isBelow, boolean flip) {
        File file = new File(FileStorage.getDirectory(context), "origin.jpg");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The options carry no size flags, so the full-size image is decoded, and
        // outWidth/outHeight give its pixel size for the rescale below.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        Logger.log("correctImage:" + options.outWidth + ", " + options.outHeight + ", " + id);
        boolean retval = false;
        DetectParams dParam = new DetectParams();
        CornerResult result;
        if (id < 0) {   // ユーザの指定がない場合のみ探す
            // Focal length comes from preferences or from the EXIF data of origin.jpg, defaulting
            // to 26.
            dParam.focalLength = readFocalLength(context);
            result = CvImgLib.detectCorners(bitmap, dParam);
            // When the full image yields no corners, the last accepted live-preview detection is
            // reused; if there was none, result stays null and correction is skipped.
            if (result == null) {
                Logger.log("correctImage:corner detect fail");
                synchronized (this) {
                    if (prevDetection != null) {
                        Logger.log("correctImage:recover by using prev detection");
                        // prevWidth and prevHeight are set together with prevDetection, under the
                        // same lock, so they are nonzero here. Example: a preview detection on
                        // 960x720 with an origin of 3840x2880 gives a scale of 4.0 on both axes.
                        float scaleW = (float) options.outWidth / prevWidth;
                        float scaleH = (float) options.outHeight / prevHeight;
                        result = prevDetection.scale(scaleW, scaleH);   // 今の画像のサイズに補正
                        Logger.log("CORNER(RECOVERED):" + result.corners.topLeft + ", " + result.corners.topRight + ", " + result.corners.bottomRight + ", " + result.corners.bottomLeft);
                    }
                }
            }
        } else {
            dParam.id = id;
            // below and flip are passed to the native params as 2/0 and 1/0 flags.
            dParam.below = isBelow ? 2 : 0;
            dParam.flip = flip ? 1 : 0;
            result = BaseApplication.getDetection();  // 保存済みの検出結果を使う
        }
        if (result != null) {
            // The angle found by detection is passed into correction along with the four corners.
            dParam.angle = result.angle;
            Bitmap corrected = CvImgLib.correctPerspective(bitmap, dParam, result.corners);
            // File slot is id plus 7 when below, otherwise plus 14 when flip, otherwise plus 0;
            // below wins when both are set. Example: id 3 gives 3, 10 with isBelow, and 17 with
            // only flip.
            int fileId = dParam.id + (isBelow ? 7 : flip ? 14 : 0);
            File correctedFile = new File(FileStorage.getDirectory(context), "corrected_" + fileId + ".jpg");
            File currentFile = new File(FileStorage.getDirectory(context), "current.jpg");
            // Short-circuit order: current.jpg is written only after corrected_<fileId>.jpg has
            // saved, and neither is written when correction returned null.
            retval = corrected != null && ImageUtils.saveBitmap(corrected, correctedFile)
                        && ImageUtils.saveBitmap(corrected, currentFile);

            // The detection is stored even when saving failed, so later frame corrections (id >=
            // 0) reuse these corners; a null result clears it, and those later calls then produce
            // no file.
            BaseApplication.setDetection(result);
        } else {
            BaseApplication.setDetection(null);
        }
        return retval;
    }

    /**
     * Runs on the detector thread. A found result is posted only while the state is still
     * DETECTING and the corners are near the previous accepted detection, or there was none. A
     * jump resets the previous detection, so the next frame is accepted as a fresh start. scale is
     * stored in the result for mapping corners to the view, and true is returned only when a found
     * result was posted.
     */
    final boolean detectCorners(Context context, Bitmap bitmap, float scale) {
        if (bitmap == null)
            return false;
        Logger.log("detectCorners:" + bitmap.getWidth() + ", " + bitmap.getHeight());
        long startTime = System.currentTimeMillis();
        // Reuses the DetectionResult already held by the LiveData, changing it in place before
        // posting it again.
        DetectionResult output = detectionResult.getValue();
        if (output == null) {
            output = new DetectionResult();
        }
        DetectParams param = new DetectParams();
        param.focalLength = readFocalLength(context);
        // mode is set only here; correctImage leaves it unset.
        param.mode = 3;
        CornerResult result = CvImgLib.detectCorners(bitmap, param);
        if (result != null) {
            param.angle = result.angle;
            Logger.log("BOARD:" + result.angle);
            Logger.log("CORNER:" + result.corners.topLeft + ", " + result.corners.topRight + ", "
                    + result.corners.bottomRight + ", " + result.corners.bottomLeft);
            Logger.log("detectCorners:" + (System.currentTimeMillis() - startTime) + "ms");

            if (isDetecting()) {
                if (prevDetection == null || isNearPoints(prevDetection, result)) { // 最初、または前回の結果と近い場合のみOK
                    output.set(true, result, scale);
                    detectionResult.postValue(output);
                    // The frame size is stored with the corners so correctImage can rescale them
                    // and isNearPoints can size its tolerance.
                    synchronized (this) {
                        prevDetection = result;
                        prevWidth = bitmap.getWidth();
                        prevHeight = bitmap.getHeight();
                    }
                    return true;
                } else {    // ちがう場合
                    output.set(false, new CornerResult(), 1.0f);
                    detectionResult.postValue(output);
                    synchronized (this) {
                        prevDetection = null;
                        prevWidth = 0;
                        prevHeight = 0;
                    }
                    return false;
                }
            }
        } else {
            Logger.log("NOT DETECT");
            synchronized (this) {
                prevDetection = null;
                prevWidth = 0;
                prevHeight = 0;
            }
        }
        // Reached when nothing was detected or the state has left DETECTING; in the latter case
        // the previous detection is kept.
        output.set(false, new CornerResult(), 1.0f);
        detectionResult.postValue(output);
        return false;
    }

    // 1度だけexif情報を読み出し、その後はaspで共有する
    private int readFocalLength(Context context) {
        // The value cached under SP_KEY_FOCAL_LENGTH is used when present, with -1 meaning none is
        // stored. Otherwise the 35 mm-equivalent focal length is read from the EXIF data of
        // origin.jpg and cached. 26 is returned when the file, directory or tag is missing or
        // reading throws.
        Logger.log("getFocalLength");
        int focalLength = BaseApplication.getPreferences().getInt("SP_KEY_FOCAL_LENGTH", -1);
        if (focalLength != -1) {
            Logger.log("focalLength1:" + focalLength);
            return focalLength;
        }
        File file = new File(FileStorage.getDirectory(context), "origin.jpg");
        if (!file.exists()) {
            return 26;
        }
        int retval = 26;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                Directory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                if (directory.containsTag(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)) {   // Exif 0xA405: 35mm換算焦点距離
                    int value = directory.getInt(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
                    retval = value;     // 保存に失敗した場合は読み取った値を返す
                    Logger.log("focalLength2:" + value);
                    SharedPreferences.Editor editor = BaseApplication.getEditor();
                    editor.putInt("SP_KEY_FOCAL_LENGTH", value);
                    // commit writes synchronously on this worker thread; a read value of -1 is
                    // still stored, but 26 is returned for it.
                    editor.commit();
                    retval = value == -1 ? 26 : value;
                }
            }
        } catch (Exception e) {
            Logger.log(e.toString());
        }
        return retval;
    }


    /**
     * Same EXIF read as readFocalLength, but from the captured JPEG bytes and with no cache check.
     * It overwrites the stored value whenever the tag exists, so later readFocalLength calls
     * during correction see this capture's value. Returns 26 when the tag is absent or parsing
     * throws.
     */
    final int readFocalLengthFromBytes(Context context, byte[] bytes) {
        int retval = 26;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(bytes);
            BufferedInputStream bis = new BufferedInputStream(is);
            Metadata metadata = ImageMetadataReader.readMetadata(bis, bytes.length);
            if (metadata.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                Directory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                if (directory.containsTag(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)) {   // Exif 0xA405: 35mm換算焦点距離
                    int value = directory.getInt(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
                    retval = value;     // 保存に失敗した場合は読み取った値を返す
                    Logger.log("focalLength0:" + value);
                    SharedPreferences.Editor editor = BaseApplication.getEditor();
                    editor.putInt("SP_KEY_FOCAL_LENGTH", value);
                    editor.commit();
                    retval = value == -1 ? 26 : value;
                }
            }
        } catch (Exception e) {
            Logger.log(e.toString());
        }
        return retval;
    }

    /**
     * Accepts the new detection only if every corner moved less than 5% of the previous frame size
     * on each axis. The division is done first: prevWidth 960 gives 960 / 100 * 5 = 45 px, and
     * 1280 gives 60 px; with no stored size the threshold is 10 px.
     */
    private boolean isNearPoints(CornerResult previous, CornerResult current) {
        if (previous == null || current == null)
            return false;
        Logger.log("isNearPoints");
        Logger.log("CORNER(PREV):" + previous.corners.topLeft + ", " + previous.corners.topRight + ", " + previous.corners.bottomRight + ", " + previous.corners.bottomLeft);
        Logger.log("CORNER(CURR):" + current.corners.topLeft + ", " + current.corners.topRight + ", " + current.corners.bottomRight + ", " + current.corners.bottomLeft);
        int thresholdX = prevWidth != 0 ? prevWidth / 100 * 5 : 10;
        int thresholdY = prevHeight != 0 ?  prevHeight / 100 * 5 : 10;
        if (Math.abs(previous.corners.topLeft.x - current.corners.topLeft.x) < thresholdX
                && Math.abs(previous.corners.topLeft.y - current.corners.topLeft.y) < thresholdY
                && Math.abs(previous.corners.topRight.x - current.corners.topRight.x) < thresholdX
                && Math.abs(previous.corners.topRight.y - current.corners.topRight.y) < thresholdY
                && Math.abs(previous.corners.bottomRight.x - current.corners.bottomRight.x) < thresholdX
                && Math.abs(previous.corners.bottomRight.y - current.corners.bottomRight.y) < thresholdY
                && Math.abs(previous.corners.bottomLeft.x - current.corners.bottomLeft.x) < thresholdX
                && Math.abs(previous.corners.bottomLeft.y - current.corners.bottomLeft.y) < thresholdY)
            return true;
        else
            return false;
    }


    /**
     * Only the priority is changed from a default Thread.
     */
    private ThreadFactory createThreadFactory(final int priority) {
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(priority);
                return thread;
            }
        };
        return threadFactory;
    }

    /**
     * Clears every corrected_N.jpg slot and runs automatic correction of origin.jpg on the
     * processing thread. It uses postValue, so startPreparingAlbum and CorrectingTask can call it
     * from a worker thread; the new task then queues behind the current one on the same single
     * thread.
     */
    public void startCorrecting(final Context context) {
        Logger.log(TAG + ":startCorrecting");
        state.postValue(ProcessingState.CORRECTING);
        processExecutor.submit(new Runnable() {
            @Override
            public void run() {
                deleteCorrectedFiles(context);
                ProcessingState result;
                if (correctImage(context, -1, false, false)) {
                    result = ProcessingState.SUCCESS;
                } else {
                    result = ProcessingState.ERROR_CORRECTING;
                }

                state.postValue(result);
            }
        });
    }

    /**
     * Uses setValue, so it must be called on the main thread. An existing corrected_<fileId>.jpg
     * counts as success without recomputing; otherwise correctImage uses the stored detection.
     */
    public void startCorrectingFrame(final Context context, final int id, final boolean isBelow, final boolean flip) {
        state.setValue(ProcessingState.CORRECTING);
        processExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ProcessingState result;
                // Same fileId rule as correctImage.
                int fileId = id + (isBelow ? 7 : flip ? 14 : 0);
                File file = new File(FileStorage.getDirectory(context), String.format("corrected_%d.jpg", fileId));
                if (file.exists() || correctImage(context, id, isBelow, flip)) {
                    result = ProcessingState.SUCCESS;
                } else {
                    result = ProcessingState.ERROR_CORRECTING;
                }
                state.postValue(result);
            }
        });
    }

    /**
     * Must be called on the main thread (setValue). The frame is decoded at reduced size and
     * handed to DetectingCallback, which moves rotation and detection onto detectExecutor.
     */
    public void startDetecting(final Context context, int width, int height, byte[] bytes, int rotation, int orientation) {
        Logger.log(TAG + ":startDetecting");
        state.setValue(ProcessingState.DETECTING);
        // 長辺の半分のサイズでデコードする
        int requestedSize = width > height ? width / 2 : height / 2;

        // Example: a 1080x1920 view gives requestedSize 960, passed as both size limits.
        CameraUtils.decodeBitmap(
                bytes,
                requestedSize,
                requestedSize,
                new DetectingCallback(this, orientation, rotation, width, height, context));
    }

    /**
     * Checks the gallery image's size through the content resolver and posts a preview sized to
     * the view's shorter side. It then saves the full image, rotated by its EXIF orientation, as
     * origin.jpg and chains into startCorrecting. Must be started on the main thread.
     */
    public void startPreparingAlbum(final Context context, final int width, final int height, final Uri uri) {
        Logger.log(TAG + ":startPreparing Album");
        state.setValue(ProcessingState.PREPARING);
        processExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int requestedSize = width > height ? height : width;  // 短いほうに合わせる
                // 画像サイズ取得
                long fileSize = 0;
                String[] projection = {MediaStore.Images.ImageColumns.SIZE};
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        fileSize = cursor.getLong(0);
                    }
                    cursor.close();
                }
                Logger.log("SIZE:" + fileSize);
                // A missing cursor, an empty result or a zero size all end here as
                // ERROR_PREPARING.
                if (fileSize == 0) {
                    Logger.log("ERROR:SIZE");
                    state.postValue(ProcessingState.ERROR_PREPARING);
                    return;
                }
                File file = new File(FileStorage.getDirectory(context), "origin.jpg");
                // Deleting the old origin first means a failed save leaves no earlier image for
                // readFocalLength or correctImage to pick up.
                if (file.exists()) {
                    file.delete();
                }
                String path = FileStorage.getPathFromUri(context, uri);
                if (path == null) {
                    state.postValue(ProcessingState.ERROR_PREPARING);
                    return;
                }
                int orientation = ImageUtils.getExifOrientation(path);
                Logger.log("IMAGE ORIENTATION:" + orientation);
                Bitmap previewImage = ImageUtils.loadBitmap(context, uri, requestedSize, orientation);
                // PREPARED is posted as soon as the preview exists, before the full image is
                // saved; a missing preview leads to ERROR_PREPARING below.
                if (previewImage != null && previewImage.getWidth() > 0 && previewImage.getHeight() > 0) {
                    previewBitmap.postValue(previewImage);
                    state.postValue(ProcessingState.PREPARED);
                }

                // オリジナル画像保存
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                Bitmap rotated = ImageUtils.applyOrientation(bitmap, orientation);
                boolean success = ImageUtils.saveBitmap(rotated, file);
                Logger.log("SAVING:" + success);
                // Correction starts only when both the preview and the full-size save succeeded.
                if (success && previewImage != null && previewImage.getWidth() != 0 && previewImage.getHeight() != 0) {
                    startCorrecting(context);
                } else {
                    state.postValue(ProcessingState.ERROR_PREPARING);
                }
            }
        });
    }

    /**
     * Decodes the full capture JPEG with no size limit and passes it, together with the original
     * bytes for EXIF, to PrepareCorrectingCallback.
     */
    public void startPreparingForCorrecting(final Context context, byte[] jpeg, int rotation, int orientation) {
        Logger.log(TAG + ":startPreparingForCorrecting");

        // step2. decompress full->bitmap
        CameraUtils.decodeBitmap(
                jpeg,
                new PrepareCorrectingCallback(this, context, jpeg, orientation, rotation));
    }

    /**
     * Decodes the capture at the view size for a quick preview, rotates it upright and posts it
     * with PREPARED. It then starts the full-size preparation from the same JPEG. Must be started
     * on the main thread.
     */
    public void startPreparingForPreview(final Context context, final byte[] jpeg, final int rotation, final int width, final int height, final int orientation) {
        Logger.log(TAG + ":startPreparingForPreview:" + width + "," + height);
        state.setValue(ProcessingState.PREPARING);
        CameraUtils.decodeBitmap(jpeg,
                width,
                height,
                new CameraUtils.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap b) {
                        // The bitmap is rotated by minus the angle from adjustRotation, as in the
                        // detection and correction paths.
                        int rotate = adjustRotation(b, orientation, rotation);
                        Bitmap image = ImageUtils.rotate(b, -rotate);

                        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                            previewBitmap.postValue(image);
                            state.postValue(ProcessingState.PREPARED);
                            startPreparingForCorrecting(context, jpeg, rotation, orientation);
                        } else {
                            state.postValue(ProcessingState.ERROR_PREPARING);
                        }
                    }
                });
    }

    /**
     * The orientation is added to the device rotation only when the bitmap's shape disagrees with
     * what the two angles imply, and a result of exactly 180 becomes 0. Example: rotation 0,
     * orientation 90 and a 3000x4000 bitmap: the test uses isCaptured (false), which differs from
     * true, so 90 is returned. Rotation 90, orientation 0 and a 4000x3000 bitmap: !true is false,
     * which equals false, so 90 is returned unchanged.
     */
    final int adjustRotation(Bitmap bitmap, int orientation, int rotation) {
        boolean isPortrait = (rotation == 90 || rotation == 270);       // 端末が縦向き
        boolean isOrientationPortrait = (orientation == 90 || orientation == 270);
        boolean isCaptured = bitmap.getWidth() > bitmap.getHeight();
        if (((isPortrait ? !isCaptured : isCaptured) != isOrientationPortrait))
        {
            rotation += orientation;
        }
        if (rotation == 180) rotation = 0;
        return rotation;
    }

    /**
     * Lazily starts at INIT on the first call; setValue requires the main thread.
     */
    public LiveData<ProcessingState> getState() {
        if (state.getValue() == null) {
            state.setValue(ProcessingState.INIT);
        }
        return state;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Logger.log("onCleared");
    }

    /**
     * Only nulls prevDetection; prevWidth and prevHeight keep their values until detectCorners
     * next writes or resets them.
     */
    public synchronized void clearDetection() {
        prevDetection = null;
    }

    public LiveData<DetectionResult> getDetectionResult() {
        return detectionResult;
    }

    /**
     * These checks read getValue, which reflects a postValue only after it has reached the main
     * thread.
     */
    public boolean isError() {
        return state.getValue() == ProcessingState.ERROR_PREPARING || state.getValue() == ProcessingState.ERROR_CORRECTING;
    }

    public boolean isDetecting() {
        return state.getValue() == ProcessingState.DETECTING;
    }

    public boolean isCorrectingOrPrepared() {
        return state.getValue() == ProcessingState.CORRECTING || state.getValue() == ProcessingState.PREPARED;
    }

    /**
     * SUCCESS counts as in progress, along with the preparing and correcting states.
     */
    public boolean isInProgress() {
        return state.getValue() == ProcessingState.CORRECTING || state.getValue() == ProcessingState.PREPARING
                || state.getValue() == ProcessingState.PREPARED || state.getValue() == ProcessingState.SUCCESS;
    }

    public LiveData<Bitmap> getPreviewBitmap() {
        return previewBitmap;
    }


    /**
     * Both updates use setValue, so this is main-thread only.
     */
    public void reset() {
        previewBitmap.setValue(null);
        state.setValue(ProcessingState.INIT);
    }

    /**
     * Carries the view size, angles and context to onBitmapReady(). It moves detection onto the
     * low-priority detectExecutor.
     */
    static class DetectingCallback implements CameraUtils.BitmapCallback {
        final ImageProcessingViewModel viewModel;
        final int orientation;
        final int rotation;
        final int width;
        final int height;
        final Context context;

        DetectingCallback(ImageProcessingViewModel viewModel, int orientation, int rotation, int width, int height, Context context) {
            this.viewModel = viewModel;
            this.orientation = orientation;
            this.rotation = rotation;
            this.width = width;
            this.height = height;
            this.context = context;
        }


        @Override
        public void onBitmapReady(Bitmap bitmap) {
            // Hands the bitmap to the single detector thread, so frames are detected one at a time
            // in arrival order.
            viewModel.detectExecutor.submit(new DetectingTask(this, bitmap));
        }

        static class DetectingTask implements Runnable {
            final Bitmap bitmap;
            final DetectingCallback callback;

            DetectingTask(DetectingCallback callback, Bitmap bitmap) {
                this.callback = callback;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                int rotated = callback.viewModel.adjustRotation(bitmap, callback.orientation, callback.rotation);
                Bitmap image = ImageUtils.rotate(bitmap, -rotated);
                // A failed rotate reports ERROR_DETECTING only if the state is still DETECTING, so
                // it cannot override a flow that has moved on.
                if (image == null) {
                    if (callback.viewModel.isDetecting()) {
                        callback.viewModel.state.postValue(ProcessingState.ERROR_DETECTING);
                    }
                    return;
                }
                // Scale from detector pixels to view pixels: by width for a portrait view, by
                // height for a landscape one. Example: a 1080x1920 view with an image 540 wide
                // gives 2.0; a 1920x1080 view with an image 540 high also gives 2.0.
                float scaleW = (float) callback.width / image.getWidth();
                scaleW = callback.width > callback.height ? (float) callback.height / image.getHeight() : scaleW;
                Logger.log("SCALE:" + scaleW);
                boolean success = callback.viewModel.detectCorners(callback.context, image, scaleW);
                if (success) {
                    if (callback.viewModel.isDetecting()) { // 検出中のままの場合のみ結果を反映する
                        callback.viewModel.state.postValue(ProcessingState.DETECTED);
                    }
                } else {
                    if (callback.viewModel.isDetecting()) {
                        callback.viewModel.state.postValue(ProcessingState.ERROR_DETECTING);
                    }
                }
            }
        }
    }

    /**
     * Carries the capture bytes and angles to onBitmapReady(). It hands the bitmap to
     * processExecutor, so saving and correcting run in order with the other processing tasks.
     */
    static class PrepareCorrectingCallback implements CameraUtils.BitmapCallback {
        final ImageProcessingViewModel viewModel;
        final Context context;
        final byte[] bytes;
        final int orientation;
        final int rotation;

        PrepareCorrectingCallback(ImageProcessingViewModel viewModel, Context context, byte[] bytes, int orientation, int rotation) {
            this.viewModel = viewModel;
            this.context = context;
            this.bytes = bytes;
            this.orientation = orientation;
            this.rotation = rotation;
        }


        @Override
        public void onBitmapReady(Bitmap bitmap) {
            // Queued on processExecutor behind any preparation or correction already running.
            viewModel.processExecutor.submit(new CorrectingTask(this, bitmap));
        }

        static class CorrectingTask implements Runnable {
            final Bitmap bitmap;
            final PrepareCorrectingCallback callback;

            CorrectingTask(PrepareCorrectingCallback callback, Bitmap bitmap) {
                this.callback = callback;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // 1. 元画像準備
                File file = new File(FileStorage.getDirectory(callback.context), "origin.jpg");
                // Deleted first so a failed save leaves no earlier capture as origin.jpg.
                if (file.exists()) {
                    file.delete();
                }

                // 2. Exif情報（焦点距離）を保存する
                callback.viewModel.readFocalLengthFromBytes(callback.context, callback.bytes);

                // 3. 回転角度を算出
                int rotation = callback.viewModel.adjustRotation(bitmap, callback.orientation, callback.rotation);

                // 4. 画像保存
                if (ImageUtils.saveBitmap(ImageUtils.rotate(bitmap, -rotation), file)) {
                    // 5. 傾き補正画像生成
                    callback.viewModel.startCorrecting(callback.context);
                } else {
                    // The save failed, so correction is not started.
                    callback.viewModel.state.postValue(ProcessingState.ERROR_PREPARING);
                }
            }
        }
    }
}
