/*
 * Stand-in for the CameraView 1.x library (com.otaliastudios.cameraview), which no registry serves
 * at the API the app uses. The camera is a device; this view plays one that looks at the picture in
 * the image file named by the system property cameraview.image (for example
 * -Dcameraview.image=/path/board.jpg), read again for each capture, so what it sees can change. With
 * no such file the camera opens but takes no pictures.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraView extends View {
    public static final String IMAGE_PROPERTY = "cameraview.image";

    private final List<CameraListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;
    private Flash flash = Flash.OFF;
    private SizeSelector pictureSelector = SizeSelectors.biggest();
    /** What the sensor sees, at its full size; null when no image file is set. */
    private Bitmap scene;
    /** The Exif segment of the image file, which the camera writes into each picture. */
    private byte[] exif;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the camera: its listeners then hear the device's orientation and onCameraOpened.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        look();
        dispatch(new Event() {
            @Override
            public void send(CameraListener listener) {
                listener.onOrientationChanged(0);
                listener.onCameraOpened(new CameraOptions());
            }
        });
        invalidate();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        dispatch(new Event() {
            @Override
            public void send(CameraListener listener) {
                listener.onCameraClosed();
            }
        });
        invalidate();
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public boolean isStarted() {
        return started;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Flash getFlash() {
        return flash;
    }

    /**
     * The stand-in has no shutter sound.
     */
    public void setPlaySounds(boolean playSounds) {
    }

    /**
     * The stand-in has no touch gestures: a tap starts no focus.
     */
    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void setPictureSize(SizeSelector selector) {
        pictureSelector = selector;
    }

    /**
     * The size capturePicture gives: the first the selector accepts out of the full picture and its
     * halves, or the full picture when it accepts none; null while there is no picture.
     */
    public Size getPictureSize() {
        if (scene == null) {
            return null;
        }
        List<Size> sizes = new ArrayList<>();
        sizes.add(new Size(scene.getWidth(), scene.getHeight()));
        for (int w = scene.getWidth() / 2, h = scene.getHeight() / 2; Math.min(w, h) >= 100; w /= 2, h /= 2) {
            sizes.add(new Size(w, h));
        }
        List<Size> selected = pictureSelector.select(sizes);
        return selected.isEmpty() ? sizes.get(0) : selected.get(0);
    }

    /**
     * The preview stream: the picture brought down to fit the view (640 x 640 before layout).
     */
    public Size getPreviewSize() {
        if (scene == null) {
            return null;
        }
        int maxWidth = getWidth() > 0 ? getWidth() : 640;
        int maxHeight = getHeight() > 0 ? getHeight() : 640;
        float scale = Math.min(1f, Math.min((float) maxWidth / scene.getWidth(), (float) maxHeight / scene.getHeight()));
        return new Size(Math.max(1, Math.round(scene.getWidth() * scale)), Math.max(1, Math.round(scene.getHeight() * scale)));
    }

    /**
     * Takes a JPEG at the picture size, with the image file's Exif data.
     */
    public void capturePicture() {
        if (started && look()) {
            deliver(jpeg(getPictureSize(), exif));
        }
    }

    /**
     * Takes a JPEG of the preview stream.
     */
    public void captureSnapshot() {
        if (started && look()) {
            deliver(jpeg(getPreviewSize(), null));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Size size = getPreviewSize();
        if (started && size != null) {
            float left = (getWidth() - size.getWidth()) / 2f;
            float top = (getHeight() - size.getHeight()) / 2f;
            canvas.drawBitmap(scene, null, new RectF(left, top, left + size.getWidth(), top + size.getHeight()), null);
        }
    }

    /**
     * Reads the scene from the image file; false when there is none.
     */
    private boolean look() {
        String path = System.getProperty(IMAGE_PROPERTY);
        scene = null;
        exif = null;
        if (path != null) {
            try {
                byte[] file = Files.readAllBytes(new File(path).toPath());
                scene = BitmapFactory.decodeByteArray(file, 0, file.length);
                exif = exifSegment(file);
            } catch (IOException e) {
                scene = null;
            }
        }
        return scene != null;
    }

    private byte[] jpeg(Size size, byte[] exifSegment) {
        Bitmap bitmap = Bitmap.createScaledBitmap(scene, size.getWidth(), size.getHeight(), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        if (exifSegment == null) {
            return jpeg;
        }
        // The Exif segment goes right after the start-of-image marker.
        ByteArrayOutputStream withExif = new ByteArrayOutputStream();
        withExif.write(jpeg, 0, 2);
        withExif.write(exifSegment, 0, exifSegment.length);
        withExif.write(jpeg, 2, jpeg.length - 2);
        return withExif.toByteArray();
    }

    /**
     * The APP1 segment that holds Exif data in a JPEG, marker included; null when there is none.
     */
    private static byte[] exifSegment(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return null;
        }
        int offset = 2;
        while (offset + 10 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF) {
            int marker = jpeg[offset + 1] & 0xFF;
            int length = ((jpeg[offset + 2] & 0xFF) << 8) | (jpeg[offset + 3] & 0xFF);
            if (marker == 0xE1 && new String(jpeg, offset + 4, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("Exif")) {
                return Arrays.copyOfRange(jpeg, offset, Math.min(jpeg.length, offset + 2 + length));
            }
            if (marker == 0xDA) {
                break;
            }
            offset += 2 + length;
        }
        return null;
    }

    private void deliver(final byte[] jpeg) {
        dispatch(new Event() {
            @Override
            public void send(CameraListener listener) {
                listener.onPictureTaken(jpeg);
            }
        });
    }

    private interface Event {
        void send(CameraListener listener);
    }

    /**
     * Sends an event on the main thread to the listeners registered by then.
     */
    private void dispatch(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    event.send(listener);
                }
            }
        });
    }
}
