/*
 * Tests the album path of the camera screen. setUp grants both permissions, registers the media
 * provider and brings the camera screen up. pick clicks the album button, checks that the chooser
 * wraps an open-document request for JPEG, and returns a document uri for a file in the provider's
 * folder as the picker's result. The tests then look at the started activity, the files in the
 * image folder, and the dialogs.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import host.MediaProvider;
import jp.co.belbefen.mx_03.activity.CameraActivity;
import jp.co.belbefen.mx_03.activity.DrawingActivity;
import jp.co.belbefen.mx_03.util.FileUtils;

/** A JPEG picked through the document picker. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private Application app;
    private CameraActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerMediaProvider();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs create, start and resume, so the screen is live before a button is clicked.
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    private void pick(String name) {
        TestSupport.click(activity.findViewById(R.id.bt_album));
        // The button starts a chooser; the actual picker intent rides inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/jpeg", picker.getType());
        // Delivered as onActivityResult for the chooser, just as the picker would return it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaProvider.documentUri(name)));
    }

    @Test
    public void aSidewaysJpegIsTurnedUprightAndCorrected() throws Exception {
        // Stored turned left, with Exif orientation 6 (turn right to view).
        Bitmap upright = TestSupport.board(600, 800, TestSupport.BOARD);
        Matrix left = new Matrix();
        left.postRotate(-90);
        Bitmap stored = Bitmap.createBitmap(upright, 0, 0, 600, 800, left, true);
        // The upright 600 x 800 board, turned by -90, is stored as 800 x 600; tag 6 tells a reader
        // to turn it 90 clockwise, which gives back 600 x 800.
        TestSupport.jpeg(stored, new File(MediaProvider.folder(), "board.jpg"), 0, 6);

        pick("board.jpg");
        // peek leaves the intent in place, so the next line can take it and check its class.
        TestSupport.waitFor("the drawing screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DrawingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        File dir = FileUtils.getImageDirectory(app);
        Bitmap origin = BitmapFactory.decodeFile(new File(dir, "origin.jpg").getPath());
        assertEquals(600, origin.getWidth());
        assertEquals(800, origin.getHeight());
        Bitmap corrected = BitmapFactory.decodeFile(new File(dir, "corrected_3.jpg").getPath());
        // Taller than wide shows that the correction worked on the upright image and not on the
        // stored sideways one.
        assertTrue(corrected.getHeight() > corrected.getWidth());
    }

    @Test
    public void anEmptyFileEndsInTheErrorDialog() throws Exception {
        // A zero-byte file cannot be decoded, so loading fails before any correction.
        new File(MediaProvider.folder(), "empty.jpg").createNewFile();
        pick("empty.jpg");
        String error = app.getString(R.string.ALERT_TITIL_CORRECT_ERROR);
        TestSupport.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the error no screen was started, so the user stays on the camera.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
