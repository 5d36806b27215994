/*
 * Hosts the settings screen. The activity places a SettingsFragment into its content container,
 * keeps the window's keep-screen-on flag in line with the "KeepScreenOn" preference, and on back
 * finishes and starts the screen chosen by the "prev_acc" extra. The fragment loads its
 * preferences from pref_general and wires three of them. Toggling KeepScreenOn changes the window
 * flag at once. Tapping CALIBRATION_RESET opens a confirm dialog whose callback zeroes the stored
 * calibration values. Choosing a locale stores it through AppPrefs and asks the host BaseActivity
 * to apply it and refresh its views.
 */
package com.rennenia.bubblelevel.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.Preference;

import com.rennenia.bubblelevel.R;

import base.BaseActivity;
import dialogs.ResetConfirmDialogBuilder;
import prefs.AppPrefs;

public class SettingsActivity extends BaseActivity {

    /**
     * Values 1, 2 and 3 lead back to the bubble, clinometer and laser screens; 0, the default when
     * the extra is absent, or any other value leads to MainActivity.
     */
    private int previousScreen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, 0, 0, 0);
        setupActionBar();
        // replace removes any fragment already in the container, including one restored after
        // recreation, so only one SettingsFragment is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.applib_activity_content, new SettingsFragment()).commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.applib_sidemenu_settings_button));
        }
        previousScreen = getIntent().getIntExtra("prev_acc", 0);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the flag follows the stored preference each time the screen
        // comes back to the front.
        if (AppPrefs.getPreferences(this).getBoolean("KeepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Set up the {@link ActionBar}, if it is present.
     */
    private void setupActionBar() {
        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The settings activity finishes and a fresh instance of the earlier screen is started,
        // rather than returning to one on the back stack. For example, prev_acc 2 starts
        // ClinometerActivity, and a missing extra starts MainActivity with "nothelp" set to true.
        finish();
        switch (previousScreen) {
            case 1:
                startActivity(new Intent(this, BubbleActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, ClinometerActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, LaserActivity.class));
                break;
            default:
                startActivity(new Intent(this, MainActivity.class).putExtra("nothelp", true));
                break;
        }
    }

    /**
     * Handed to ResetConfirmDialogBuilder; the fragment's instance runs resetCalibration from
     * onConfirm.
     */
    public interface ResetCallback {
        void onConfirm();
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceClickListener{

        private final ResetCallback resetCallback = new ResetCallback() {
            @Override
            public void onConfirm() {
                resetCalibration();
            }
        };

        /**
         * Writes 0.0f to all 23 calibration keys in a single editor and commits it with apply,
         * which writes in the background, then shows a toast. When the fragment is detached,
         * nothing is written and no toast appears.
         */
        private void resetCalibration() {
            if (getActivity() != null) {
                SharedPreferences sp = AppPrefs.getPreferences(getActivity());
                SharedPreferences.Editor spe = sp.edit();
                spe.putFloat("SINGLE_MEASURE_CAL_X", 0.0f);
                spe.putFloat("SINGLE_MEASURE_CAL_Y", 0.0f);
                spe.putFloat("SINGLE_MEASURE_CAL_ROT_X", 0.0f);
                spe.putFloat("SINGLE_MEASURE_CAL_ROT_Y", 0.0f);
                spe.putFloat("HORIZONTAL_CALIB_X", 0.0f);
                spe.putFloat("HORIZONTAL_CALIB_Y", 0.0f);
                spe.putFloat("HORIZONTAL_INV_CALIB_X", 0.0f);
                spe.putFloat("HORIZONTAL_INV_CALIB_Y", 0.0f);
                spe.putFloat("HORIZONTAL_CALIB_ROT_X", 0.0f);
                spe.putFloat("HORIZONTAL_CALIB_ROT_Y", 0.0f);
                spe.putFloat("HORIZONTAL_INV_CALIB_ROT_X", 0.0f);
                spe.putFloat("HORIZONTAL_INV_CALIB_ROT_Y", 0.0f);
                spe.putFloat("DOUBLE_CALIB_X", 0.0f);
                spe.putFloat("DOUBLE_CALIB_Y", 0.0f);
                spe.putFloat("DOUBLE_CALIB_ROT_X", 0.0f);
                spe.putFloat("DOUBLE_CALIB_ROT_Y", 0.0f);
                spe.putFloat("CALIB_X", 0.0f);
                spe.putFloat("CALIB_Y", 0.0f);
                spe.putFloat("CALIB_ROT_X", 0.0f);
                spe.putFloat("CALIB_ROT_Y", 0.0f);
                spe.putFloat("CALIB_ANGLE", 0.0f);
                spe.putFloat("CLINO_CALIB_X", 0.0f);
                spe.putFloat("CLINO_CALIB_Y", 0.0f);
                spe.apply();
                Toast.makeText(getActivity().getApplicationContext(), R.string.calibration_restarted, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Does the same as the activity's onResume, but straight away, so the change takes effect
         * without leaving the screen.
         */
        private void setKeepScreenOn(boolean isChecked) {
            if (getActivity() != null) {
                if (isChecked) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_general);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();
            // Only the reset key is handled, and only by opening the confirm dialog; the values
            // stay unchanged until the user confirms.
            if ("CALIBRATION_RESET".equals(key)) {
                new ResetConfirmDialogBuilder(getContext(), resetCallback).create().show();
            }
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this call the fragment would not receive the up-arrow item in
            // onOptionsItemSelected.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            // The up arrow goes through the activity's onBackPressed, so up and back both use the
            // previousScreen route.
            if (itemId == android.R.id.home && getActivity() != null) {
                getActivity().onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // findPreference returns null for a key missing from the XML, and in that case no
            // listener is attached.
            Preference keepScreenOn = findPreference("KeepScreenOn");
            if (keepScreenOn != null) {
                keepScreenOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true lets the preference store the new value as well as apply
                        // the flag.
                        setKeepScreenOn((boolean) newValue);
                        return true;
                    }
                });
            }

            Preference restartCalibration = findPreference("CALIBRATION_RESET");
            if (restartCalibration != null) {
                restartCalibration.setOnPreferenceClickListener(this);
            }

            Preference languageSelect = findPreference("locale");
            if (languageSelect != null) {
                languageSelect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The chosen locale is stored through AppPrefs; the host is then cast to
                        // BaseActivity to apply it and redraw.
                        AppPrefs.setLocale(getContext(), newValue.toString());
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).applyLocale();
                            ((BaseActivity) getActivity()).refreshViews();
                        }
                        // Returning false tells the preference framework not to store the new
                        // value itself, so AppPrefs.setLocale above is where it is saved.
                        return false;
                    }
                });
            }
            // getListView is the list that shows the preferences; it is given a fixed light grey
            // background.
            View v = getListView();
            if (v != null) {
                v.setBackgroundColor(Color.parseColor("#f2f2f2"));
            }
        }
    }

}
