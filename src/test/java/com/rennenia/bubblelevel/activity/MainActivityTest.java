/*
 * Drives MainActivity under Robolectric. The activity hosts three level scenes as fragments, told
 * apart by their views as vertical (V), horizontal (H) and round (R). start adds an accelerometer,
 * builds the activity (by default with a nothelp extra) and runs the main looper's due tasks; tilt
 * sends one raw accelerometer reading, and scene names whichever fragment is not hidden. The tests
 * cover readout throttling, each scene's own calibration keys in shared preferences, lock,
 * interstitials when switching scenes, the premium fallback when an ad fails, the help dialog,
 * side-menu entries and the ads area. tearDown resets the InterstitialAd and BillingClient test
 * hooks so a forced ad failure or an owned purchase does not carry into the next test.
 */
package com.rennenia.bubblelevel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.hardware.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.rennenia.applib.utils.MorphView;
import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.BubbleView;
import com.rennenia.bubblelevel.view.RoundBubbleLevelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.time.Duration;

import app.level.HelpDialog;
import app.level.InterstitialPrefs;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the activity reads, so tests write values here before start
     * and read results back after.
     */
    private final SharedPreferences prefs = AppPrefs.getPreferences(ctx);

    @After
    public void tearDown() {
        InterstitialAd.setFailToLoad(false);
        BillingClient.clearTestData();
    }

    private ActivityController<MainActivity> ctl;

    private MainActivity start(Intent intent) {
        // Every start adds one more accelerometer; tilt always sends to the first one in the list,
        // so a second start in the same test does not change the sensor that gets the readings.
        sensors(ctx).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ctl = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(ctx, MainActivity.class).putExtra("nothelp", true)).setup();
        // A zero-length idle runs only the tasks due now, such as posted fragment work.
        idle(0);
        return ctl.get();
    }

    private static ShadowSensorManager sensors(Context c) {
        return shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tilt(Activity a, float x, float y, float z) {
        sensors(a).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors(a).getSensorList(Sensor.TYPE_ACCELEROMETER).get(0)).setValues(new float[]{x, y, z}).build());
    }

    private static View shown(MainActivity a) {
        // Returns the view of the first fragment that is not hidden, or null if every fragment is
        // hidden.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (!f.isHidden()) return f.getView();
        return null;
    }

    private static String scene(MainActivity a) {
        // Runs pending fragment transactions first, so a scene switch just committed is already
        // reflected.
        a.getSupportFragmentManager().executePendingTransactions();
        return scene(shown(a));
    }

    private static String scene(View v) {
        // A round bubble view means R; with no x_val label it is H; otherwise V.
        return v.findViewById(R.id.bubbleView) instanceof RoundBubbleLevelView ? "R" : v.findViewById(R.id.x_val) == null ? "H" : "V";
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static float bubbleX(View v) throws Exception {
        // angleX is read by reflection because the bubble follows every reading, while the labels
        // are throttled.
        java.lang.reflect.Field f = BubbleView.class.getDeclaredField("angleX");
        f.setAccessible(true);
        return f.getFloat(v.findViewById(R.id.bubbleView));
    }

    @Test
    public void launcherShowsVerticalLevelWithButtonsAndHelp() {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launcher intent has no nothelp extra, so the help dialog opens.
        MainActivity a = start(launch);
        assertEquals("V", scene(a));
        for (int id : new int[]{R.id.switch_button, R.id.lock_button, R.id.showCalibrate, R.id.remove_ads_button})
            assertTrue(a.findViewById(id).isShown());
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readingMovesBubbleAndLabelsAtMostEvery150ms() throws Exception {
        MainActivity a = start(null);
        View v = shown(a);
        tilt(a, 2, -3, 9);
        // The reading (2, −3, 9) has magnitude √94 ≈ 9.695, and asin(2/9.695) ≈ 0.2078 rad, which
        // is 11.9°.
        assertEquals("X: 11.9°", text(v, R.id.x_val));
        assertEquals(Math.asin(2 / Math.sqrt(94)), bubbleX(v), 1e-4);
        tilt(a, 0, 0, 10);
        // A second reading within 150 ms moves the bubble close to 0 but leaves the label
        // unchanged.
        assertEquals("X: 11.9°", text(v, R.id.x_val));
        assertTrue(bubbleX(v) < 0.2);
        Thread.sleep(160); // the labels follow at most every 150 ms
        tilt(a, 0, 0, 10);
        assertNotEquals("X: 11.9°", text(v, R.id.x_val));
    }

    private static void next(MainActivity a) {
        a.findViewById(R.id.switch_button).performClick();
        idle(0);
    }

    @Test
    public void eachLevelLoadsItsOwnCalibrationAndHorizontalTurnsOver() throws Exception {
        // r ≈ 0.2078 rad (11.9°) and p ≈ 0.3146 rad (18.0°) are the angles whose sines are 2/√94
        // and 3/√94; each scene gets its own keys, so a reading is zeroed only by that scene's
        // offset.
        float r = (float) Math.asin(2 / Math.sqrt(94)), p = (float) Math.asin(3 / Math.sqrt(94));
        prefs.edit().putFloat("SINGLE_MEASURE_CAL_X", p).putFloat("HORIZONTAL_CALIB_Y", p).putFloat("HORIZONTAL_INV_CALIB_Y", r)
                .putFloat("DOUBLE_CALIB_X", r).putFloat("DOUBLE_CALIB_Y", p).apply();
        MainActivity a = start(null);
        tilt(a, 3, -2, 9);
        assertEquals("X: 0.0°", text(shown(a), R.id.x_val));
        next(a);
        View h = shown(a);
        // The horizontal view starts unrotated, and the first reading turns it over to 180°.
        assertEquals(0f, h.getRotation(), 0);
        tilt(a, 3, -2, 9);
        assertEquals("Y: 0.0°", text(h, R.id.y_val));
        assertEquals(180f, h.getRotation(), 0);
        // The reading (−3, −3, √76) also has magnitude √94; it is repeated 40 times, and the view
        // turns back to 0° while Y still reads 0.0.
        for (int i = 0; i < 40; i++) tilt(a, -3, -3, (float) Math.sqrt(76)); // turned back
        Thread.sleep(160);
        tilt(a, -3, -3, (float) Math.sqrt(76));
        assertEquals(0f, h.getRotation(), 0);
        assertEquals("Y: 0.0°", text(h, R.id.y_val));
        next(a);
        // The round scene uses DOUBLE_CALIB_X = r and DOUBLE_CALIB_Y = p, so the reading (2, −3,
        // 9) zeroes both axes.
        tilt(a, 2, -3, 9);
        assertEquals("X: 0.0°", text(shown(a), R.id.x_val));
        assertEquals("Y: 0.0°", text(shown(a), R.id.y_val));
    }

    @Test
    public void levelsRebuiltBySystemKeepTheirMode() {
        next(start(null));
        next(ctl.get());
        // After recreate, the fragments come back in creation order, each with its own scene.
        ctl.recreate();
        idle(0);
        StringBuilder modes = new StringBuilder();
        for (Fragment f : ctl.get().getSupportFragmentManager().getFragments()) modes.append(scene(f.getView()));
        assertTrue(modes.toString(), modes.toString().startsWith("VHR"));
    }

    @Test
    public void switchCyclesScenesWithInterstitialsAtMostEveryTwoMinutes() {
        MainActivity a = start(null);
        View button = a.findViewById(R.id.switch_button);
        // The scene does not switch while the ad dialog is showing; it advances only after the
        // looper runs.
        button.performClick(); // first press ever: an ad
        assertEquals("V", scene(a));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(0);
        assertEquals("H", scene(a));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The new scene is stored as index 1, and the button's icon now shows the round scene that
        // comes next.
        assertEquals(1, prefs.getInt("LAST_SCENE", -1));
        assertEquals(R.drawable.ic_scene_round, icon(a, R.id.switch_button));
        button.performClick(); // two switch at once
        assertEquals("R", scene(a));
        button.performClick();
        assertEquals("V", scene(a));
        button.performClick(); // the next ad
        assertEquals("V", scene(a));
        idle(0);
        assertEquals("H", scene(a));
        // An interstitial time has been recorded by now.
        assertTrue(InterstitialPrefs.getLastInterstitialTime(a) > 0);
        button.performClick();
        button.performClick();
        button.performClick(); // no ad within 2 minutes
        assertEquals("H", scene(a));
        // Moving the last interstitial to 120,001 ms ago, just over two minutes, lets the next
        // press show an ad again.
        InterstitialPrefs.setLastInterstitialTime(a, System.currentTimeMillis() - 120_001);
        button.performClick();
        assertEquals("H", scene(a));
        idle(0);
        assertEquals("R", scene(a));
    }

    @Test
    public void failedAdOpensPremiumAndSceneAdvancesAfterItReturns() {
        InterstitialAd.setFailToLoad(true);
        MainActivity a = start(null);
        next(a);
        // With the ad forced to fail, the switch opens PremiumActivity for result under code 1112.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(1112, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        // After the canceled result, the scene is still V at 450 ms and has moved on to H by 550
        // ms.
        idle(450);
        assertEquals("V", scene(a));
        idle(100);
        assertEquals("H", scene(a));
    }

    @Test
    public void lockFreezesReading() throws Exception {
        MainActivity a = start(null);
        View v = shown(a), lock = a.findViewById(R.id.lock_button);
        lock.performClick();
        assertEquals(R.drawable.locked, icon(a, R.id.lock_button));
        tilt(a, 2, -3, 9);
        // While locked, the bubble angle stays 0 and the label stays empty.
        assertEquals(0f, bubbleX(v), 0);
        assertEquals("", text(v, R.id.x_val));
        lock.performClick();
        assertEquals(R.drawable.unlocked, icon(a, R.id.lock_button));
        tilt(a, 2, -3, 9);
        assertEquals("X: 11.9°", text(v, R.id.x_val));
    }

    @Test
    public void calibrationZeroesAndStoresReading() throws Exception {
        MainActivity a = start(null);
        View v = shown(a), show = a.findViewById(R.id.showCalibrate), confirm = a.findViewById(R.id.calibrateButton);
        show.performClick();
        assertTrue(confirm.isShown());
        // If confirm is not pressed within 3.5 s it hides again, while showCalibrate stays
        // visible.
        idle(3500);
        assertFalse(confirm.isShown());
        assertTrue(show.isShown());
        show.performClick();
        tilt(a, 2, -3, 9);
        confirm.performClick();
        View toast = ShadowToast.getLatestToast().getView();
        // The toast uses a MorphView as its custom view.
        assertTrue(toast instanceof MorphView);
        assertEquals("Calibration saved", text(toast, R.id.toastMessage));
        assertFalse(confirm.isShown());
        Thread.sleep(160); // the labels follow at most every 150 ms
        tilt(a, 2, -3, 9);
        assertEquals("X: 0.0°", text(v, R.id.x_val));
        // The stored offset is the raw angle, asin(2/√94) ≈ 0.2078.
        assertEquals(Math.asin(2 / Math.sqrt(94)), prefs.getFloat("SINGLE_MEASURE_CAL_X", 0), 1e-4);

        MainActivity b = start(null); // calibrating while locked, after that earlier calibration
        tilt(b, 3, -2, 9);
        b.findViewById(R.id.lock_button).performClick();
        b.findViewById(R.id.showCalibrate).performClick();
        b.findViewById(R.id.calibrateButton).performClick();
        // Calibrating while locked stores the full (3, −2, 9) angle, asin(3/√94) ≈ 0.3146, in
        // place of the earlier offset rather than adding to it.
        assertEquals(Math.asin(3 / Math.sqrt(94)), prefs.getFloat("SINGLE_MEASURE_CAL_X", 0), 1e-4);
        b.findViewById(R.id.lock_button).performClick();
        Thread.sleep(160);
        tilt(b, 3, -2, 9);
        // Once unlocked, the same reading shows as level.
        assertEquals("X: 0.0°", text(shown(b), R.id.x_val));
    }

    @Test
    public void helpShowsOnFirstResumeUntilSwitchedOff() {
        start(new Intent(ctx, MainActivity.class));
        HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
        help.findViewById(R.id.donotshowagain_toggle).performClick();
        // The "do not show again" toggle writes NOT_SHOW_AGAIN right away.
        assertTrue(prefs.getBoolean("NOT_SHOW_AGAIN", false));
        help.findViewById(R.id.buttonOK).performClick();
        assertFalse(help.isShowing());
        // Reset clears the recorded dialogs, so a null result below means no new dialog opened.
        ShadowDialog.reset();
        start(new Intent(ctx, MainActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
        prefs.edit().putBoolean("NOT_SHOW_AGAIN", false).apply();
        // Even with NOT_SHOW_AGAIN false, the nothelp extra keeps help from opening.
        start(null); // nothelp
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void tap(MainActivity a, int id) {
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id) shadowOf(list).performItemClick(i);
        frames(a);
    }

    /** A second of frames: the drawer animates in them. */
    private static DrawerLayout frames(MainActivity a) {
        DrawerLayout drawer = a.findViewById(R.id.applib_drawer_layout);
        for (int i = 0; i < 10; i++) {
            idle(100);
            // computeScroll moves the drawer's scroller one step per 100 ms of looper time.
            drawer.computeScroll();
        }
        return drawer;
    }

    @Test
    public void sideMenuEntriesAndTheirActions() {
        // Sets the first-install time to 21 hours before now.
        prefs.edit().putLong("FIRST_INSTALL", System.currentTimeMillis() - 21 * 3600_000L).apply();
        MainActivity a = start(null);
        ((ViewGroup) a.findViewById(R.id.remove_ads_button).getParent()).getChildAt(0).performClick();
        DrawerLayout drawer = frames(a);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Bubble Level", text(drawer, R.id.applib_side_menu_header_title));
        assertEquals(R.drawable.applib_ic_level_pro_side_menu_header, icon(a, R.id.applib_side_menu_header_icon));
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        String ids = "";
        for (int i = 0; i < list.getCount(); i++) ids += list.getItemIdAtPosition(i) + " ";
        // The entries and their order are fixed, ten ids in all.
        assertEquals("895 896 910 920 930 940 1000 1010 1350 1400 ", ids);
        tap(a, 1350);
        // Entry 1350 closes the drawer and opens the help dialog.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
        tap(a, 920);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), r.intent.getComponent().getClassName());
        // The premium screen is started for result with start_source 4.
        assertEquals(4, r.intent.getIntExtra("start_source", 0));
        tap(a, 1000);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings opens with prev_acc 0, and this activity finishes.
        assertEquals(0, settings.getIntExtra("prev_acc", -1));
        assertTrue(a.isFinishing());
        // A temporary premium starting now is stored before the second activity is built.
        prefs.edit().putLong("temporary_premium_start_time", System.currentTimeMillis()).apply();
        MainActivity b = start(null);
        tap(b, 930);
        assertEquals(LaserActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void adsAreaRemoveAdsAndPremium() {
        MainActivity a = start(null);
        View ad = a.findViewById(R.id.main_layout_advert);
        assertTrue(ad.isShown());
        assertTrue(a.findViewById(R.id.advert_container).isShown());
        // The ad area is 90 dp converted to pixels, for example 90 px at density 1.
        assertEquals(Math.round(90 * a.getResources().getDisplayMetrics().density), ad.getLayoutParams().height);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The first Analytics log entry names VerticalLevel.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("VerticalLevel"));
        a.findViewById(R.id.remove_ads_button).performClick();
        // Remove ads opens an activity for result under code 1111.
        assertEquals(1111, shadowOf(a).getNextStartedActivityForResult().requestCode);
        next(a);
        a.findViewById(R.id.remove_ads_button).performClick();
        // After a scene switch, the remove-ads button starts nothing.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // With the premium purchase owned and KeepScreenOn false, the next start hides the ads,
        // hides remove-ads and clears the keep-screen-on flag.
        BillingClient.addOwnedPurchase(new Purchase("com.bubblelevel.hms.huawei.premium"));
        prefs.edit().putBoolean("KeepScreenOn", false).apply();
        MainActivity b = start(null);
        assertFalse(b.findViewById(R.id.main_layout_advert).isShown());
        assertFalse(b.findViewById(R.id.remove_ads_button).isShown());
        assertEquals(0, b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        b.findViewById(R.id.switch_button).performClick();
        // With premium, the switch goes straight to H with no ad in between.
        assertEquals("H", scene(b));
    }
}
