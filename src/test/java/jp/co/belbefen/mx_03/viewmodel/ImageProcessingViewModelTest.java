/*
 * Checks ImageProcessingViewModel's rules directly, without a screen: adjustRotation,
 * detectCorners against the last accepted detection, correction of origin.jpg, and reading the
 * focal length from Exif. Pictures come from TestSupport. board() draws a light quadrilateral at
 * the given corners, wall() draws a gradient with no board, and jpeg() writes either with optional
 * Exif tags into the app's image directory. Background work is awaited through waitForState, which
 * turns the main looper until getState() reaches the expected value. The state field is set
 * directly to put the view model into DETECTING or PREPARING.
 */
package jp.co.belbefen.mx_03.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import jp.co.belbefen.mx_03.BaseApplication;
import jp.co.belbefen.mx_03.CvImgLib.CornerResult;
import jp.co.belbefen.mx_03.TestSupport;
import jp.co.belbefen.mx_03.util.FileUtils;

/** The rules the camera and drawing jobs rest on: rotation, the detection baseline, corrections. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessingViewModelTest {
    private Application app;
    private ImageProcessingViewModel viewModel;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        viewModel = new ImageProcessingViewModel();
        // This is the image directory where origin.jpg, current.jpg and the corrected_N.jpg frames
        // live.
        dir = FileUtils.getImageDirectory(app);
    }

    /**
     * Moves every x of BOARD by dx and leaves every y alone; for example, dx 20 turns the top-left
     * (90, 140) into (110, 140). Cloning keeps BOARD unchanged for the other tests.
     */
    private static int[] shifted(int dx) {
        int[] corners = TestSupport.BOARD.clone();
        for (int i = 0; i < 8; i += 2) {
            corners[i] += dx;
        }
        return corners;
    }

    /**
     * waitFor fails the test after 30 s if the state is never reached.
     */
    private void waitForState(ProcessingState expected) {
        TestSupport.waitFor(expected.name(), () -> viewModel.getState().getValue() == expected);
    }

    @Test
    public void pictureIsTurnedOnlyWhenItsShapeDisagreesWithTheDevice() {
        // A 30 x 40 portrait at 90 keeps 90, and a 40 x 30 landscape at 90 or 180 gets 0. A
        // landscape with both arguments at 270 gets 540.
        Bitmap portrait = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        Bitmap landscape = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertEquals(90, viewModel.adjustRotation(portrait, 90, 0));
        assertEquals(0, viewModel.adjustRotation(landscape, 90, 0));
        assertEquals(0, viewModel.adjustRotation(landscape, 180, 0));
        assertEquals(540, viewModel.adjustRotation(landscape, 270, 270));
    }

    @Test
    public void detectionsNearTheLastOneAreKeptAndAJumpStartsAfresh() {
        // detectCorners is used in DETECTING; the same board under PREPARING, at the end, gives
        // false.
        viewModel.state.setValue(ProcessingState.DETECTING);
        assertTrue(viewModel.detectCorners(app, TestSupport.board(600, 800, TestSupport.BOARD), 1f));
        // 5% of 600 px is 30 px: 20 px is near, 60 px is a jump.
        assertTrue(viewModel.detectCorners(app, TestSupport.board(600, 800, shifted(20)), 1f));
        // After a jump, the first call answers false and a second call at the new place answers
        // true, so the jumped detection has become the new baseline.
        assertFalse(viewModel.detectCorners(app, TestSupport.board(600, 800, shifted(-60)), 1f));
        assertTrue(viewModel.detectCorners(app, TestSupport.board(600, 800, shifted(-60)), 1f));
        // A picture with no board gives false.
        assertFalse(viewModel.detectCorners(app, TestSupport.wall(600, 800), 1f));

        viewModel.state.setValue(ProcessingState.PREPARING);
        assertFalse(viewModel.detectCorners(app, TestSupport.board(600, 800, TestSupport.BOARD), 1f));
    }

    @Test
    public void correctionFallsBackToThePreviewDetectionAndReusesFramesItHasMade() throws Exception {
        viewModel.state.setValue(ProcessingState.DETECTING);
        // A 300 x 400 preview with every corner halved; doubled again, the corners must match
        // BOARD within the 4 px tolerance below.
        assertTrue(viewModel.detectCorners(app, TestSupport.board(300, 400, halved()), 1f));
        // The full picture shows no board outline: the preview's corners, rescaled, are used.
        TestSupport.jpeg(TestSupport.wall(600, 800), new File(dir, "origin.jpg"), 0, 0);
        viewModel.startCorrecting(app);
        waitForState(ProcessingState.SUCCESS);
        CornerResult used = BaseApplication.getDetection();
        // BOARD[2] is the top-right x (510) and BOARD[5] is the bottom-right y (660).
        assertEquals(TestSupport.BOARD[2], used.corners.topRight.x, 4);
        assertEquals(TestSupport.BOARD[5], used.corners.bottomRight.y, 4);
        assertTrue(new File(dir, "current.jpg").exists());

        // A frame already made is reused as it is.
        Bitmap marker = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        marker.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 2 x 2 marker written by hand; still reading width 2 afterwards shows the call reused
        // the file and did not rewrite it.
        Files.write(new File(dir, "corrected_12.jpg").toPath(), jpeg.toByteArray());
        viewModel.startCorrectingFrame(app, 5, true, false);
        waitForState(ProcessingState.SUCCESS);
        assertEquals(2, BitmapFactory.decodeFile(new File(dir, "corrected_12.jpg").getPath()).getWidth());

        // Without a stored detection a new frame cannot be made.
        BaseApplication.setDetection(null);
        viewModel.startCorrectingFrame(app, 4, false, true);
        waitForState(ProcessingState.ERROR_CORRECTING);
        assertFalse(new File(dir, "corrected_18.jpg").exists());
    }

    /**
     * Halves each coordinate with integer division; every BOARD value is even, so 510 becomes
     * exactly 255.
     */
    private static int[] halved() {
        int[] corners = new int[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = TestSupport.BOARD[i] / 2;
        }
        return corners;
    }

    @Test
    public void focalLengthIsReadFromExifAndCachedAndDefaultsTo26() throws Exception {
        File withTag = TestSupport.jpeg(TestSupport.wall(40, 30), new File(dir, "a.jpg"), 35, 0);
        File without = TestSupport.jpeg(TestSupport.wall(40, 30), new File(dir, "b.jpg"), 0, 0);
        // The untagged file is read first, while the preference is still empty: it gives 26 and
        // caches nothing, as the -1 fallback shows. The tagged file then gives 35, and 35 is
        // cached.
        assertEquals(26, viewModel.readFocalLengthFromBytes(app, Files.readAllBytes(without.toPath())));
        assertEquals(-1, BaseApplication.getPreferences().getInt("SP_KEY_FOCAL_LENGTH", -1));
        assertEquals(35, viewModel.readFocalLengthFromBytes(app, Files.readAllBytes(withTag.toPath())));
        assertEquals(35, BaseApplication.getPreferences().getInt("SP_KEY_FOCAL_LENGTH", -1));
    }
}
