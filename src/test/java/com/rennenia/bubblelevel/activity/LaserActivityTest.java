/*
 * Drives LaserActivity under Robolectric with native graphics, so the drawn laser line can be
 * checked pixel by pixel in a rendered bitmap. Before each test, prepare installs an
 * accelerometer, a back camera at index 0 and the camera permission; start builds the activity
 * through setup into the shared controller ctl and polls until its camera preview exists. tilt
 * feeds gravity readings for a roll angle and then waits out the readout's 150 ms throttle, and
 * draw renders the whole window. The tests cover the line's angle, unit and pivot dragging, the
 * guide, perpendicular and lock states kept across restarts, calibration, the menu bar slide, back
 * navigation, the side menu, the camera across stop and start, and the permission denial path.
 */
package com.rennenia.bubblelevel.activity;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.hardware.*;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.view.animation.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.CameraPreview;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import dialogs.CalibrationToastDialog;
import prefs.AppPrefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LaserActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaserActivityTest {
    /**
     * Test points sit 80 px from the pivot along these directions; with the default pivot at (160,
     * 235), the centre of the 320 by 470 window, a 30° line passes through about (229.3, 275).
     */
    static final double COS = Math.sqrt(3) / 2, SIN = 0.5; // of 30°
    /**
     * Each start replaces ctl, so lifecycle calls in a test always act on the activity started
     * last.
     */
    static ActivityController<LaserActivity> ctl;

    @Before
    public void setUp() { prepare(); }

    @After
    public void tearDown() { ShadowCamera.clearCameraInfo(); }

    /** An accelerometer, a back camera and the camera permission. */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // The accelerometer is registered here so tilt's getDefaultSensor lookup finds it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing 0: back
    }

    static LaserActivity start() {
        // setup runs create, start and resume, but the camera preview appears only after
        // background work, so start polls for it.
        ctl = Robolectric.buildActivity(LaserActivity.class).setup();
        LaserActivity a = ctl.get();
        until(() -> a.cameraPreview != null);
        return a;
    }

    /** Runs the main looper, AsyncTask threads working, until done holds. */
    static void until(BooleanSupplier done) {
        // Waits at most 750 rounds of 20 ms, about 15 s, draining the main looper each round so
        // results posted from background threads get delivered.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            idle();
            sleep(20);
        }
        // The check is repeated after the loop, so a timeout ends in a failed assertion.
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        // parkNanos avoids Thread.sleep's checked InterruptedException, but it may return early,
        // so a wait here can be shorter than ms.
        LockSupport.parkNanos(ms * 1_000_000);
    }

    /** Holds the phone rolled by deg degrees (portrait) for 20 readings. */
    static void tilt(double deg) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        double r = Math.toRadians(deg);
        // Gravity splits between x and y by the roll angle: at 30°, x = 9.81 × 0.5 ≈ 4.905 and y ≈
        // 8.496, with z 0 for a phone held upright.
        float x = (float) (9.81 * Math.sin(r)), y = (float) (9.81 * Math.cos(r));
        for (int i = 0; i < 20; i++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 0}).build());
        sleep(160); // the readout takes a new value at most every 150 ms
    }

    static Bitmap draw(Activity a) {
        View d = a.getWindow().getDecorView();
        // The bitmap takes the decor view's own size, so pixel coordinates are window coordinates.
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        return b;
    }

    static boolean isColor(Bitmap b, double x, double y, int color) {
        int p = b.getPixel((int) x, (int) y);
        // Only red and green are compared, each within 60, so Color.RED matches a pixel with red
        // above 195 and green below 60, whatever its blue.
        return Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60;
    }

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    static String angle(Activity a) {
        return ((TextView) a.findViewById(R.id.angleValue)).getText().toString();
    }

    static int icon(Activity a, int id) {
        // Gives the resource id the button's drawable was loaded from, which is how icon states
        // are told apart.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        // Toasts carry a custom view, so the message is read from its toastMessage TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    @Test
    public void lineFollowsRollThroughDraggedPivotAngleInChosenUnit() {
        LaserActivity a = start();
        tilt(30.05);
        Bitmap b = draw(a);
        assertEquals("30°", angle(a));
        // (229.3, 275) lies on the line and (229.3, 195), its mirror across the pivot's row, does
        // not, since screen y grows downward.
        assertTrue(isColor(b, 160 + 80 * COS, 235 + 80 * SIN, Color.RED));
        assertFalse(isColor(b, 160 + 80 * COS, 235 - 80 * SIN, Color.RED));
        click(a, R.id.laser_toggle_unit);
        assertEquals(R.drawable.ico_laser_percent, icon(a, R.id.laser_toggle_unit));
        sleep(160);
        draw(a);
        // In percent, tan(30.05°) ≈ 0.579 shows as 58%; the sleep and redraw give the label its
        // next update window.
        assertEquals("58%", angle(a));
        View laser = a.findViewById(R.id.laserLevel); // the user drags the pivot 50, 40 px
        // A press at the pivot followed by a move of (50, 40) drags it to (210, 275).
        laser.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 235, 0));
        laser.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 210, 275, 0));
        tilt(30.05);
        b = draw(a);
        // The point 80 px back along the line from the new pivot is red, while the matching point
        // around the old pivot is no longer red.
        assertTrue(isColor(b, 210 - 80 * COS, 275 - 80 * SIN, Color.RED));
        assertFalse(isColor(b, 160 - 80 * COS, 235 - 80 * SIN, Color.RED));
    }

    @Test
    public void guidesPerpendicularLockKeepIconsAndState() {
        LaserActivity a = start();
        tilt(30.05);
        click(a, R.id.help_line);
        click(a, R.id.mode_button);
        click(a, R.id.lock_button);
        tilt(10);
        Bitmap b = draw(a);
        // The guide is drawn green across the pivot's row, here at x = 20.
        assertTrue(isColor(b, 20, 235, Color.GREEN));
        // In perpendicular mode the red line runs along (−sin 30°, cos 30°): from (160, 235) that
        // is about (120, 304.3).
        assertTrue(isColor(b, 160 - 80 * SIN, 235 + 80 * COS, Color.RED));
        // Locked before the 10° tilt, the label keeps the 30° reading.
        assertEquals("30°", angle(a));
        // A new start shows the guide, perpendicular and lock icons as they were left, so those
        // states persist across starts.
        a = start();
        assertEquals(R.drawable.auxiliary_mode_line, icon(a, R.id.help_line));
        assertEquals(R.drawable.mode_cross, icon(a, R.id.mode_button));
        assertEquals(R.drawable.lock_img, icon(a, R.id.lock_button));
        // The guide button cycles line, cross, none.
        click(a, R.id.help_line);
        assertEquals(R.drawable.auxiliary_mode_cross, icon(a, R.id.help_line));
        click(a, R.id.help_line);
        click(a, R.id.lock_button);
        assertEquals(R.drawable.auxiliary_mode_none, icon(a, R.id.help_line));
        assertEquals(R.drawable.unlock_img, icon(a, R.id.lock_button));
        tilt(10);
        draw(a);
        // Unlocked, the label now follows the 10° tilt.
        assertEquals("10°", angle(a));
    }

    @Test
    public void calibrateZeroesHeadingThenInfoShows() {
        LaserActivity a = start();
        // No calibration info appears before any calibration has been stored.
        assertFalse(calibrationInfoShown());
        tilt(30.05);
        click(a, R.id.showCalibrate);
        assertEquals(View.VISIBLE, a.findViewById(R.id.calibrateButton).getVisibility());
        assertEquals(a.getString(R.string.calibration_confirm), toast());
        // If the calibrate button is not pressed within 3.6 s it hides again, and showCalibrate
        // must be pressed anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals(View.GONE, a.findViewById(R.id.calibrateButton).getVisibility());
        click(a, R.id.showCalibrate);
        click(a, R.id.calibrateButton);
        assertEquals(a.getString(R.string.calibration_saved), toast());
        tilt(30.05);
        draw(a);
        assertEquals("0°", angle(a));
        // The stored offset is the roll at calibration in radians: 30.05° ≈ 0.5245, within 1e-4.
        assertEquals(Math.toRadians(30.05), AppPrefs.getPreferences(a).getFloat("CALIB_ANGLE", 0), 1e-4);
        start();
        // After a calibration has been stored, the next start shows the CalibrationToastDialog.
        assertTrue(calibrationInfoShown());
    }

    /** The bar's place after its slide (sized as a frame would; Robolectric sizes it 0). */
    static float barShift(Activity a) {
        View bar = a.findViewById(R.id.menu_bar);
        Animation an = bar.getAnimation();
        // The animation is initialized against a 320 by 470 parent so that size-relative
        // translations resolve to pixels.
        an.initialize(bar.getWidth(), bar.getHeight(), 320, 470);
        Transformation t = new Transformation();
        // A call at time 0 starts the animation and a call far past any duration gives its end
        // state.
        an.getTransformation(0, t);
        an.getTransformation(1_000_000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        return m[Matrix.MTRANS_X];
    }

    @Test
    public void menuButtonSlidesBarStateKept() {
        LaserActivity a = start();
        // When slid away, the bar is shifted right by twice its own width.
        float hidden = 2 * a.findViewById(R.id.menu_bar).getWidth();
        assertEquals(0, barShift(a), 1);
        click(a, R.id.menu_button);
        assertEquals(hidden, barShift(a), 1);
        // The new activity built after the stop starts with the bar already hidden, so its slid
        // state is kept.
        ctl.pause().stop();
        a = start();
        assertEquals(hidden, barShift(a), 1);
        click(a, R.id.menu_button);
        assertEquals(0, barShift(a), 1);
    }

    @Test
    public void backTwiceReturnsToTheMainScreen() {
        LaserActivity a = start();
        a.onBackPressed();
        // The first back press only shows a toast and leaves the activity running.
        assertEquals(a.getString(R.string.back_press_to_menu), toast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        // The second back press finishes and opens MainActivity with nothelp set true.
        assertTrue(next.getComponent().getClassName().endsWith("MainActivity") && next.getBooleanExtra("nothelp", false));
    }

    static void pickSideMenu(Activity a, int id) {
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id) list.performItemClick(list.getChildAt(i), i, id);
        idle();
    }

    @Test
    public void sideMenuLeadsToTheOtherScreens() {
        LaserActivity a = start();
        ((DrawerLayout) a.findViewById(R.id.applib_drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        pickSideMenu(a, 930); // this screen's own entry
        // Picking this screen's own entry starts nothing and does not finish the activity.
        assertFalse(shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
        pickSideMenu(a, 920);
        // Entry 920 opens BubbleActivity and finishes this screen.
        assertEquals(BubbleActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    static boolean calibrationInfoShown() {
        // Scans every dialog shown so far for a CalibrationToastDialog that is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof CalibrationToastDialog && d.isShowing()) return true;
        return false;
    }

    static void surfaceCreated(CameraPreview preview) {
        // Robolectric's fake surface holder does not create a surface by itself, so each
        // registered callback is told directly that the surface now exists.
        SurfaceHolder h = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : ((ShadowSurfaceView.FakeSurfaceHolder) h).getCallbacks()) cb.surfaceCreated(h);
    }

    @Test
    public void cameraPreviewBehindLineReleasedOnStop() {
        LaserActivity a = start();
        ViewGroup box = a.findViewById(R.id.cameraPreview), root = (ViewGroup) box.getParent();
        assertSame(a.cameraPreview, box.getChildAt(0));
        // The preview container comes before the laser content among its parent's children, so the
        // line is drawn over the camera image.
        assertTrue(root.indexOfChild(box) < root.indexOfChild(a.findViewById(R.id.laser_level_content)));
        Camera camera = ReflectionHelpers.getField(a, "camera");
        surfaceCreated(a.cameraPreview);
        // Once the surface exists, the camera is previewing and the preview reports itself ready.
        assertTrue(shadowOf(camera).isPreviewing() && a.cameraPreview.isPreviewReady());
        ctl.pause().stop();
        // Stopping releases the camera and removes the preview from its container.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, box.getChildCount());
        java.util.List<Runnable> open = new java.util.ArrayList<>(); // left while the camera opens
        // The camera open is queued instead of run, so the test can let it finish after the
        // activity has stopped again.
        ShadowPausedAsyncTask.overrideExecutor(open::add);
        ctl.restart().resume();
        ctl.pause().stop();
        // The open that finishes after the stop leaves its camera released and attaches nothing.
        open.remove(0).run();
        idle();
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(a, "camera")).isReleased());
        assertEquals(0, box.getChildCount());
        ctl.restart().resume();
        // Run while resumed, the queued open attaches the preview again.
        open.remove(0).run();
        idle();
        assertEquals(1, box.getChildCount());
    }

    /** Asked with code; a denial leads to the app's settings page. */
    static ShadowActivity.PermissionsRequest deniedLeadsToSettings(Activity a, int code, int message) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Checks the request code before sending the result back.
        assertEquals(code, r.requestCode);
        shadowOf(a).getNextStartedActivity(); // the system's permission prompt
        // Answers both slots with −1, which is PackageManager.PERMISSION_DENIED.
        a.onRequestPermissionsResult(code, r.requestedPermissions, new int[]{-1, -1});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        // The positive button opens the system's app-details settings page for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());
        return r;
    }

    @Test
    public void cameraDeniedLeadsToSettings() {
        // prepare granted the permission, so it is denied again before the activity exists.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Built directly, without start's wait for a camera preview.
        LaserActivity a = Robolectric.buildActivity(LaserActivity.class).setup().get();
        deniedLeadsToSettings(a, 2125, R.string.app_requires_camera);
    }
}
