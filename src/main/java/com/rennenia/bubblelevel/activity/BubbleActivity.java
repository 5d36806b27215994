/*
 * Shows a bubble level on three BubbleViews driven by the accelerometer, with angle readouts,
 * locking, calibration, unit switching and a side menu to the other level screens. Each sensor
 * event is low-pass filtered, remapped to the display rotation and turned into two tilt angles
 * through SensorMath.movingAverage with 30-slot histories. The calibration offset is then
 * subtracted before the bubbles and texts are updated. Calibration is taken on the next event, or
 * at once while locked. The sensor is registered and the offsets, rotation angles and unit mode
 * are loaded on resume; the sensor is unregistered and those values are saved on pause.
 */
package com.rennenia.bubblelevel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.BubbleView;

import base.BaseActivity;
import app.common.PurchaseAvailability;
import dialogs.AboutUsDialog;
import dialogs.CalibrationToastDialog;
import dialogs.HelpDialog;
import sidemenu.SideMenuHeader;
import sidemenu.SideMenuItem;
import app.level.AngleFormatter;
import app.level.AngleUnit;
import app.level.SampleCounter;
import app.level.SensorMath;
import prefs.AppPrefs;
import purchase.PurchaseAvailabilityProvider;

public class BubbleActivity extends BaseActivity implements SensorEventListener, PurchaseAvailabilityProvider{
    private BubbleView roundBubble, verticalBubble, horizontalBubble;
    final double QUARTER_PI = Math.PI / 4;
    /**
     * While true, onSensorChanged drops events, so the tilt and the readouts freeze; onLockToggle
     * flips it.
     */
    public boolean locked = false;
    private View calibrateButton, showCalibrateButton;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private long lastUpdateTime;

    private String xAngleText;
    private String yAngleText;

    private Toast toast;
    private TextView xValueText;
    private TextView yValueText;
    /**
     * Tilt in radians, converted with Math.toDegrees for display. It holds the raw average and
     * then the calibrated value within each event.
     */
    float[] tilt = new float[]{0, 0};
    /**
     * Read once in onCreate and passed to SensorMath.remapAxes on every event, which maps sensor
     * axes to screen axes.
     */
    private int displayRotation;
    private AngleUnit unitMode = AngleUnit.DEGREE_DEC;
    /**
     * Set by saveCalibration; the next sensor event consumes it and clears it.
     */
    public boolean pendingCalibration;
    private final SampleCounter tiltSamples = new SampleCounter();
    /**
     * History buffers of 30 slots, paired with tiltSamples in the movingAverage call for the asin
     * angles.
     */
    private final float[] tiltXHistory = new float[30];
    private final float[] tiltYHistory = new float[30];
    private float magnitude = 0f;
    /**
     * Passed back as the second argument of lowPassFilter on each event and replaced by its
     * result, so it carries the filter state between events.
     */
    private float[] gravity = new float[]{0, 0, 0};
    private float[] filteredGravity = new float[]{0, 0, 0};
    /**
     * Tilt in radians captured at calibration and subtracted from each new tilt; it is saved to
     * preferences on pause and restored on resume.
     */
    private final float[] calibrationOffset = new float[]{0, 0};
    /**
     * Preference key for opting out of the calibration info dialog; the dialog receives the same
     * key.
     */
    private final String doNotShowKey = "BUBBLE_DO_NOT_SHOW";
    private long lastBackPressTime;
    private Handler handler;

    /**
     * Returns the two calibrate buttons to their idle state; posted 3500 ms after onShowCalibrate
     * and cancelled by saveCalibration.
     */
    private final Runnable restoreCalibrateRunnable = new Runnable() {
        @Override
        public void run() {
            calibrateButton.setVisibility(View.GONE);
            showCalibrateButton.setVisibility(View.VISIBLE);
        }
    };

    private final SampleCounter filteredTiltSamples = new SampleCounter();
    /**
     * Averages of the normalized gravity components rather than of angles; they feed the pitch and
     * roll atan2 results.
     */
    float[] filteredTilt = new float[]{0, 0};
    private final float[] filteredTiltXHistory = new float[30];
    private final float[] filteredTiltYHistory = new float[30];
    /**
     * Degrees from atan2 on filteredTilt, used in onSensorChanged only as calibration candidates.
     */
    double pitch = 0;
    double roll = 0;
    /**
     * Copies the latest formatted strings into the two TextViews; posted through runOnUiThread
     * from updateAngles.
     */
    private class AngleTextUpdater implements Runnable {
        @Override
        public void run() {
            xValueText.setText(getString(R.string.x_angle_val, xAngleText));
            yValueText.setText(getString(R.string.y_angle_val, yAngleText));
        }
    }

    // Near-vertical orientations use the filtered angle instead of the sensor angle.
    private double chooseAngle(double sensorAngle, double filteredAngle, double anglesTotal) {
        // Example: a pitch of 60 and a roll of -30 give a sum of 90, which exceeds 88, so the
        // atan2 angle is used; 40 and 20 give 60, so the sensor angle is kept.
        return anglesTotal > 88.0D ? filteredAngle : sensorAngle;
    }

    // Folds angles beyond +/-90 degrees back into that range.
    private float normalizeAngle(double angleDegrees) {
        // Example: 120 becomes 60, -100 becomes -80, and 45 stays 45.
        return (float)(angleDegrees < -90.0D ? -180.0D - angleDegrees : (angleDegrees > 90.0D ? 180.0D - angleDegrees : angleDegrees));
    }

    @Override
    protected void showToast(String msg, int duration) {
        // Cancelling the previous toast first keeps toasts from queuing when messages come
        // quickly, such as on repeated back presses.
        if (toast != null) toast.cancel();
        View layout = getLayoutInflater().inflate(R.layout.toast_layout, null, false);

        TextView text = layout.findViewById(R.id.toastMessage);
        text.setText(msg);

        toast = new Toast(getApplicationContext());
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    private void showCalibrationInfo() {
        // Shown by default, and skipped only once the stored flag under doNotShowKey is true.
        if(!getAppPreferences().getBoolean(doNotShowKey, false)) {
            new CalibrationToastDialog(this, getString(R.string.custom_calibration_info, getString(R.string.screen_bubble)), doNotShowKey).show();
        }
    }

    public void toggleUnitMode() {
        unitMode = AngleUnit.next(unitMode);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (locked) {
            return;
        }

        // The clone keeps the filter from holding the event's own array, which Android may reuse
        // for later events.
        gravity = SensorMath.lowPassFilter(event.values.clone(), gravity);
        filteredGravity = SensorMath.remapAxes(gravity, displayRotation);
        // Dividing by the vector length keeps the asin arguments within [-1, 1]; for example,
        // gravity (0, 4.9, 8.5) has a magnitude of about 9.8, which gives asin(0.5), or 30
        // degrees, on the second axis.
        magnitude = SensorMath.magnitude(filteredGravity);
        tilt = SensorMath.movingAverage(
                (float) Math.asin(filteredGravity[0] / magnitude),
                (float) Math.asin(filteredGravity[1] / magnitude),
                tiltSamples,
                tiltXHistory,
                tiltYHistory
        );

        // Averages the unit components themselves, with a separate counter and buffers, so this
        // average shares no history with the asin angles.
        filteredTilt = SensorMath.movingAverage(
                filteredGravity[0] / magnitude,
                filteredGravity[1] / magnitude,
                filteredTiltSamples,
                filteredTiltXHistory,
                filteredTiltYHistory
        );

        // atan2 measures the direction of the in-plane gravity component over the full circle;
        // pitch and roll use swapped, sign-changed arguments.
        pitch = Math.toDegrees(Math.atan2(filteredTilt[0] / QUARTER_PI, -filteredTilt[1] / QUARTER_PI));
        roll = Math.toDegrees(Math.atan2(filteredTilt[1] / QUARTER_PI, filteredTilt[0] / QUARTER_PI));

        // Runs only on the first event after saveCalibration, before the subtraction, so the
        // offset becomes the current uncalibrated tilt.
        if (pendingCalibration) {
            pendingCalibration = false;

            calibrationOffset[0] = this.tilt[0];
            calibrationOffset[1] = this.tilt[1];

            double pitchDeg = Math.toDegrees(this.tilt[0]);
            double rollDeg = Math.toDegrees(this.tilt[1]);
            // The sum of the absolute tilts in degrees decides, through chooseAngle, whether each
            // stored rotation angle comes from the tilt or from atan2.
            double sum = Math.abs(pitchDeg) + Math.abs(rollDeg);

            calibrationRotX = (float) chooseAngle(pitchDeg, pitch, sum);
            calibrationRotY = (float) chooseAngle(rollDeg, roll, sum);
        }

        updateAngles();
    }

    private void updateAngles() {
        // Subtracts in place, so tilt holds the raw average on entry and the calibrated value
        // afterwards; for example, a raw 0.05 rad with a 0.02 offset leaves 0.03 rad, about 1.7
        // degrees.
        this.tilt[0] = this.tilt[0] - this.calibrationOffset[0];
        this.tilt[1] = this.tilt[1] - this.calibrationOffset[1];

        double pitchDeg = Math.toDegrees(this.tilt[0]);
        double rollDeg = Math.toDegrees(this.tilt[1]);

        // The degrees are folded into +/-90 before being formatted in the current unit.
        xAngleText = AngleFormatter.getInstance(this).format(normalizeAngle(pitchDeg), unitMode);
        yAngleText = AngleFormatter.getInstance(this).format(normalizeAngle(rollDeg), unitMode);

        // The bubbles get the unfolded radians on every event, while the text updates below are
        // throttled.
        this.roundBubble.setAngles(this.tilt[0], this.tilt[1]);
        this.verticalBubble.setAngles(this.tilt[0], this.tilt[1]);
        this.horizontalBubble.setAngles(this.tilt[0], this.tilt[1]);

        // The texts refresh at most about every 150 ms. AngleTextUpdater reads the strings when it
        // runs, so it shows the newest values rather than those current at posting.
        if (System.currentTimeMillis() - lastUpdateTime > 150) {
            lastUpdateTime = System.currentTimeMillis();
            runOnUiThread(new AngleTextUpdater());
        }
    }

    public void onLockToggle(View view) {
        locked = !locked;

        ImageButton button = (ImageButton) view;
        button.setImageResource(locked ? R.drawable.locked : R.drawable.unlocked);
    }

    @Override
    protected SideMenuHeader createSideMenuHeader() {
        return new SideMenuHeader.Builder(this, R.drawable.applib_ic_level_pro_side_menu_header, R.string.app_name).build();
    }

    @Override
    protected SparseArray createSideMenuItems() {
        SparseArray sparseArray = super.createSideMenuItems();
        // Removes base item 1100 if it is present. Non-premium users then get the premium entry;
        // premium users get rate-us only when the base switch and the stored preference both allow
        // it.
        if (sparseArray.indexOfKey(1100) >= 0) {
            sparseArray.remove(1100);
        }
        if(!AppPrefs.isPremium(this))
            sparseArray.put(895, SideMenuItem.Builder.premium(this).build());
        else if(isRateUsEnabled()){
            if(AppPrefs.isRateUsAllowed(this))
                sparseArray.append(896, SideMenuItem.Builder.rateUs(this).build());
        }
        sparseArray.put(1010, createMenuItem(R.drawable.ico_yt_small, R.string.goto_yt_msg));
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_bubblelevel);
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.screen_bubble));
        // Bolds the whole label of this screen's own entry.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Keys must match the cases in onSideMenuItemClicked. 920 is this screen, with a styled
        // label and no case, so selecting it only runs the base handler.
        sparseArray.append(910, new SideMenuItem.Builder(this, R.drawable.ic_simplelevel, R.string.screen_simple).build());
        sparseArray.append(920, new SideMenuItem.Builder(icon, text).setColor(0xff9ccd66).build());
        sparseArray.append(930, new SideMenuItem.Builder(this, R.drawable.ic_laserlevel, R.string.screen_laser).setColor(0xffe77373).build());
        sparseArray.append(940, new SideMenuItem.Builder(this, R.drawable.ic_clinometer, R.string.screen_clino).setColor(0xff41b4e7).setHighlighted(true).build());
        sparseArray.append(1350, new SideMenuItem.Builder(this, R.drawable.ic_help, R.string.help).build());
        return sparseArray;
    }

    @Override
    protected void onSideMenuItemClicked(int id) {
        // The base handler runs first for every id, including those this switch ignores.
        super.onSideMenuItemClicked(id);
        switch (id){
            case 895:
                // The result returns under 1111 to onActivityResult, where result code 27 calls
                // onPremiumPurchased.
                startActivityForResult(new Intent(this, PremiumActivity.class).putExtra("start_source", 7), 1111);
                break;
            case 896:
                // The source tag gains a suffix for premium users, giving SIDEMENU_PREMIUM.
                showRateUsDialog("SIDEMENU"+(AppPrefs.isPremium(this)?"_PREMIUM":""));
                break;
            case 910:
                startActivity(new Intent(this, MainActivity.class).putExtra("nothelp", true));
                // finish() after each screen switch closes this screen instead of leaving it
                // beneath the new one.
                finish();
                break;
            case 930:
                startActivity(new Intent(this, LaserActivity.class));
                finish();
                break;
            case 940:
                startActivity(new Intent(this, ClinometerActivity.class));
                finish();
                break;
            case 1000:
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("prev_acc", 1);
                startActivity(intent);
                finish();
            break;
            case 1010:
                try {
                    openUrl("https://www.youtube.com/watch?v=A2GQlTx4aFs&t=28");
                } catch (Exception ignored) {}
                break;
            case 1350:
                new HelpDialog(this, 1).show();
                break;
                // Ids not added in createSideMenuItems, such as 1000 and 1400, act only if the base
                // list supplies them.
                case 1400:
                new AboutUsDialog(this).show();
                break;
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected boolean isSideMenuEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 1111 is handled here, and any result code other than 27 under it is ignored; other
        // request codes go to the base class.
        if(requestCode == 1111) {
            switch (resultCode) {
                case 27:
                    onPremiumPurchased();
                    break;
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms open MainActivity and close this screen; a single press only
        // records the time and shows a hint.
        if(System.currentTimeMillis() - lastBackPressTime < 2000){
            startActivity(new Intent(this, MainActivity.class).putExtra("nothelp", true));
            super.onBackPressed();
        } else{
            lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.back_press_to_menu), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createWithWindowFlags(savedInstanceState, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_bubble_level);

        roundBubble = findViewById(R.id.round);
        verticalBubble = findViewById(R.id.vertical);
        horizontalBubble = findViewById(R.id.horizontal);

        // The rotation is read only here, so remapping keeps this value for the activity's
        // lifetime.
        displayRotation = getWindowManager().getDefaultDisplay().getRotation();

        xValueText = findViewById(R.id.x_val);
        yValueText = findViewById(R.id.y_val);

        showCalibrateButton = findViewById(R.id.showCalibrate);
        calibrateButton = findViewById(R.id.calibrateButton);

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalibration();
            }
        });
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Created on the main thread, so it posts the calibrate-button timeout to the main looper.
        handler = new Handler();
    }
    /**
     * Degrees chosen through chooseAngle at calibration and persisted alongside the offset.
     */
    float calibrationRotX = 0;
    float calibrationRotY = 0;
    private void saveCalibration() {
        // When locked no new events arrive, so the frozen tilt is applied right away; otherwise
        // the next event takes it. The frozen tilt already has the old offset subtracted, so it is
        // added back.
        if (locked) {
            tilt[0] += calibrationOffset[0];
            tilt[1] += calibrationOffset[1];
            calibrationOffset[0] = tilt[0];
            calibrationOffset[1] = tilt[1];
            updateAngles();
        } else {
            pendingCalibration = true;
        }

        // Cancels the pending timeout, because the buttons are reset here already.
        handler.removeCallbacks(restoreCalibrateRunnable);
        calibrateButton.setVisibility(View.GONE);
        showCalibrateButton.setVisibility(View.VISIBLE);

        showToast(getString(R.string.calibration_saved), Toast.LENGTH_LONG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering stops sensor delivery while paused; onResume registers the listener again.
        sensorManager.unregisterListener(this);

        SharedPreferences.Editor prefs = AppPrefs.getPreferences(this).edit();
        prefs.putFloat("CALIB_X", calibrationOffset[0]);
        prefs.putFloat("CALIB_Y", calibrationOffset[1]);
        prefs.putFloat("CALIB_ROT_X", calibrationRotX);
        prefs.putFloat("CALIB_ROT_Y", calibrationRotY);
        prefs.putInt("BUBBLE_UNIT_MODE", unitMode.getValue());
        // apply writes asynchronously, so the pause does not wait for disk.
        prefs.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(AppPrefs.getPreferences(this).getBoolean("KeepScreenOn", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        // Offsets default to zero, meaning no calibration; the rotation angles fall back to their
        // current values.
        calibrationOffset[0] = AppPrefs.getPreferences(this).getFloat("CALIB_X", 0.0f);
        calibrationOffset[1] = AppPrefs.getPreferences(this).getFloat("CALIB_Y", 0.0f);
        calibrationRotX = AppPrefs.getPreferences(this).getFloat("CALIB_ROT_X", calibrationRotX);
        calibrationRotY = AppPrefs.getPreferences(this).getFloat("CALIB_ROT_Y", calibrationRotY);
        // Reads the integer stored from unitMode.getValue() in onPause, or 0 when absent, and
        // AngleUnit.fromValue maps it back.
        unitMode = AngleUnit.fromValue(AppPrefs.getPreferences(this).getInt("BUBBLE_UNIT_MODE", 0));

        // ico_degrees remains for any unit without a case here.
        int iconRes = R.drawable.ico_degrees;
        switch (unitMode) {
            case DEGREE_DEC:
                iconRes = R.drawable.ico_degrees_dec;
                break;
            case PERCENT:
                iconRes = R.drawable.ico_percent;
                break;
            case PERCENT_DEC:
                iconRes = R.drawable.ico_percent_dec;
                break;
        }
        ImageView modeButton = findViewById(R.id.blubble_mode_button);
        modeButton.setImageResource(iconRes);

        // The info dialog appears only when both offsets are nonzero, so an offset of exactly zero
        // on either axis skips it.
        if(calibrationOffset[0] != 0 && calibrationOffset[1] != 0) {
            showCalibrationInfo();
        }
    }

    public void onToggleUnit(View view) {
        toggleUnitMode();

        // Uses the same icon mapping as onResume. The cycle order comes from AngleUnit.next, and
        // the new mode is saved in onPause.
        ImageView toggleUnitButton = (ImageView)view;
        int iconRes = R.drawable.ico_degrees;
        switch (unitMode) {
            case DEGREE_DEC:
                iconRes = R.drawable.ico_degrees_dec;
                break;
            case PERCENT:
                iconRes = R.drawable.ico_percent;
                break;
            case PERCENT_DEC:
                iconRes = R.drawable.ico_percent_dec;
                break;
        }
        toggleUnitButton.setImageResource(iconRes);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * The confirm button stays visible for 3.5 s. Tapping it calls saveCalibration; otherwise
     * restoreCalibrateRunnable hides it again.
     */
    public void onShowCalibrate(View view) {
        calibrateButton.setVisibility(View.VISIBLE);
        showCalibrateButton.setVisibility(View.GONE);
        showToast(getString(R.string.calibration_confirm), Toast.LENGTH_LONG);

        handler.postDelayed(restoreCalibrateRunnable, 3500);
    }

    @Override
    public PurchaseAvailability getPurchaseAvailability() {
        return super.getPurchaseAvailability();
    }
}
