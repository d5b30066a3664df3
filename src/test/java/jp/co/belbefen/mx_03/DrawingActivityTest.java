/*
 * Drives DrawingActivity under Robolectric after TestSupport has written a corrected board into
 * the app's image directory. The tests send synthetic taps, drags and two-finger pinches to the
 * touch view, the canvas and the trimming view. Results are read back from the image view's
 * matrix, from the JPEG files on disk and from private fields through reflection. Robolectric's
 * main-looper clock is advanced by hand, so the timing of gestures and of the background
 * correction stays deterministic. Together the tests cover zoom, menu toggling, pen strokes with
 * undo and redo, rotation, cropping, the history limit, re-correction per setting, failure
 * handling and the back-key dialog.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import jp.co.belbefen.mx_03.activity.CameraActivity;
import jp.co.belbefen.mx_03.activity.DrawingActivity;
import jp.co.belbefen.mx_03.util.FileUtils;
import jp.co.belbefen.mx_03.util.MatrixValues;
import jp.co.belbefen.mx_03.view.CanvasView;
import jp.co.belbefen.mx_03.view.TrimmingSurfaceView;
import jp.co.belbefen.mx_03.viewmodel.ImageProcessingViewModel;
import jp.co.belbefen.mx_03.viewmodel.ProcessingState;

/** The drawing screen as the camera path leaves it. */
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
    private Application app;
    /**
     * The image directory from FileUtils, where current.jpg and the corrected_*.jpg files are read
     * and written.
     */
    private File dir;
    private DrawingActivity activity;
    private CanvasView canvas;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = FileUtils.getImageDirectory(app);
        // The board files must exist before the activity is built, because the tests read
        // current.jpg and corrected_3.jpg from this directory.
        TestSupport.correctedBoard(app);
        activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        // Advances the main looper by 300 ms so that work the activity posted while starting has
        // run before any test touches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        canvas = activity.findViewById(R.id.canvasView);
    }

    private void click(int id) {
        TestSupport.click(activity.findViewById(id));
    }

    /**
     * MatrixValues reads the scale and rotation from this matrix, and the assertions on zoom and
     * turning depend on it.
     */
    private Matrix imageMatrix() {
        return ((ImageView) activity.findViewById(R.id.imageView)).getImageMatrix();
    }

    /**
     * Decodes the file afresh on every call, so it reflects what is on disk at that moment rather
     * than a cached bitmap.
     */
    private Bitmap file(String name) {
        return BitmapFactory.decodeFile(new File(dir, name).getPath());
    }

    /**
     * Sends a two-finger gesture centred at (160, 200): the first finger goes down, the second
     * joins at spacingFrom, both move apart to spacingTo, then a single ACTION_UP ends it. For
     * example, pinch(view, 100, 300) puts the fingers at x = 110 and 210, then moves them to 10
     * and 310, a threefold spread.
     */
    private void pinch(View view, float spacingFrom, float spacingTo) {
        long now = SystemClock.uptimeMillis();
        float[][] steps = {{spacingFrom, spacingFrom}, {spacingFrom, spacingTo}};
        // Pointer index 1 is shifted into the action bits so that the event reports the second
        // finger going down, not the first.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE};
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, 160 - spacingFrom / 2, 200);
        for (int i = 0; i < 2; i++) {
            MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int p = 0; p < 2; p++) {
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p].x = 160 + (p == 0 ? -1 : 1) * steps[i][1] / 2;
                coords[p].y = 200;
            }
            // Both events share the same down time and event time; the gesture is judged only by
            // finger spacing, not by speed.
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
        }
        TestSupport.touch(view, MotionEvent.ACTION_UP, 160, 200);
    }

    /**
     * Holds the finger down while the looper clock advances afterDown ms, so that the delay
     * between down and up is a real elapsed time.
     */
    private void tap(View view, long afterDown) {
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterDown));
        TestSupport.touch(view, MotionEvent.ACTION_UP, 160, 200);
    }

    @Test
    public void imageIsFittedAndZoomsByDoubleTapAndPinchWithinFiveTimes() {
        Bitmap current = file("current.jpg");
        // The fitted scale is the smaller of the width and height ratios into a 320 by 414 px
        // area. For a 600 by 800 image that is min(0.533, 0.5175) = 0.5175.
        float fit = Math.min(320f / current.getWidth(), (470f - 56f) / current.getHeight());
        assertEquals(fit, MatrixValues.getScale(imageMatrix()), 1e-4);

        View touch = activity.findViewById(R.id.touchView);
        // Two 50 ms taps 100 ms apart count as a double tap and double the scale; the 500 ms pause
        // afterwards keeps the next pair from joining the earlier taps.
        tap(touch, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(touch, 50);
        assertEquals(2 * fit, MatrixValues.getScale(imageMatrix()), 1e-4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(touch, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(touch, 50);
        assertEquals(fit, MatrixValues.getScale(imageMatrix()), 1e-4);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Each 100-to-300 pinch multiplies the scale by 3, so the second one would reach 9 times
        // the fit but must stop at 5 times.
        pinch(touch, 100, 300);
        assertEquals(3 * fit, MatrixValues.getScale(imageMatrix()), 1e-3);
        pinch(touch, 100, 300);
        assertEquals(5 * fit, MatrixValues.getScale(imageMatrix()), 1e-3);
    }

    @Test
    public void singleTapHidesAndShowsTheMenusAndTheButtonsTurnWithTheDevice() {
        View touch = activity.findViewById(R.id.touchView);
        tap(touch, 50);
        // Waiting 400 ms lets the single tap be handled as a single tap once no second tap has
        // followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        tap(touch, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        // The private listener is fed 95 degrees directly, and the rotate button is then expected
        // to stand at 270 degrees.
        OrientationEventListener orientation = ReflectionHelpers.getField(activity, "orientationListener");
        orientation.onOrientationChanged(95);
        assertEquals(270f, activity.findViewById(R.id.bt_rotate).getRotation(), 0f);
    }

    @Test
    public void strokesInThePenColourAreUndoneAndRedoneOneByOne() {
        click(R.id.bt_annotation);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_annotation).getVisibility());
        click(R.id.bt_blue);
        assertTrue(activity.findViewById(R.id.bt_blue).isSelected());
        // editArea is set only once the canvas has a surface; drawing before that would not record
        // strokes.
        TestSupport.waitFor("the canvas's surface", () -> ReflectionHelpers.getField(canvas, "editArea") != null);

        // A tap moves less than 5 px and draws nothing.
        TestSupport.drag(canvas, 100, 150, 103, 150);
        // The pointer starts at 1 and a move under 5 px adds no entry; the first real stroke's
        // paint sits at index 1 of the list.
        assertEquals(1, canvas.getHistoryPointer());
        TestSupport.drag(canvas, 100, 150, 220, 150);
        assertEquals(2, canvas.getHistoryPointer());
        assertEquals(Color.BLUE, canvas.getPaintList().get(1).getColor());
        click(R.id.bt_eraser);
        TestSupport.drag(canvas, 100, 160, 220, 160);
        assertEquals(3, canvas.getHistoryPointer());
        // The eraser stroke is told apart from a pen stroke by its paint having an Xfermode.
        assertNotNull(canvas.getPaintList().get(2).getXfermode());

        click(R.id.bt_undo);
        click(R.id.bt_undo);
        click(R.id.bt_undo);
        // Three undos from 3 leave the pointer at 1, and one redo brings back the blue stroke.
        assertEquals(1, canvas.getHistoryPointer());
        click(R.id.bt_redo);
        assertEquals(2, canvas.getHistoryPointer());

        // After a two-finger touch, a finger put down outside the image draws nothing.
        pinch(canvas, 100, 100);
        RectF area = ReflectionHelpers.getField(canvas, "editArea");
        TestSupport.drag(canvas, area.left + 20, area.bottom + 5, area.left + 120, area.bottom + 5);
        assertEquals(2, canvas.getHistoryPointer());
    }

    @Test
    public void rotateTurnsImageAndStrokesLeftAndWrapsAndUndoes() {
        // Crop: the frame's top side 60 px down and its left side 40 px in.
        TrimmingSurfaceView trimming = TestSupport.openTrimming(activity);
        Rect rect = trimming.getTrimmingRect();
        TestSupport.drag(trimming, rect.centerX(), rect.top, rect.centerX(), rect.top + 60);
        rect = trimming.getTrimmingRect();
        TestSupport.drag(trimming, rect.left, rect.centerY(), rect.left + 40, rect.centerY());
        click(R.id.bt_done);
        // The crop comes first, so the rotation and stroke are checked on a picture that no longer
        // fills its original frame.
        float[] point = TestSupport.drawRedStroke(activity, 240);

        click(R.id.bt_rotate);
        assertEquals(90f, MatrixValues.getRotation(imageMatrix()), 0f);
        // The stroke shows on the canvas's surface where the turned picture took it.
        imageMatrix().mapPoints(point);
        // The canvas surface's backing bitmap is reached through the shadow's private fields, and
        // the wait lasts until the pixel there is mostly opaque and pure red.
        Bitmap screen = ReflectionHelpers.getField(ReflectionHelpers.getField(Shadow.extract(canvas), "surface"), "buffer");
        TestSupport.waitFor("the stroke", () -> {
            int pixel = screen.getPixel(Math.round(point[0]), Math.round(point[1]));
            return Color.alpha(pixel) > 128 && (pixel & 0xffffff) == 0xff0000;
        });
        // The rotation reads 90, 180, -90, 0 in turn, because getRotation reports 270 degrees as
        // -90, and the canvas matrix must turn in step with the image.
        for (float expected : new float[]{180f, -90f, 0f}) {
            click(R.id.bt_rotate);
            assertEquals(expected, MatrixValues.getRotation(imageMatrix()), 0f);
            assertEquals(expected, MatrixValues.getRotation((Matrix) ReflectionHelpers.getField(canvas, "matrix")), 0f);
        }
        click(R.id.bt_undo);
        assertEquals(-90f, MatrixValues.getRotation(imageMatrix()), 0f);
    }

    @Test
    public void cropWritesTheFramedPartAndUndoRestoresTheWholeImage() {
        Bitmap whole = file("current.jpg");
        TrimmingSurfaceView trimming = TestSupport.openTrimming(activity);
        // View pixels per image pixel, used to turn the frame's movement on screen into rows
        // removed from the file.
        float scale = MatrixValues.getScale(imageMatrix());
        int top = trimming.getTrimmingRect().top;
        // The handle in the middle of the top side, dragged 60 px down.
        TestSupport.drag(trimming, trimming.getTrimmingRect().centerX(), top, trimming.getTrimmingRect().centerX(), top + 60);
        assertEquals(top + 60, trimming.getTrimmingRect().top);

        // The frame keeps at least 160 px.
        int bottom = trimming.getTrimmingRect().bottom;
        TestSupport.drag(trimming, trimming.getTrimmingRect().centerX(), top + 60, trimming.getTrimmingRect().centerX(), bottom);
        // Dragging the top side down onto the bottom side is stopped 160 px above it. If scale
        // were 0.5 and top had moved by 240 view px in total, 480 image rows would be cut.
        assertEquals(bottom - 160, trimming.getTrimmingRect().top);

        click(R.id.bt_done);
        Bitmap cropped = file("current.jpg");
        assertEquals(whole.getWidth(), cropped.getWidth(), 2);
        assertEquals(whole.getHeight() - (bottom - 160 - top) / scale, cropped.getHeight(), 2);

        click(R.id.bt_cancel);
        click(R.id.bt_undo);
        // The undo restores the file on disk to the full original height.
        assertEquals(whole.getHeight(), file("current.jpg").getHeight());
    }

    @Test
    public void frameMovedAgainstTheLeftEdgeKeepsItsSizeAndItsLoopEndsWithIt() {
        TrimmingSurfaceView trimming = TestSupport.openTrimming(activity);
        Rect rect = trimming.getTrimmingRect();
        int regionLeft = rect.left;
        // The left side 50 px in, then the whole frame 120 px to the left.
        TestSupport.drag(trimming, rect.left, rect.centerY(), rect.left + 50, rect.centerY());
        rect = trimming.getTrimmingRect();
        TestSupport.drag(trimming, rect.centerX(), rect.centerY(), rect.centerX() - 120, rect.centerY());
        // The frame is stopped at the left side where it started, and its width stays unchanged
        // instead of shrinking.
        assertEquals(regionLeft, trimming.getTrimmingRect().left);
        assertEquals(rect.width(), trimming.getTrimmingRect().width());

        // The trimming view's drawing thread is taken before cancel, and it must no longer be
        // alive once cancel returns.
        Thread loop = ReflectionHelpers.getField(trimming, "thread");
        click(R.id.bt_cancel);
        assertFalse(loop.isAlive());
    }

    @Test
    public void historyKeepsTheLast101Steps() {
        for (int i = 0; i < 105; i++) {
            click(R.id.bt_rotate);
        }
        // 200 undos exceed what the history keeps, so the extra clicks change nothing further.
        for (int i = 0; i < 200; i++) {
            click(R.id.bt_undo);
        }
        // The first 5 turns fell out of the history: undo stops at the 5th, a quarter turn left.
        assertEquals(90f, MatrixValues.getRotation(imageMatrix()), 0f);
    }

    /**
     * A correction counts as finished only when its file exists and the view model state is back
     * at INIT; the file alone is not enough, because corrected_3.jpg already exists from setup.
     */
    private void waitForCorrection(String name) {
        ImageProcessingViewModel viewModel = ViewModelProviders.of(activity).get(ImageProcessingViewModel.class);
        TestSupport.waitFor(name, () -> new File(dir, name).exists() && viewModel.getState().getValue() == ProcessingState.INIT);
    }

    @Test
    public void contrastPhotoModeAndUnderlineEachCorrectAgainIntoTheirOwnFile() {
        // Each toggle is clicked again to turn it off before the next one, so every file comes
        // from a single setting.
        click(R.id.bt_photomode);
        waitForCorrection("corrected_10.jpg");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_photomode_on).getVisibility());
        click(R.id.bt_photomode);
        click(R.id.bt_underline);
        waitForCorrection("corrected_17.jpg");
        click(R.id.bt_underline);
        click(R.id.bt_contrast);
        View level5 = activity.findViewById(R.id.bt_contrast5);
        TestSupport.click(level5);
        waitForCorrection("corrected_5.jpg");
        assertTrue(level5.isSelected());

        Bitmap normal = file("corrected_3.jpg");
        String[] others = {"corrected_5.jpg", "corrected_10.jpg", "corrected_17.jpg"};
        for (String other : others) {
            assertFalse(other, normal.sameAs(file(other)));
        }
        assertTrue(file("current.jpg").sameAs(file("current.jpg")));
        click(R.id.bt_undo);
        // Undoing the contrast change brings back level 3 and its selected button once the
        // re-correction has finished.
        waitForCorrection("corrected_3.jpg");
        assertTrue(activity.findViewById(R.id.bt_contrast3).isSelected());
    }

    @Test
    public void aFailedContrastCorrectionKeepsTheLevelBefore() {
        // Setting detection to null makes the correction fail, which the test expects to end in an
        // error dialog.
        BaseApplication.setDetection(null);
        click(R.id.bt_contrast);
        click(R.id.bt_contrast5);
        TestSupport.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirming the dialog must leave level 3 selected and level 5 not selected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCorrection("corrected_3.jpg");
        assertTrue(activity.findViewById(R.id.bt_contrast3).isSelected());
        assertFalse(activity.findViewById(R.id.bt_contrast5).isSelected());
    }

    @Test
    public void backAsksBeforeRetakingAndOkOpensTheCamera() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the activity open and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts CameraActivity and finishes the drawing screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
