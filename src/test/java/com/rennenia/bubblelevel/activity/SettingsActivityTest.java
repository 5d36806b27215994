/*
 * Drives SettingsActivity: opening it from each screen's side menu, the preferences shown, the
 * keep-screen-on switch, resetting every calibration value, switching to Polish, and returning to
 * the calling screen. Helpers locate the preference fragment in the activity's content container
 * and click rows by their visible titles. Locale changes are global, so tearDown restores
 * LocaleHelper and the JVM default locale.
 */
package com.rennenia.bubblelevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rennenia.bubblelevel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import app.common.LocaleHelper;
import prefs.AppPrefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * All 23 calibration keys the reset must zero; the test writes 1.5 to each so both outcomes
     * are visible.
     */
    private static final String[] CALIBRATION_KEYS = {"SINGLE_MEASURE_CAL_X", "SINGLE_MEASURE_CAL_Y",
            "SINGLE_MEASURE_CAL_ROT_X", "SINGLE_MEASURE_CAL_ROT_Y", "HORIZONTAL_CALIB_X", "HORIZONTAL_CALIB_Y",
            "HORIZONTAL_INV_CALIB_X", "HORIZONTAL_INV_CALIB_Y", "HORIZONTAL_CALIB_ROT_X", "HORIZONTAL_CALIB_ROT_Y",
            "HORIZONTAL_INV_CALIB_ROT_X", "HORIZONTAL_INV_CALIB_ROT_Y", "DOUBLE_CALIB_X", "DOUBLE_CALIB_Y",
            "DOUBLE_CALIB_ROT_X", "DOUBLE_CALIB_ROT_Y", "CALIB_X", "CALIB_Y", "CALIB_ROT_X", "CALIB_ROT_Y",
            "CALIB_ANGLE", "CLINO_CALIB_X", "CLINO_CALIB_Y"};
    /**
     * Captured when the test instance is created, before any test changes the default.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void tearDown() {
        LocaleHelper.setCurrentLocale(null);
        Locale.setDefault(defaultLocale);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps entry 1000 of the screen's side menu and returns the intent it starts. */
    private static Intent openSettingsFromMenu(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ListView menu = activity.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == 1000)
                menu.performItemClick(null, i, 1000);
        }
        idle();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static PreferenceFragmentCompat fragment(Activity settings) {
        return (PreferenceFragmentCompat) ((SettingsActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.applib_activity_content);
    }

    /**
     * Only rows currently laid out as children are searched, so a row scrolled off screen fails
     * the test with its title.
     */
    private static void clickRow(Activity settings, int titleRes) {
        RecyclerView list = fragment(settings).getListView();
        String title = settings.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no row " + title);
    }

    private static boolean keepsScreenOn(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void openedFromSideMenuShowsTitledScreenWithUpArrowAndPreferences() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                openSettingsFromMenu(MainActivity.class)).setup().get();
        idle();
        ActionBar bar = settings.getSupportActionBar();
        assertEquals("Settings", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragmentCompat f = fragment(settings);
        assertNotNull(f.findPreference("KeepScreenOn"));
        assertNotNull(f.findPreference("CALIBRATION_RESET"));
        assertNotNull(f.findPreference("locale"));
        // The preference list must have an opaque light grey background.
        assertEquals(0xfff2f2f2, ((ColorDrawable) f.getListView().getBackground()).getColor());
    }

    @Test
    public void keepScreenOnSwitchAppliesAtOnceAndOnEveryResume() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        SettingsActivity settings = controller.get();
        clickRow(settings, R.string.pref_keep_screen_on_title);
        // The default true means the key must really be stored as false; the first click turns the
        // switch off.
        assertFalse(AppPrefs.getPreferences(settings).getBoolean("KeepScreenOn", true));
        assertFalse(keepsScreenOn(settings));
        // A newly built MainActivity reads the same setting, so it must not keep the screen on
        // either.
        assertFalse(keepsScreenOn(Robolectric.buildActivity(MainActivity.class).setup().get()));

        clickRow(settings, R.string.pref_keep_screen_on_title);
        assertTrue(keepsScreenOn(settings));
        // Clearing the flag by hand and then pausing and resuming shows that onResume applies the
        // setting again.
        settings.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().resume();
        assertTrue(keepsScreenOn(settings));
        assertTrue(keepsScreenOn(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void calibrationResetAsksThenZeroesEveryKeyOrChangesNothing() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SharedPreferences prefs = AppPrefs.getPreferences(settings);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : CALIBRATION_KEYS) editor.putFloat(key, 1.5f);
        editor.commit();

        clickRow(settings, R.string.pref_calibration_reset_title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The negative button must keep every value at 1.5 and show no toast.
        for (String key : CALIBRATION_KEYS) assertEquals(key, 1.5f, prefs.getFloat(key, 0), 0);
        assertNull(ShadowToast.getLatestToast());

        clickRow(settings, R.string.pref_calibration_reset_title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The default 1 makes a missing key fail, so the reset must write 0 for every key, not
        // remove it.
        for (String key : CALIBRATION_KEYS) assertEquals(key, 0f, prefs.getFloat(key, 1), 0);
        assertEquals("Calibration reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingPolishStoresItAndTranslatesTheScreen() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        ListPreference list = fragment(controller.get()).findPreference("locale");
        // The language list offers exactly English and Polski, so index 1 below is Polish.
        assertArrayEquals(new CharSequence[]{"English", "Polski"}, list.getEntries());
        clickRow(controller.get(), R.string.pref_language_title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        idle();

        assertEquals("pl", AppPrefs.getLocale(controller.get()));
        // The activity is fetched again from the controller, since changing the language can
        // recreate it.
        SettingsActivity settings = controller.get();
        assertEquals("Ustawienia", settings.getSupportActionBar().getTitle().toString());
        assertEquals("Polski", fragment(settings).findPreference("locale").getSummary().toString());
        RecyclerView rows = fragment(settings).getListView();
        // The first row is keep-screen-on, now titled in Polish.
        assertEquals("Nie wygaszaj ekranu",
                ((TextView) rows.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void backAndUpReturnToTheScreenNamedByPrevAcc() {
        // The array order must match prev_acc: each screen index from 0 to 3 is checked against
        // the extra it sends.
        Class<?>[] screens = {MainActivity.class, BubbleActivity.class, ClinometerActivity.class, LaserActivity.class};
        for (int prev = 0; prev < screens.length; prev++) {
            @SuppressWarnings("unchecked")
            Intent intent = openSettingsFromMenu((Class<? extends Activity>) screens[prev]);
            assertEquals(prev, intent.getIntExtra("prev_acc", -1));
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            // Even indices leave with Back and odd ones with the Up arrow, so both exits are
            // covered across the four screens.
            if (prev % 2 == 0) settings.onBackPressed();
            else shadowOf(settings).clickMenuItem(android.R.id.home);
            assertTrue(settings.isFinishing());
            Intent back = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[prev].getName(), back.getComponent().getClassName());
            // Only the return to MainActivity, index 0, carries "nothelp" as true.
            assertEquals(prev == 0, back.getBooleanExtra("nothelp", false));
        }
    }
}
