package jp.co.belbefen.mx_03;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.MediaProvider;
import jp.co.belbefen.mx_03.util.FileUtils;
import jp.co.belbefen.mx_03.view.CanvasView;
import jp.co.belbefen.mx_03.view.TrimmingSurfaceView;
import jp.co.belbefen.mx_03.viewmodel.ImageProcessingViewModel;
import jp.co.belbefen.mx_03.viewmodel.ProcessingState;

/** Pictures the tests make, touches and edits on the screens, and waiting for the app's worker threads. */
public final class TestSupport {
    /** A board's corners, x,y pairs clockwise from the top-left, in a 600 x 800 photo. */
    public static final int[] BOARD = {90, 140, 510, 120, 530, 660, 70, 680};

    private TestSupport() {
    }

    /** A photo of a light board with dark writing on it, on a dark wall. */
    public static Bitmap board(int width, int height, int[] corners) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 45, 50));
        Path outline = new Path();
        outline.moveTo(corners[0], corners[1]);
        for (int i = 2; i < 8; i += 2) {
            outline.lineTo(corners[i], corners[i + 1]);
        }
        outline.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(225, 228, 222));
        canvas.drawPath(outline, paint);
        paint.setColor(Color.rgb(30, 30, 120));
        paint.setStrokeWidth(Math.max(2, width / 150f));
        float left = (corners[0] + corners[6]) / 2f;
        float right = (corners[2] + corners[4]) / 2f;
        float top = (corners[1] + corners[3]) / 2f;
        float bottom = (corners[5] + corners[7]) / 2f;
        for (int line = 1; line < 6; line++) {
            float y = top + (bottom - top) * line / 6f;
            canvas.drawLine(left + (right - left) * 0.15f, y, right - (right - left) * 0.2f * (line % 3), y, paint);
        }
        return bitmap;
    }

    /** A photo with no board in it: a soft grey gradient. */
    public static Bitmap wall(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            int grey = 90 + 40 * y / height;
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey + 5));
            }
        }
        return bitmap;
    }

    /**
     * Writes a JPEG; a focal length above 0 goes into its Exif data as the 35 mm equivalent (tag
     * 0xA405), and an orientation above 0 as the orientation tag.
     */
    public static File jpeg(Bitmap bitmap, File file, int focalLength35, int orientation) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        byte[] jpeg = out.toByteArray();
        try (FileOutputStream file1 = new FileOutputStream(file)) {
            file1.write(jpeg, 0, 2);
            if (focalLength35 > 0 || orientation > 0) {
                file1.write(exif(focalLength35, orientation));
            }
            file1.write(jpeg, 2, jpeg.length - 2);
        }
        return file;
    }

    private static byte[] exif(int focalLength35, int orientation) {
        // TIFF, big-endian: IFD0 at 8 holds the orientation and the pointer to the Exif IFD at 38,
        // which holds the focal length.
        ByteBuffer tiff = ByteBuffer.allocate(56);
        tiff.put(new byte[]{'M', 'M', 0, 42}).putInt(8);
        tiff.putShort((short) 2);
        tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) Math.max(1, orientation)).putShort((short) 0);
        tiff.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(38);
        tiff.putInt(0);
        tiff.putShort((short) 1);
        tiff.putShort((short) 0xA405).putShort((short) 3).putInt(1).putShort((short) focalLength35).putShort((short) 0);
        tiff.putInt(0);
        ByteBuffer segment = ByteBuffer.allocate(4 + 6 + 56);
        segment.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (2 + 6 + 56));
        segment.put(new byte[]{'E', 'x', 'i', 'f', 0, 0}).put(tiff.array());
        return segment.array();
    }

    /**
     * Leaves what the camera path leaves for the drawing screen: origin.jpg (the board photo, 29 mm
     * lens), corrected_3.jpg, current.jpg and the detection, made by the app's own view model.
     */
    public static void correctedBoard(Context context) throws IOException {
        jpeg(board(600, 800, BOARD), new File(FileUtils.getImageDirectory(context), "origin.jpg"), 29, 0);
        ImageProcessingViewModel viewModel = new ImageProcessingViewModel();
        viewModel.startCorrecting(context);
        waitFor("the correction", () -> viewModel.getState().getValue() == ProcessingState.SUCCESS);
    }

    /** A touch event of one finger, sent to the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drawn from one point to another in ten steps. */
    public static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /** Plays the device's media and document providers (see host.MediaProvider). */
    public static void registerMediaProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaProvider.AUTHORITIES;
        Robolectric.buildContentProvider(MediaProvider.class).create(info);
    }

    /**
     * Clicks a view and runs what the click posted: Butter Knife's click listeners take no other
     * click until a posted reset has run.
     */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawing screen's trimming frame, the view laid last over the image, and gives it. */
    public static TrimmingSurfaceView openTrimming(Activity activity) {
        click(activity.findViewById(R.id.bt_trimming));
        FrameLayout frame = activity.findViewById(R.id.frame);
        return (TrimmingSurfaceView) frame.getChildAt(frame.getChildCount() - 1);
    }

    /**
     * Draws a red stroke across the drawing screen from (60, 200) to (260, 200) and gives the image
     * point under (x, 200).
     */
    public static float[] drawRedStroke(Activity activity, float x) {
        click(activity.findViewById(R.id.bt_annotation));
        click(activity.findViewById(R.id.bt_red));
        CanvasView canvas = activity.findViewById(R.id.canvasView);
        waitFor("the canvas's surface", () -> ReflectionHelpers.getField(canvas, "editArea") != null);
        drag(canvas, 60, 200, 260, 200);
        Matrix toImage = new Matrix();
        ((ImageView) activity.findViewById(R.id.imageView)).getImageMatrix().invert(toImage);
        float[] point = {x, 200};
        toImage.mapPoints(point);
        return point;
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
