/*
 * Tests the drawing screen's share button. Each test starts from a corrected board photo left by
 * TestSupport.correctedBoard, then opens DrawingActivity and lets its looper run for 300 ms.
 * share() grants storage permission, clicks share and picks a dialog item. Item 0 saves into the
 * folder named after the app in external storage and waits for the dialog shown afterwards to
 * close. Item 1 hands the file to another app through a chooser. The value under SP_KEY_FORMAT, 2
 * for PDF, decides the file type, and gallery entries are counted through MediaStore.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.belbefen.mx_03.activity.DrawingActivity;
import jp.co.belbefen.mx_03.util.FileUtils;
import jp.co.belbefen.mx_03.view.TrimmingSurfaceView;

/** The share button of the drawing screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Application app;
    private DrawingActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so media queries from the app and from
        // galleryRows reach host.MediaProvider.
        TestSupport.registerMediaProvider();
        TestSupport.correctedBoard(app);
        activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        // Lets the screen's posted start-up work run on the looper's clock before any test touches
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void share(int item) {
        // Granting first sends the click straight to the dialog instead of to a permission
        // request, which the last test covers.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.click(activity.findViewById(R.id.bt_share));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        if (item == 0) {
            // The dialog shown after item 0 is taken as the saving step; once it closes, the file
            // is expected to be in place.
            Dialog saving = ShadowDialog.getLatestDialog();
            TestSupport.waitFor("the saving", () -> !saving.isShowing());
        }
    }

    /**
     * Gives null unless the folder holds exactly one file with that extension, so a missing or
     * extra file makes the caller fail.
     */
    private File galleryFile(String extension) {
        File[] files = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)).listFiles();
        return files != null && files.length == 1 && files[0].getName().endsWith(extension) ? files[0] : null;
    }

    private int galleryRows() {
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void galleryGetsAJpegWithTheStrokeCroppedAndTurnedWithTheImage() throws Exception {
        Bitmap whole = BitmapFactory.decodeFile(new File(FileUtils.getImageDirectory(app), "current.jpg").getPath());
        // Crop: the top side of the frame 60 px down.
        TrimmingSurfaceView trimming = TestSupport.openTrimming(activity);
        Rect rect = trimming.getTrimmingRect();
        TestSupport.drag(trimming, rect.centerX(), rect.top, rect.centerX(), rect.top + 60);
        TestSupport.click(activity.findViewById(R.id.bt_done));
        Bitmap cropped = BitmapFactory.decodeFile(new File(FileUtils.getImageDirectory(app), "current.jpg").getPath());
        // Only the top edge of the frame moved, so the height lost is the crop at the top; for
        // example, heights of 800 before and 740 after would give 60.
        int cropTop = whole.getHeight() - cropped.getHeight();
        assertTrue(cropTop > 0);

        // A stroke across the middle of the shown image, at screen y 200.
        float[] point = TestSupport.drawRedStroke(activity, 160);
        // Rotating after drawing means the saved file must carry the stroke through both the crop
        // and the turn.
        TestSupport.click(activity.findViewById(R.id.bt_rotate));

        share(0);
        Bitmap saved = BitmapFactory.decodeFile(galleryFile(".jpg").getPath());
        // Cropped, then turned left: the cropped image's (x, y) stands at (y, width - 1 - x).
        assertEquals(cropped.getHeight(), saved.getWidth(), 1);
        assertEquals(cropped.getWidth(), saved.getHeight(), 1);
        // The stroke point is mapped through the turn. With the cropped image 600 wide, a point at
        // (300, 250) would be read at (250, 299).
        int pixel = saved.getPixel(Math.round(point[1]), cropped.getWidth() - 1 - Math.round(point[0]));
        // The colour test is loose because JPEG compression shifts colours; the hex message shows
        // the pixel that was found.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 90 && Color.blue(pixel) < 90);
        assertEquals(1, galleryRows());
    }

    @Test
    public void pdfFormatSavesAPdf() throws Exception {
        // commit writes the value synchronously, so it is in place before share reads it.
        BaseApplication.getEditor().putInt("SP_KEY_FORMAT", 2).commit();
        share(0);
        byte[] head = new byte[4];
        System.arraycopy(Files.readAllBytes(galleryFile(".pdf").toPath()), 0, head, 0, 4);
        // A PDF file begins with the four bytes %PDF.
        assertArrayEquals("%PDF".getBytes(), head);
        // The PDF lands in the folder but adds no row to the media images table, unlike the JPEG
        // save.
        assertEquals(0, galleryRows());
    }

    @Test
    public void anotherAppGetsTheFileThroughAContentUri() {
        BaseApplication.getEditor().putInt("SP_KEY_FORMAT", 2).commit();
        share(1);
        // Item 1 starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI on the app's fileprovider authority, and the receiver
        // is granted read access.
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withoutStoragePermissionItIsAskedForAndNothingIsWrittenUntilGranted() {
        TestSupport.click(activity.findViewById(R.id.bt_share));
        // 1002 is the request code the screen uses for its storage request; the same code is fed
        // back below.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Before the grant, nothing is written and no share dialog appears.
        assertEquals(0, FileUtils.getOutputDirectory(app).list().length);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passes the grant back as the system would; only then does the share dialog open.
        activity.onRequestPermissionsResult(1002, Constants.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
