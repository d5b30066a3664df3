package jp.co.belbefen.mx_03.viewmodel;

import android.graphics.Bitmap;

import java.io.File;

import jp.co.belbefen.mx_03.util.FileStorage;
import jp.co.belbefen.mx_03.util.ImageUtils;

/**
 * Runs on processExecutor. The focal length is stored from the capture bytes before
 * startCorrecting reads it, and any old origin.jpg is removed first. If saving fails, the state
 * becomes ERROR_PREPARING and correction never starts.
 */
class ImageProcessingViewModel$PrepareCorrectingCallback$CorrectingTask implements Runnable {
    final Bitmap bitmap;
    final ImageProcessingViewModel$PrepareCorrectingCallback callback;

    ImageProcessingViewModel$PrepareCorrectingCallback$CorrectingTask(ImageProcessingViewModel$PrepareCorrectingCallback callback, Bitmap b) {
        this.callback = callback;
        bitmap = b;
    }

    @Override
    public void run() {
        // 1. 元画像準備
        File file = new File(FileStorage.getDirectory(callback.context), "origin.jpg");
        if (file.exists()) {
            file.delete();
        }

        // 2. Exif情報（焦点距離）を保存する
        callback.viewModel.readFocalLengthFromBytes(callback.context, callback.bs);

        // 3. 回転角度を算出
        int rotation = callback.viewModel.adjustRotation(bitmap, callback.orientation, callback.rotation);

        // 4. 画像保存
        if (ImageUtils.saveBitmap(ImageUtils.rotate(bitmap, -rotation), file)) {
            // 5. 傾き補正画像生成
            callback.viewModel.startCorrecting(callback.context);
        } else {
            callback.viewModel.state.postValue(ProcessingState.ERROR_PREPARING);
        }
    }
}
