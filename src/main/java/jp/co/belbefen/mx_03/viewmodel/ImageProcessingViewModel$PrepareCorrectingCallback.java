package jp.co.belbefen.mx_03.viewmodel;

import android.content.Context;
import android.graphics.Bitmap;

import com.otaliastudios.cameraview.CameraUtils;

/**
 * Carries the capture bytes and angles to onBitmapReady(). It hands the bitmap to processExecutor, so saving
 * and correcting run in order with the other processing tasks.
 */
class ImageProcessingViewModel$PrepareCorrectingCallback implements CameraUtils.BitmapCallback {
    final ImageProcessingViewModel viewModel;
    final Context context;
    final byte[] bs;
    final int orientation;
    final int rotation;

    ImageProcessingViewModel$PrepareCorrectingCallback(ImageProcessingViewModel viewModel1, Context c, byte[] bytes, int o, int r) {
        viewModel = viewModel1;
        context = c;
        bs = bytes;
        orientation = o;
        rotation = r;
    }


    @Override
    public void onBitmapReady(Bitmap b) {
        viewModel.processExecutor.submit(new ImageProcessingViewModel$PrepareCorrectingCallback$CorrectingTask(this, b));
    }
}
