/*
 * Robolectric tests of BubbleActivity driven by fake accelerometer readings. The bubbles and angle
 * texts follow tilt, the unit button cycles through four modes and is stored, and the lock freezes
 * readings. Calibration zeroes the current angle and is stored, and the calibration info dialog
 * can be turned off. Pressing back twice returns to the main screen, and the side menu opens other
 * screens. Helpers keep the last ActivityController in ctl, so pause acts on the most recently
 * started activity; others read drawn output, toasts, texts and icon resource ids.
 */
package com.rennenia.bubblelevel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.bubblelevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class BubbleActivityTest {
    static ActivityController<?> ctl;

    static SensorManager sensors() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    /**
     * The sensor is added only when none exists, so repeated starts in one test do not add a
     * second one. setup runs the activity through create to resume, then 200 ms of posted work is
     * run.
     */
    static <T extends Activity> T start(Class<T> type) {
        if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ctl = Robolectric.buildActivity(type, new Intent()).setup();
        idle(200);
        return type.cast(ctl.get());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Holds the device tilted x and y degrees along the sensor's axes. */
    static void tilt(double x, double y) {
        // The reading is gravity, 9.81, split along x and y by the sines of the tilts, with z
        // making up the rest, clamped at 0. For 10 and -20 this gives x ≈ 1.70, y ≈ -3.36 and z ≈
        // 9.06.
        double gx = Math.sin(Math.toRadians(x)), gy = Math.sin(Math.toRadians(y));
        float[] v = {(float) (9.81 * gx), (float) (9.81 * gy), (float) (9.81 * Math.sqrt(Math.max(0, 1 - gx * gx - gy * gy)))};
        for (int i = 0; i <= 40; i++) { // a reading each 20 ms; the texts follow 150 ms (wall clock) apart
            // The real sleep before the last reading lets more than 150 ms of wall-clock time
            // pass, so that reading updates the texts; advancing looper time alone would not do
            // this.
            if (i == 40) try { Thread.sleep(160); } catch (InterruptedException e) { }
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(v).build());
            idle(20);
        }
    }

    /** What the view draws. */
    static String drawn(View v) {
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        // Reads Robolectric's record of canvas calls rather than pixels, so two tilts compare as
        // different whenever the drawn ovals, paths or texts differ.
        ShadowLegacyCanvas s = Shadow.extract(c);
        StringBuilder b = new StringBuilder(s.getDescription() + "paths=" + s.getPathPaintHistoryCount());
        for (int i = 0; i < s.getOvalPaintHistoryCount(); i++) b.append(s.getDrawnOval(i).oval);
        for (int i = 0; i < s.getTextHistoryCount(); i++) b.append('|').append(s.getDrawnTextEvent(i).text);
        return b.toString();
    }

    static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.toastMessage);
    }

    static String text(Object o, int id) {
        View v = o instanceof View ? (View) o : ((Activity) o).getWindow().getDecorView();
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

        /**
         * The lock button is taken to be the first child of the unit button's parent.
         */
        static View lock(Activity a, int unitButton) {
        return ((ViewGroup) a.findViewById(unitButton).getParent()).getChildAt(0);
    }

    @Test
    public void bubblesAndTextsFollowTilt() {
        BubbleActivity a = start(BubbleActivity.class);
        int[] views = {R.id.round, R.id.vertical, R.id.horizontal};
        String[] flat = new String[3];
        tilt(0, 0);
        for (int i = 0; i < 3; i++) flat[i] = drawn(a.findViewById(views[i]));
        tilt(10, -20);
        for (int i = 0; i < 3; i++) assertNotEquals(flat[i], drawn(a.findViewById(views[i])));
        assertEquals("X: 10°", text(a, R.id.x_val));
        // The sensor's -20 shows as Y: 20, so Y is shown with the sensor's sign reversed, as the
        // negative CALIB_Y stored for a +4 tilt also shows.
        assertEquals("Y: 20°", text(a, R.id.y_val));
    }

    @Test
    public void unitButtonCyclesAndIsStored() {
        BubbleActivity a = start(BubbleActivity.class);
        View button = a.findViewById(R.id.blubble_mode_button);
        assertEquals(R.drawable.ico_degrees, icon(button));
        int[] icons = {R.drawable.ico_percent, R.drawable.ico_degrees_dec, R.drawable.ico_percent_dec, R.drawable.ico_degrees};
        // At 10.05°, tan is about 0.177, so the modes show whole percent 18, one-decimal degrees
        // 10.0, one-decimal percent 17.7 and then whole degrees 10 again.
        String[] texts = {"X: 18%", "X: 10.0°", "X: 17.7%", "X: 10°"};
        for (int i = 0; i < 4; i++) {
            button.performClick();
            assertEquals(icons[i], icon(button));
            tilt(10.05, 0);
            assertEquals(texts[i], text(a, R.id.x_val));
        }
        button.performClick();
        ctl.pause();
        // Four clicks bring the cycle back to degrees, and a fifth gives percent, stored as 1 when
        // the activity pauses; a fresh start then shows the percent icon.
        assertEquals(1, AppPrefs.getPreferences(a).getInt("BUBBLE_UNIT_MODE", -1));
        assertEquals(R.drawable.ico_percent, icon(start(BubbleActivity.class).findViewById(R.id.blubble_mode_button)));
    }

    @Test
    public void lockFreezesReadings() {
        BubbleActivity a = start(BubbleActivity.class);
        tilt(10, 0);
        View lock = lock(a, R.id.blubble_mode_button);
        lock.performClick();
        assertEquals(R.drawable.locked, icon(lock));
        // While locked, a new tilt of 30 leaves the text at the 10 read before locking; after
        // unlocking, the next readings show 30.
        tilt(30, 0);
        assertEquals("X: 10°", text(a, R.id.x_val));
        lock.performClick();
        tilt(30, 0);
        assertEquals("X: 30°", text(a, R.id.x_val));
    }

    @Test
    public void calibrationZeroesAndIsStored() {
        BubbleActivity a = start(BubbleActivity.class);
        tilt(3, 4);
        // The first tap only reveals the calibrate button and shows a confirming toast; the angle
        // is saved by tapping that button.
        a.findViewById(R.id.showCalibrate).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.calibrateButton).getVisibility());
        assertEquals(a.getString(R.string.calibration_confirm), toast());
        // After 3.6 s of looper time without a tap the button is hidden again, so the test reveals
        // it a second time before calibrating.
        idle(3600);
        assertEquals(View.GONE, a.findViewById(R.id.calibrateButton).getVisibility());
        a.findViewById(R.id.showCalibrate).performClick();
        a.findViewById(R.id.calibrateButton).performClick();
        assertEquals(a.getString(R.string.calibration_saved), toast());
        tilt(3, 4);
        assertEquals("X: 0°", text(a, R.id.x_val));
        assertEquals("Y: 0°", text(a, R.id.y_val));
        tilt(10, 4); // calibrated again while locked: the new offset is the whole angle
        View lock = lock(a, R.id.blubble_mode_button);
        lock.performClick();
        a.findViewById(R.id.showCalibrate).performClick();
        a.findViewById(R.id.calibrateButton).performClick();
        lock.performClick();
        tilt(10, 4);
        assertEquals("X: 0°", text(a, R.id.x_val));
        ctl.pause();
        // Offsets are stored in radians; the second calibration at 10 and 4 replaced the first,
        // giving 10° on X and, with the sign reversed, 4° on Y.
        assertEquals(Math.toRadians(10), AppPrefs.getPreferences(a).getFloat("CALIB_X", 0), 0.001);
        assertEquals(-Math.toRadians(4), AppPrefs.getPreferences(a).getFloat("CALIB_Y", 0), 0.001);
    }

    @Test
    public void calibrationInfoShowsUntilTurnedOff() {
        // Stores a non-zero calibration before starting, the state in which the info dialog is
        // expected to appear.
        AppPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("CALIB_X", 0.1f).putFloat("CALIB_Y", 0.1f).commit();
        start(BubbleActivity.class);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.donotshowagain_toggle).performClick();
        idle(6000);
        // After the toggle and 6 s the dialog is gone, and a second start shows no dialog at all.
        assertFalse(d.isShowing());
        // Clears the recorded dialogs so getLatestDialog can only return one created by the second
        // start.
        ShadowDialog.reset();
        start(BubbleActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    static void backTwice(Activity a) {
        a.onBackPressed();
        assertEquals(a.getString(R.string.back_press_to_menu), toast());
        assertFalse(a.isFinishing());
        // The first press only shows the toast; the second starts an activity with the nothelp
        // extra set to true and finishes this one.
        a.onBackPressed();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("nothelp", false)); // MainActivity
        assertTrue(a.isFinishing());
    }

    @Test
    public void backTwiceReturnsToMain() {
        backTwice(start(BubbleActivity.class));
    }

    /** Taps the side-menu entry; returns its title. */
    static CharSequence menu(Activity a, int id) {
        ((DrawerLayout) a.findViewById(R.id.applib_drawer_layout)).openDrawer(3, false);
        // Gravity 3 is Gravity.LEFT; passing false opens the drawer without animation.
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id) {
                CharSequence title = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.applib_side_menu_item_title)).getText();
                list.performItemClick(null, i, id);
                idle(100);
                return title;
            }
        throw new AssertionError("no menu entry " + id);
    }

    static boolean bold(CharSequence s) {
        StyleSpan[] spans = ((Spanned) s).getSpans(0, s.length(), StyleSpan.class);
        return spans.length == 1 && spans[0].getStyle() == Typeface.BOLD;
    }

    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void sideMenuNavigates() {
        BubbleActivity a = start(BubbleActivity.class);
        // Entry 920's title must carry exactly one span, a bold one. Entry 940 opens
        // ClinometerActivity and finishes this activity.
        assertTrue(bold(menu(a, 920)));
        menu(a, 940);
        assertEquals(".activity.ClinometerActivity", next(a));
        assertTrue(a.isFinishing());
        // A fresh activity is started because the previous one is finishing; entry 1000 opens
        // SettingsActivity.
        menu(a = start(BubbleActivity.class), 1000);
        assertEquals(".activity.SettingsActivity", next(a));
    }
}
