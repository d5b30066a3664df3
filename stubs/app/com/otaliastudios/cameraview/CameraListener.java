/*
 * Stand-in for the CameraView 1.x library (com.otaliastudios.cameraview), which no registry serves
 * at the API the app uses. The camera is a device: see CameraView for where its pictures come from.
 */
package com.otaliastudios.cameraview;

import android.graphics.PointF;

/**
 * Camera events, all delivered on the main thread; each does nothing unless overridden.
 */
public abstract class CameraListener {

    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(CameraException exception) {
    }

    /**
     * A JPEG from capturePicture or captureSnapshot.
     */
    public void onPictureTaken(byte[] jpeg) {
    }

    public void onFocusStart(PointF point) {
    }

    public void onFocusEnd(boolean successful, PointF point) {
    }

    /**
     * The device's orientation in degrees: 0, 90, 180 or 270.
     */
    public void onOrientationChanged(int orientation) {
    }
}
