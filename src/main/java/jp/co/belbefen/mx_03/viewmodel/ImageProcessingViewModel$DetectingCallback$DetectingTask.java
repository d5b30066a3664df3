package jp.co.belbefen.mx_03.viewmodel;

import android.graphics.Bitmap;

import jp.co.belbefen.mx_03.util.ImageUtils;
import jp.co.belbefen.mx_03.util.Logger;

/**
 * Runs on detectExecutor. Only a DETECTING state is replaced afterwards, so a state that changed
 * during detection is never overwritten.
 */
class ImageProcessingViewModel$DetectingCallback$DetectingTask implements Runnable {
    final Bitmap bitmap;
    final ImageProcessingViewModel$DetectingCallback callback;

    ImageProcessingViewModel$DetectingCallback$DetectingTask(ImageProcessingViewModel$DetectingCallback c1, Bitmap b) {
        callback = c1;
        bitmap = b;
    }

    @Override
    public void run() {
        int rotated = callback.viewModel.adjustRotation(bitmap, callback.orientation, callback.rotation);
        Bitmap image = ImageUtils.rotate(bitmap, -rotated);
        if (image == null) {
            if (callback.viewModel.isDetecting()) {
                callback.viewModel.state.postValue(ProcessingState.ERROR_DETECTING);
            }
            return;
        }
        float scaleW = (float) callback.width / image.getWidth();
        // Maps decoded pixels to view size, using the height ratio when the width is larger.
        // Example: a 1920x1080 view and a 960x540 image give 2.0.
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
