/*
 * Stand-in for the CameraView 1.x library (com.otaliastudios.cameraview), which no registry serves
 * at the API the app uses. The camera is a device: see CameraView for where its pictures come from.
 */
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    CameraException(Throwable cause) {
        super(cause);
    }
}
