/*
 * Drives ClinometerActivity under Robolectric as a user would. Each test starts it on a shadowed
 * device with the camera feature and one camera of a chosen facing, feeds tilts, presses buttons
 * and reads the round dial back as a pipe-joined string of what it drew. The tests cover the
 * dial's flat and upright faces, the quarter-turn rotate button, the unit cycle stored under
 * CLINO_UNIT_MODE, lock, calibration stored in radians, the camera permission flow, camera load
 * across stop and start, and side-menu navigation. The controller ctl and helpers such as tilt,
 * drawn, icon and idle come in through the static import of BubbleActivityTest.
 */
package com.rennenia.bubblelevel.activity;

import static com.rennenia.bubblelevel.activity.BubbleActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.bubblelevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class ClinometerActivityTest {

    /** A device with one camera facing that way. */
    private static ClinometerActivity start(int facing, boolean granted) {
        // The executor is set before the activity is built, so every load in a test runs at once,
        // including loads started by lifecycle calls; cameraStaysOnAcrossStopStart swaps it for a
        // queue partway through.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // loads in the click (a Robolectric resetter undoes it)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A single camera at index 0 is registered with the given facing, so passing FACING_FRONT
        // leaves the device with no back camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
        // With granted false, the first camera_toggle press must ask for the permission, which the
        // tests below expect under request code 2125.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return BubbleActivityTest.start(ClinometerActivity.class);
    }

    /**
     * Defaults to a back camera with the permission already granted.
     */
    private static ClinometerActivity start() {
        return start(Camera.CameraInfo.CAMERA_FACING_BACK, true);
    }

    private static String dial(ClinometerActivity a) {
        // The trailing pipe lets a value drawn last still match a pattern such as "|10|.0|" that
        // expects a closing separator.
        return drawn(a.findViewById(R.id.round)) + "|";
    }

    private static int previews(ClinometerActivity a) {
        // The container holds one child while a camera preview is attached and none otherwise.
        return ((ViewGroup) a.findViewById(R.id.cameraPreview)).getChildCount();
    }

    @Test
    public void dialWhenFlatLevelWhenUpright() {
        ClinometerActivity a = start();
        tilt(0, 0);
        String d = dial(a);
        // Lying flat, the dial draws the round-level ring with two paths and no com02 element.
        assertTrue(d.contains("round_level_outer") && d.contains("paths=2") && !d.contains("com02"));
        tilt(22, 0);
        d = dial(a);
        // A 22° tilt keeps the ring and adds com02.
        assertTrue(d.contains("round_level_outer") && d.contains("paths=2") && d.contains("com02"));
        tilt(10.05, 79.95);
        d = dial(a);
        // With the second angle near 80° the dial switches to its upright face: the ring is gone
        // and the readout shows the first angle as 10 and .0, repeated across several drawn
        // segments.
        assertTrue(!d.contains("round_level_outer") && d.contains("com02") && d.contains("|10|10|10|10|10|.0|"));
    }

    @Test
    public void rotateTurnsByQuarters() {
        ClinometerActivity a = start();
        tilt(10.05, 79.95);
        // The rotate button has no id lookup here; it is found as the third child, index 2, of
        // mode_toggle's parent.
        View rotate = ((ViewGroup) a.findViewById(R.id.mode_toggle).getParent()).getChildAt(2);
        rotate.performClick();
        // One quarter turn makes the dial read the other angle, 79.95 drawn as |79|.9|, and a
        // second turn returns to 10.0.
        assertTrue(dial(a).contains("|79|.9|"));
        rotate.performClick();
        assertTrue(dial(a).contains("|10|.0|"));
    }

    @Test
    public void unitToggleCyclesAndIsStored() {
        ClinometerActivity a = start();
        tilt(10.05, 79.95);
        View toggle = a.findViewById(R.id.mode_toggle);
        assertEquals(R.drawable.ico_degrees_dec, icon(toggle));
        // Expected icon and text after each press: the cycle runs degrees with decimal, percent
        // with decimal, whole degrees, whole percent, and back. The percent values follow from
        // tan(10.05°) ≈ 0.177, shown as 17.7 and then 18.
        int[] icons = {R.drawable.ico_percent_dec, R.drawable.ico_degrees, R.drawable.ico_percent, R.drawable.ico_degrees_dec};
        String[] texts = {"|17|.7|%|", "|10|°|", "|18|%|", "|10|.0|°|"};
        for (int i = 0; i < 4; i++) {
            toggle.performClick();
            assertEquals(icons[i], icon(toggle));
            // The regex folds a run of identical segments into one, so "|10|10|10|°|" becomes
            // "|10|°|" and each expected text can be written once.
            assertTrue(texts[i], dial(a).replaceAll("\\|([^|]*)(\\|\\1)+", "|$1").contains(texts[i]));
        }
        // A fifth press leaves percent with decimal, which is read back as 3 after the pause.
        toggle.performClick();
        ctl.pause();
        assertEquals(3, AppPrefs.getPreferences(a).getInt("CLINO_UNIT_MODE", -1));
        // A fresh start reads the stored mode back and shows the percent-with-decimal icon again.
        assertEquals(R.drawable.ico_percent_dec, icon(start().findViewById(R.id.mode_toggle)));
    }

    @Test
    public void lockFreezesTheDial() {
        ClinometerActivity a = start();
        tilt(0, 0);
        View lock = lock(a, R.id.mode_toggle);
        lock.performClick();
        assertEquals(R.drawable.locked, icon(lock));
        tilt(10.05, 79.95);
        // While locked, the dial keeps the flat reading taken before the lock, so the new tilt
        // adds no com02.
        assertFalse(dial(a).contains("com02"));
        lock.performClick();
        // A fresh reading after unlocking is what brings com02 back.
        tilt(10.05, 79.95);
        assertTrue(dial(a).contains("com02"));
    }

    @Test
    public void calibrationZeroesAndIsStored() {
        ClinometerActivity a = start();
        tilt(10.05, 79.95);
        a.findViewById(R.id.showCalibrate).performClick();
        // The first press only shows the confirm prompt; the calibrate button press that follows
        // does the saving.
        assertEquals(a.getString(R.string.calibration_confirm), toast());
        a.findViewById(R.id.calibrateButton).performClick();
        assertEquals(a.getString(R.string.calibration_saved), toast());
        tilt(10.05, 79.95);
        // The same tilt as at calibration now reads as level, so com02 is gone.
        assertFalse(dial(a).contains("com02"));
        tilt(20, 70); // calibrated again while locked: the new offset is the whole angle
        View lock = lock(a, R.id.mode_toggle);
        lock.performClick();
        a.findViewById(R.id.showCalibrate).performClick();
        a.findViewById(R.id.calibrateButton).performClick();
        ctl.pause();
        // Offsets are stored in radians with opposite signs for the two axes: 20° gives about
        // 0.349 and 70° gives about −1.222, checked within 0.01.
        assertEquals(Math.toRadians(20), AppPrefs.getPreferences(a).getFloat("CLINO_CALIB_X", 0), 0.01);
        assertEquals(-Math.toRadians(70), AppPrefs.getPreferences(a).getFloat("CLINO_CALIB_Y", 0), 0.01);
        // Starting again with a stored calibration in place is what brings up the dialog checked
        // next.
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the calibration info
    }

    @Test
    public void cameraOpensAfterPermission() {
        ClinometerActivity a = start(Camera.CameraInfo.CAMERA_FACING_BACK, false);
        a.findViewById(R.id.camera_toggle).performClick();
        // Without the permission, the first press requests it under code 2125 instead of opening
        // the camera.
        assertEquals(2125, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result callback is invoked by hand with a grant, after the shadow application has
        // also been given the permission, so a permission check inside the callback passes.
        a.onRequestPermissionsResult(2125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the loader
        // Letting 100 ms of main-looper time pass lets the load finish and the loader close.
        idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, previews(a));
        assertEquals(R.drawable.camera_on, icon(a.findViewById(R.id.camera_toggle)));
        // A second press turns the camera off, detaches the preview and switches the icon back.
        a.findViewById(R.id.camera_toggle).performClick();
        assertEquals(0, previews(a));
        assertEquals(R.drawable.camera_off, icon(a.findViewById(R.id.camera_toggle)));
    }

    @Test
    public void deniedCameraLeadsToSettings() {
        ClinometerActivity a = start(Camera.CameraInfo.CAMERA_FACING_BACK, false);
        a.findViewById(R.id.camera_toggle).performClick();
        shadowOf(a).getNextStartedActivity(); // the permission request
        // A denial brings up an AlertDialog whose message is app_requires_camera.
        a.onRequestPermissionsResult(2125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.app_requires_camera), text(d.getWindow().getDecorView(), android.R.id.message));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive button opens this app's details page, identified by the "package:" data
        // string.
        assertEquals("package:" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void noBackCameraShowsFailure() {
        // Only a front camera exists, so the back-camera load reports cameraLoadFail and attaches
        // no preview.
        ClinometerActivity a = start(Camera.CameraInfo.CAMERA_FACING_FRONT, true);
        a.findViewById(R.id.camera_toggle).performClick();
        idle(100);
        assertEquals(a.getString(R.string.cameraLoadFail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, previews(a));
    }

    @Test
    public void linesCycleWhileCameraIsOn() {
        ClinometerActivity a = start();
        View toggle = a.findViewById(R.id.lines_mode_toggle);
        // The guide-line toggle stays hidden until the camera is on.
        assertEquals(View.GONE, toggle.getVisibility());
        a.findViewById(R.id.camera_toggle).performClick();
        idle(100);
        // Three states in order: horizontal line only, horizontal plus vertical (the cross), then
        // none.
        int[] icons = {R.drawable.auxiliary_mode_line, R.drawable.auxiliary_mode_cross, R.drawable.auxiliary_mode_none};
        for (int i = 0; i < 3; i++) {
            toggle.performClick();
            assertEquals(icons[i], icon(toggle));
            assertEquals(i < 2, a.findViewById(R.id.horizontal_line).getVisibility() == View.VISIBLE);
            assertEquals(i == 1, a.findViewById(R.id.vertical_line).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void cameraStaysOnAcrossStopStart() {
        ClinometerActivity a = start();
        a.findViewById(R.id.camera_toggle).performClick();
        idle(100);
        // Stopping detaches the preview, and restart plus resume loads it again.
        ctl.pause().stop();
        assertEquals(0, previews(a));
        ctl.restart().resume();
        idle(100);
        assertEquals(1, previews(a));
        java.util.List<Runnable> load = new java.util.ArrayList<>(); // left during the load
        // From here on each load is queued instead of run, so the test chooses when it finishes
        // relative to the lifecycle calls.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        ctl.pause().stop();
        // The restart queues a load, and the activity is stopped again before that load runs.
        ctl.restart().resume();
        ctl.pause().stop();
        // The late load finishes on a stopped activity, so the camera it opened ends up released
        // and no preview is attached.
        load.remove(0).run();
        idle(100);
        assertEquals(0, previews(a));
        // The activity's private camera field is read by reflection to check it was released.
        assertTrue(shadowOf((Camera) org.robolectric.util.ReflectionHelpers.getField(a, "camera")).isReleased());
        // A second restart queues a new load, and running it while resumed attaches the preview
        // again.
        ctl.restart().resume();
        load.remove(0).run();
        idle(100);
        assertEquals(1, previews(a));
    }

    @Test
    public void backTwiceReturnsToMain() {
        backTwice(start());
    }

    @Test
    public void sideMenuOpensAndNavigates() {
        ClinometerActivity a = start();
        ((ViewGroup) a.findViewById(R.id.camera_toggle).getParent()).getChildAt(0).performClick();
        for (int i = 0; i < 20; i++) { idle(50); drawn(a.getWindow().getDecorView()); } // the slide, frame by frame
        assertTrue(((DrawerLayout) a.findViewById(R.id.applib_drawer_layout)).isOpen());
        // Entry 940 in the side menu is drawn bold.
        assertTrue(bold(menu(a, 940)));
        // Picking entry 920 starts BubbleActivity and finishes this screen.
        menu(a, 920);
        assertEquals(".activity.BubbleActivity", next(a));
        assertTrue(a.isFinishing());
    }
}
