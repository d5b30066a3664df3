package jp.co.belbefen.mx_03.viewmodel;

import android.content.Context;
import android.graphics.Bitmap;

import com.otaliastudios.cameraview.CameraUtils;

/**
 * Carries the view size, angles and context to onBitmapReady(). It moves detection onto the low-priority
 * detectExecutor.
 */
class ImageProcessingViewModel$DetectingCallback implements CameraUtils.BitmapCallback {
    final ImageProcessingViewModel viewModel;
    final int orientation;
    final int rotation;
    final int width;
    final int height;
    final Context context;

    ImageProcessingViewModel$DetectingCallback(ImageProcessingViewModel viewModel1, int orientation1, int rotation1, int width1, int height1, Context context1) {
        viewModel = viewModel1;
        orientation = orientation1;
        rotation = rotation1;
        width = width1;
        height = height1;
        context = context1;
    }


    @Override
    public void onBitmapReady(Bitmap b) {
        viewModel.detectExecutor.submit(new ImageProcessingViewModel$DetectingCallback$DetectingTask(this, b));
    }
}
