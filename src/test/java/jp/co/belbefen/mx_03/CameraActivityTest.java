/*
 * Drives the camera screen under Robolectric. setUp writes a board photo to a cache file and
 * points CameraView.IMAGE_PROPERTY at it, so the camera view's frames and pictures come from that
 * file. Tests overwrite the file mid-test with a plain wall or the board to change what is
 * detected. Each test grants permissions when it needs them, sets the mode preference before
 * building the activity, and then waits on the drawn frame, started activities or dialogs.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.co.belbefen.mx_03.activity.CameraActivity;
import jp.co.belbefen.mx_03.activity.DrawingActivity;
import jp.co.belbefen.mx_03.activity.SettingActivity;
import jp.co.belbefen.mx_03.util.FileUtils;
import jp.co.belbefen.mx_03.view.FrameSurfaceView;

/** The camera screen with the stand-in camera, and the way to the settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private Application app;
    private File scene;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scene = new File(app.getCacheDir(), "scene.jpg");
        // The 28 written into the JPEG comes back as the stored SP_KEY_FOCAL_LENGTH in the shutter
        // test.
        TestSupport.jpeg(board(), scene, 28, 0);
        System.setProperty(CameraView.IMAGE_PROPERTY, scene.getPath());
    }

    @After
    public void tearDown() {
        // Cleared so that the file path does not carry over into other test classes.
        System.clearProperty(CameraView.IMAGE_PROPERTY);
    }

    /** The board photo at 1200 x 1600, more than the camera's largest 4:3 picture (800 x 600). */
    private static Bitmap board() {
        // The board corners are doubled because the image is twice the 600 x 800 size the corner
        // table is used with elsewhere.
        int[] corners = new int[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = TestSupport.BOARD[i] * 2;
        }
        return TestSupport.board(1200, 1600, corners);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean hasFrame(CameraActivity activity) {
        FrameSurfaceView frame = activity.findViewById(R.id.frameView);
        // hasFrame is a private field of the view, read by reflection, that is true while a board
        // outline is drawn.
        return ReflectionHelpers.getField(frame, "hasFrame");
    }

    @Test
    public void shutterCorrectsTheDetectedBoardIntoTheDrawingScreen() {
        grant();
        // false is manual mode, so nothing shoots until the shutter is clicked; commit writes
        // synchronously before the activity reads it.
        BaseApplication.getEditor().putBoolean("SP_KEY_MODE", false).commit();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraView camera = activity.findViewById(R.id.cameraView);
        // The picture the camera delivers is 600 x 800, smaller than the 1200 x 1600 photo it
        // comes from.
        assertEquals("600x800", camera.getPictureSize().toString());

        TestSupport.waitFor("the frame", () -> hasFrame(activity));
        FrameSurfaceView frame = activity.findViewById(R.id.frameView);
        // Each corner lands near a board corner scaled from the 1200 x 1600 photo to the 320 x 427 view.
        for (String corner : new String[]{"topLeft", "topRight", "bottomRight", "bottomLeft"}) {
            Point p = ReflectionHelpers.getField(frame, corner);
            boolean near = false;
            for (int i = 0; i < 8; i += 2) {
                // A photo corner 2·B scales to the 320-wide view as 2·B·320/1200 = B·320/600; for
                // B = 300 that is 160, and within 8 pixels counts as near. Any board corner is
                // accepted, so the order of the corners is not checked.
                near |= Math.abs(p.x - TestSupport.BOARD[i] * 320 / 600) <= 8 && Math.abs(p.y - TestSupport.BOARD[i + 1] * 320 / 600) <= 8;
            }
            assertTrue(corner + " " + p, near);
        }

        TestSupport.click(activity.findViewById(R.id.bt_shutter));
        TestSupport.waitFor("the drawing screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DrawingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The camera screen closes itself once it hands over to the drawing screen.
        assertTrue(activity.isFinishing());
        File dir = FileUtils.getImageDirectory(app);
        for (String name : new String[]{"origin.jpg", "corrected_3.jpg", "current.jpg"}) {
            // Shooting leaves the original, the corrected image and the current image in the image
            // folder, each non-empty.
            assertTrue(name, new File(dir, name).length() > 0);
        }
        assertEquals(28, BaseApplication.getPreferences().getInt("SP_KEY_FOCAL_LENGTH", -1));
    }

    @Test
    public void autoModeShootsOnTheFifthDetectionAndAWallClearsTheFrame() throws Exception {
        // No mode preference is set, so the screen starts in auto mode and needs no shutter click.
        grant();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        TestSupport.waitFor("the frame", () -> hasFrame(activity));

        // Overwriting the file with a wall makes detection find no board, and the drawn outline
        // goes away.
        TestSupport.jpeg(TestSupport.wall(600, 800), scene, 28, 0);
        TestSupport.waitFor("the frame to clear", () -> !hasFrame(activity));
        // While only the wall is seen, auto mode does not shoot.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        // With the board back, detection succeeds again and auto mode shoots by itself.
        TestSupport.jpeg(board(), scene, 28, 0);
        TestSupport.waitFor("the automatic shot", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DrawingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedCorrectionShowsTheErrorAndTheCameraComesBack() throws Exception {
        grant();
        BaseApplication.getEditor().putBoolean("SP_KEY_MODE", false).commit();
        // Written before the activity exists, so the very first picture is a wall and the
        // correction has no board to find.
        TestSupport.jpeg(TestSupport.wall(600, 800), scene, 28, 0);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraView camera = activity.findViewById(R.id.cameraView);
        // Waiting for an idle looper and a started camera makes sure the shutter click is handled
        // and not dropped.
        TestSupport.waitFor("the camera", () -> shadowOf(android.os.Looper.getMainLooper()).isIdle() && camera.isStarted());
        TestSupport.click(activity.findViewById(R.id.bt_shutter));
        String error = app.getString(R.string.ALERT_TITIL_CORRECT_ERROR);
        TestSupport.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The camera keeps running behind the error, so closing the dialog returns straight to the
        // live preview.
        assertTrue(camera.isStarted());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The blocking overlay is hidden and the camera view shown again, and no other screen was
        // opened.
        TestSupport.waitFor("the live preview", () -> activity.findViewById(R.id.layout_blocking).getVisibility() == View.GONE
                && camera.getVisibility() == View.VISIBLE);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void withoutPermissionsItAsksAndAfterADenialItShowsWhy() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // With nothing granted, creating the screen asks for the permissions at once, under
        // request code 1001.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With a rationale due for the camera, a shutter click explains the refusal instead of
        // asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        TestSupport.click(activity.findViewById(R.id.bt_shutter));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The camera and storage messages are joined by a newline into one dialog.
        assertEquals(app.getString(R.string.ERROR_PERMISSION_CAMERA) + "\n" + app.getString(R.string.ERROR_PERMISSION_STORAGE),
                shadowOf(dialog).getMessage().toString());
        // Back does not close the screen while the error shows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void modeButtonSwitchesAutoAndManualAndIsStored() {
        grant();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Auto mode is shown when no mode has been stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_auto).getVisibility());

        TestSupport.click(activity.findViewById(R.id.bt_mode));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_auto).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_manual).getVisibility());
        // The switch is written to SP_KEY_MODE as false, the value the manual-mode tests set by
        // hand.
        assertFalse(BaseApplication.getPreferences().getBoolean("SP_KEY_MODE", true));
    }

    @Test
    public void lightTurnsTheTorchOnAndOffAndOffOnStopAndIsKeptAcrossARestart() {
        grant();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        CameraView camera = activity.findViewById(R.id.cameraView);

        // Each click toggles between TORCH and OFF and shows the matching on or off button.
        TestSupport.click(activity.findViewById(R.id.bt_light));
        assertEquals(Flash.TORCH, camera.getFlash());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_light_on).getVisibility());
        TestSupport.click(activity.findViewById(R.id.bt_light));
        assertEquals(Flash.OFF, camera.getFlash());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_light_off).getVisibility());

        // A restart as the platform does it for this app's target SDK (27): the state is saved
        // before onStop, which turns the torch off.
        TestSupport.click(activity.findViewById(R.id.bt_light));
        android.os.Bundle state = new android.os.Bundle();
        // pause, save, then stop, in that order; stopping turns the flash off even though the
        // torch was on.
        controller.pause().saveInstanceState(state).stop();
        assertEquals(Flash.OFF, camera.getFlash());
        controller.destroy();
        CameraActivity restarted = Robolectric.buildActivity(CameraActivity.class)
                .create(state).start().restoreInstanceState(state).resume().get();
        // The restarted screen turns the torch back on from the saved state, not from the camera's
        // current flash.
        assertEquals(Flash.TORCH, ((CameraView) restarted.findViewById(R.id.cameraView)).getFlash());
    }

    @Test
    public void settingButtonOpensTheSettingsAndBackFinishes() {
        grant();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        TestSupport.click(activity.findViewById(R.id.bt_setting));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

        // Back from the camera screen finishes it instead of leaving it in the back stack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Gone before the camera's first capture was due.
        controller.pause().stop().destroy();
        // Idling after destroy runs any delayed work the screen had already posted, so an error in
        // it after the screen is gone would fail this test.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }
}
