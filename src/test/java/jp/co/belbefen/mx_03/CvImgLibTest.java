/*
 * Builds synthetic photos through TestSupport and runs them through CvImgLib's two native steps:
 * detectCorners, whose result feeds correctPerspective. Corner positions are checked within 4 px
 * and angles exactly, and a picture with no board must give null. The corrected image's
 * width-to-height ratio is checked against the known board, as is how much of it is light. Every
 * pair of the five DetectParams settings tried must give a different bitmap.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.belbefen.mx_03.CvImgLib.CornerPoints;
import jp.co.belbefen.mx_03.CvImgLib.CornerResult;
import jp.co.belbefen.mx_03.CvImgLib.CvImgLib;
import jp.co.belbefen.mx_03.CvImgLib.DetectParams;

/** The native library on pictures the test makes. */
@RunWith(RobolectricTestRunner.class)
public class CvImgLibTest {

    /**
     * Expected values are flat x,y pairs in the order topLeft, topRight, bottomRight, bottomLeft,
     * and each coordinate may be off by up to 4 px.
     */
    private static void assertCorners(int[] expected, CornerResult result) {
        Point[] found = {result.corners.topLeft, result.corners.topRight, result.corners.bottomRight, result.corners.bottomLeft};
        for (int i = 0; i < 4; i++) {
            assertEquals("x" + i, expected[2 * i], found[i].x, 4);
            assertEquals("y" + i, expected[2 * i + 1], found[i].y, 4);
        }
    }

    @Test
    public void findsUprightAndTiltedBoardsAndNothingOnABareWall() {
        // A 400 by 300 rectangle centred in an 800 by 600 frame, so its sides are axis-aligned and
        // the reported angle must be exactly 0.
        int[] upright = {200, 150, 600, 150, 600, 450, 200, 450};
        CornerResult result = CvImgLib.detectCorners(TestSupport.board(800, 600, upright), new DetectParams());
        assertCorners(upright, result);
        assertEquals(0, result.angle);

        // A portrait 600 by 800 frame with the tilted TestSupport.BOARD corners, for which the
        // library must report an angle of -3.
        result = CvImgLib.detectCorners(TestSupport.board(600, 800, TestSupport.BOARD), new DetectParams());
        assertCorners(TestSupport.BOARD, result);
        assertEquals(-3, result.angle);

        // A frame with no board in it makes detectCorners return null rather than a guess.
        assertNull(CvImgLib.detectCorners(TestSupport.wall(600, 800), new DetectParams()));
    }

    /**
     * A 3:2 board seen from below at 35 degrees by a 29 mm (35 mm equivalent) lens: its picture is
     * about 1.8 times as wide as high, and the correction gives back 3:2, cut from the board's own
     * pixels.
     */
    @Test
    public void correctionGivesTheBoardsTrueProportionsFromTheFocalLength() {
        int width = 800;
        int height = 600;
        // The 35 mm equivalent focal length is scaled from a 43.27 mm diagonal to the picture's
        // diagonal: hypot(800, 600) = 1000 px, so f = 29 * 1000 / 43.27, about 670 px.
        double f = 29 * Math.hypot(width, height) / 43.27;
        double tilt = Math.toRadians(35);
        int[] corners = new int[8];
        // Board corners in board units, 1.5 by 1 and centred on the origin, in the same order
        // assertCorners expects.
        double[][] board = {{-0.75, -0.5}, {0.75, -0.5}, {0.75, 0.5}, {-0.75, 0.5}};
        for (int i = 0; i < 4; i++) {
            // Each corner is turned about the x axis by the tilt and placed 3 units in front of a
            // pinhole camera. For top-left, y = -0.41 and z = 2.71, which projects to about (215,
            // 199); bottom-left projects to about (247, 384), so the near edge comes out narrower.
            double y = board[i][1] * Math.cos(tilt);
            double z = 3 + board[i][1] * Math.sin(tilt);
            corners[2 * i] = (int) Math.round(width / 2.0 + f * board[i][0] / z);
            corners[2 * i + 1] = (int) Math.round(height / 2.0 + f * y / z);
        }
        Bitmap photo = TestSupport.board(width, height, corners);
        DetectParams params = new DetectParams();
        CornerResult found = CvImgLib.detectCorners(photo, params);
        assertNotNull(found);

        // The same DetectParams instance used for detection is passed to the correction.
        Bitmap corrected = CvImgLib.correctPerspective(photo, params, found.corners);
        // The tolerance of 0.06 accepts ratios from 1.44 to 1.56.
        assertEquals(1.5, (double) corrected.getWidth() / corrected.getHeight(), 0.06);
        int light = 0;
        // Every 4th pixel in each direction is sampled, and a sample counts as light when its red
        // channel exceeds 180.
        for (int y = 0; y < corrected.getHeight(); y += 4) {
            for (int x = 0; x < corrected.getWidth(); x += 4) {
                light += Color.red(corrected.getPixel(x, y)) > 180 ? 1 : 0;
            }
        }
        // The sample count is approximated as (width / 4) * (height / 4) with integer division,
        // and more than 80% of the samples must be light.
        assertTrue(light > corrected.getWidth() / 4 * corrected.getHeight() / 4 * 0.8);

        CornerPoints degenerate = new CornerPoints();
        // Both right-hand corners are moved onto the line y = 0, and correctPerspective must
        // return null for this set of corners instead of an image.
        degenerate.topRight.set(10, 0);
        degenerate.bottomRight.set(20, 0);
        assertNull(CvImgLib.correctPerspective(photo, params, degenerate));
    }

    @Test
    public void eachContrastLevelAndModeGivesItsOwnImage() {
        Bitmap photo = TestSupport.board(600, 800, TestSupport.BOARD);
        CornerResult found = CvImgLib.detectCorners(photo, new DetectParams());
        // Each row holds {id, below, flip} for a fresh DetectParams; row 0 is the baseline the
        // last two assertions compare against.
        int[][] settings = {{3, 0, 0}, {5, 0, 0}, {0, 0, 0}, {3, 2, 0}, {3, 0, 1}};
        Bitmap[] images = new Bitmap[settings.length];
        for (int i = 0; i < settings.length; i++) {
            DetectParams params = new DetectParams();
            params.id = settings[i][0];
            params.below = settings[i][1];
            params.flip = settings[i][2];
            images[i] = CvImgLib.correctPerspective(photo, params, found.corners);
        }
        // All 10 pairs of the five images are compared, so no two settings may produce identical
        // pixels.
        for (int i = 0; i < images.length; i++) {
            for (int j = i + 1; j < images.length; j++) {
                assertFalse(i + " and " + j, images[i].sameAs(images[j]));
            }
        }
        // A stronger level makes the writing darker; photo mode keeps the board's own grey.
        assertTrue(meanBlue(images[1]) < meanBlue(images[0]));
        // The setting with below = 2 must give a darker red channel than the baseline at pixel (5,
        // 5).
        assertTrue(Color.red(images[3].getPixel(5, 5)) < Color.red(images[0].getPixel(5, 5)));
    }

    /**
     * Averages the blue channel over every pixel; the sum is kept in a long so that large bitmaps
     * cannot overflow it.
     */
    private static double meanBlue(Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                sum += Color.blue(bitmap.getPixel(x, y));
            }
        }
        return (double) sum / (bitmap.getWidth() * bitmap.getHeight());
    }
}
