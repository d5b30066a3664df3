/*
 * Stand-in for the CameraView 1.x library (com.otaliastudios.cameraview), which no registry serves
 * at the API the app uses. The camera is a device: see CameraView for where its pictures come from.
 */
package com.otaliastudios.cameraview;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
