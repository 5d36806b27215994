/*
 * Drives a bubble level from accelerometer events in one of three modes, each with its own layout
 * and its own stored calibration keys. onSensorChanged filters and remaps each reading, derives
 * roll and pitch with asin, and smooths them over 30-entry histories. It then hands them to
 * updateAngles, which subtracts the calibration offsets, moves the bubble and pushes throttled
 * label updates onto the UI thread. calibrate takes its offset from the next event, or at once
 * while paused, and persists it through AppPrefs; onViewCreated must run first, since it binds the
 * views and loads the stored offsets.
 */
package app.ui;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.BubbleView;

import app.level.AngleFormatter;
import app.level.AngleUnit;
import app.level.SampleCounter;
import app.level.SensorMath;

import prefs.AppPrefs;

/**
 * Fragment showing a bubble level in vertical, horizontal or round mode.
 */
public class BubbleLevelFragment extends Fragment implements SensorEventListener {

    private static final double QUARTER_PI = Math.PI / 4;

    /**
     * @return the alternative angle when the total tilt exceeds 88 degrees, otherwise the angle itself
     */
    private double pickAngle(double angle, double steepAngle, double anglesTotal) {
        // Example: x = 60 and y = 35 give a total of 95, so the atan2-based angle is returned; x =
        // 10 and y = 5 give 15, so the asin-based angle itself is returned.
        if (anglesTotal > 88) {
            return steepAngle;
        }
        return angle;
    }

    // Fold an angle in degrees into the range -90 - 90 deg
    private float wrapAngle(double a) {
        // Example: 120 becomes 60 and -135 becomes -45; values already within -90 to 90 pass
        // through unchanged.
        if (a < -90) {
            return (float) (-180 - a);
        } else if (a > 90) {
            return (float) (180 - a);
        } else {
            return (float) a;
        }
    }


    public enum Mode {
        Vertical,
        Horizontal,
        Round
    }

    private BubbleView bubbleView;

    private TextView xValueView;
    private TextView yValueView;

    private Mode mode = Mode.Vertical;

    /**
     * Smoothed roll and pitch in radians; updateAngles subtracts the calibration from this array
     * in place, so after each event it holds calibrated values.
     */
    float[] tiltAngles = {0, 0};
    /**
     * Smoothed gravity x and y, each divided by the magnitude, used only for the atan2 angles.
     */
    float[] filteredAngles = {0, 0};

    private String xAngleText;
    private String yAngleText;

    private final AngleUnit unit = AngleUnit.DEGREE_DEC; // Degrees decimal

    private int screenRotation = 0;
    private boolean calibratePending;
    private boolean paused;
    private long lastUpdateTime;

    private float magnitude = 0;
    private float[] accelFiltered = {0, 0, 0};
    private float[] gravity = {0, 0, 0};

    /**
     * Zero offsets in radians for roll and pitch, subtracted in updateAngles and loaded from or
     * saved to preferences under keys chosen by the mode.
     */
    private final float[] calibration = {0, 0};

    private final SampleCounter tiltSamples = new SampleCounter();
    private final SampleCounter projectionSamples = new SampleCounter();

    /**
     * Histories of 30 entries each, passed with the two SampleCounters to
     * SensorMath.movingAverage.
     */
    private final float[] rollHistory = new float[30];
    private final float[] pitchHistory = new float[30];
    private final float[] projectionXHistory = new float[30];
    private final float[] projectionYHistory = new float[30];

    /**
     * True while the horizontal view is shown turned over; it selects the inverted calibration
     * keys and negates the bubble's Y angle.
     */
    private boolean inverted = false;

    private View container;

    // Tilt angles in degrees computed with atan2 from the filtered projection
    double rollDeg = 0;
    double pitchDeg = 0;
    /**
     * Angles in degrees stored with the calibration: the asin-based angle or, past 88 degrees of
     * total tilt, the atan2-based one.
     */
    float calibRotX = 0;
    float calibRotY = 0;

    /**
     * mode and rotation are also kept as arguments, so an instance the system rebuilds with the
     * default constructor gets them back in onCreateView.
     */
    public static BubbleLevelFragment newInstance(Mode mode, int screenRotation) {
        BubbleLevelFragment fragment = new BubbleLevelFragment();
        fragment.mode = mode;
        fragment.screenRotation = screenRotation;
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        args.putInt("screenRotation", screenRotation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mode = (Mode) getArguments().getSerializable("mode");
            screenRotation = getArguments().getInt("screenRotation");
        }
        int layoutId;
        switch (mode) {
            case Horizontal:
                layoutId = R.layout.fragment_horizontal_bubble;
                break;
            case Round:
                layoutId = R.layout.fragment_round_bubble;
                break;
            default:
                layoutId = R.layout.fragment_vertical_bubble;
        }
        return inflater.inflate(layoutId, viewGroup, false);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Events that arrive before onViewCreated has bound the views, or after the fragment is
        // detached, are dropped, because bubbleView and container are needed below.
        if (!isAdded() || bubbleView == null) {
            return;
        }
        // While paused, the filter state and histories stay untouched, so tiltAngles keeps the
        // last calibrated values that calibrate works from.
        if (paused) {
            return;
        }
        // Apply low-pass filter
        accelFiltered = SensorMath.lowPassFilter(sensorEvent.values.clone(), accelFiltered);
        // Align X,Y with the screen rotation
        gravity = SensorMath.remapAxes(accelFiltered, screenRotation);
        // If the magnitude is zero, the ratios below become NaN or infinite and asin returns NaN.
        magnitude = SensorMath.magnitude(gravity);

        // Compute roll and pitch angles
        float roll = (float) Math.asin(gravity[0] / magnitude);
        // Example: gravity (4.9, 0, 8.49) with magnitude 9.8 gives roll = asin(0.5), about 0.524
        // rad or 30 degrees, and pitch 0; both stay in radians here.
        float pitch = (float) Math.asin(gravity[1] / magnitude);

        // Smoothed tilt angles
        tiltAngles = SensorMath.movingAverage(roll, pitch, tiltSamples, rollHistory, pitchHistory);

        // The filtered (X-Y) plane project coordinates
        filteredAngles = SensorMath.movingAverage(gravity[0] / magnitude, gravity[1] / magnitude,
                projectionSamples, projectionXHistory, projectionYHistory);

        // Dividing both atan2 arguments by the same positive constant leaves the angle unchanged.
        // Example: filtered (0.5, 0.5) gives rollDeg = atan2(0.5, -0.5) = 135 and pitchDeg =
        // atan2(0.5, 0.5) = 45.
        rollDeg = Math.toDegrees(Math.atan2(filteredAngles[0] / QUARTER_PI, -(filteredAngles[1] / QUARTER_PI)));
        pitchDeg = Math.toDegrees(Math.atan2(filteredAngles[1] / QUARTER_PI, filteredAngles[0] / QUARTER_PI));

        // The offset is captured before updateAngles subtracts it, so the current pose then reads
        // zero. Example: tiltAngles (0.02, -0.01) become the offsets and the displayed angles go
        // to (0, 0).
        if (calibratePending) {
            calibratePending = false;

            calibration[0] = tiltAngles[0];
            calibration[1] = tiltAngles[1];

            final double x = Math.toDegrees(tiltAngles[0]);
            final double y = Math.toDegrees(tiltAngles[1]);

            final double anglesTotal = Math.abs(x) + Math.abs(y);

            calibRotX = (float) pickAngle(x, rollDeg, anglesTotal);
            calibRotY = (float) pickAngle(y, pitchDeg, anglesTotal);

            saveCalibration();
        }
        // Flip the horizontal view when the device is turned over
        if (mode == Mode.Horizontal) {
            final double threshold = 0.0523599;    // ~ 3 degrees
            // Flipping uses the unsmoothed roll with a band from -3 to +3 degrees; inside the band
            // the orientation stays as it is, so a device lying near level does not flip back and
            // forth, and each flip reloads that orientation's calibration.
            if (inverted && roll < -threshold) {
                inverted = false;
                container.setRotation(0);
                loadCalibration();
            } else if (!inverted && roll > threshold) {
                inverted = true;
                container.setRotation(180);
                loadCalibration();
            }
        }
        updateAngles();
    }

    /**
     * Reads xAngleText and yAngleText when it runs on the UI thread, so it shows the latest
     * strings rather than those current at posting time; the null checks cover layouts that lack a
     * view.
     */
    private class AngleTextUpdater implements Runnable {
        @Override
        public void run() {
            if (xValueView != null) {
                xValueView.setText(getString(R.string.x_angle_val, xAngleText));
            }
            if (yValueView != null) {
                yValueView.setText(getString(R.string.y_angle_val, yAngleText));
            }
        }
    }

    /**
     * Applies the calibration, moves the bubble and updates the angle labels.
     */
    private void updateAngles() {
        // Apply zero-offset calibration
        tiltAngles[0] -= calibration[0];
        // The offsets are subtracted on every call; the paused path of calibrate adds the old ones
        // back first so they are not taken twice.
        tiltAngles[1] -= calibration[1];

        if (bubbleView != null) {
            // Only the bubble gets the negated Y while turned over; the labels below use the
            // unflipped values.
            if (mode == Mode.Horizontal && inverted) {
                bubbleView.setAngles(tiltAngles[0], -tiltAngles[1]);
            } else {
                bubbleView.setAngles(tiltAngles[0], tiltAngles[1]);
            }
        }
        // normalize tilt angles in range -90 - 90 deg
        xAngleText = AngleFormatter.getInstance(getContext()).format(wrapAngle(Math.toDegrees(tiltAngles[0])), unit);
        yAngleText = AngleFormatter.getInstance(getContext()).format(wrapAngle(Math.toDegrees(tiltAngles[1])), unit);

        // Labels are formatted on every event but pushed at most once per 150 ms. Example: with
        // events every 20 ms, a push happens at 160 ms after the last one, about every eighth
        // event.
        if (getActivity() != null && (System.currentTimeMillis() - lastUpdateTime > 150)) {
            lastUpdateTime = System.currentTimeMillis();
            getActivity().runOnUiThread(new AngleTextUpdater());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bubbleView = view.findViewById(R.id.bubbleView);
        xValueView = view.findViewById(R.id.x_val);
        yValueView = view.findViewById(R.id.y_val);
        container = view.findViewById(R.id.container_layout);

        // Loading here, once the views exist, sets the offsets for the mode read in onCreateView
        // before the first sensor event is processed.
        loadCalibration(); // apply the stored calibration

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads the stored calibration for the current mode.
     */
    private void loadCalibration() {
        SharedPreferences sharedPreferences = AppPrefs.getPreferences(getContext());
        switch (mode) {
            case Vertical:
                // Each getFloat defaults to the current value, so a missing key leaves the
                // in-memory offset as it is.
                calibration[0] = sharedPreferences.getFloat("SINGLE_MEASURE_CAL_X", calibration[0]);
                calibration[1] = sharedPreferences.getFloat("SINGLE_MEASURE_CAL_Y", calibration[1]);
                calibRotX = sharedPreferences.getFloat("SINGLE_MEASURE_CAL_ROT_X", calibRotX);
                calibRotY = sharedPreferences.getFloat("SINGLE_MEASURE_CAL_ROT_Y", calibRotY);
                break;
            case Horizontal:
                // Horizontal mode keeps separate keys for the normal and inverted orientation,
                // and each flip reloads them.
                calibration[0] = sharedPreferences.getFloat(inverted ? "HORIZONTAL_INV_CALIB_X" : "HORIZONTAL_CALIB_X", calibration[0]);
                calibration[1] = sharedPreferences.getFloat(inverted ? "HORIZONTAL_INV_CALIB_Y" : "HORIZONTAL_CALIB_Y", calibration[1]);
                calibRotX = sharedPreferences.getFloat(inverted ? "HORIZONTAL_INV_CALIB_ROT_X" : "HORIZONTAL_CALIB_ROT_X", calibRotX);
                calibRotY = sharedPreferences.getFloat(inverted ? "HORIZONTAL_INV_CALIB_ROT_Y" : "HORIZONTAL_CALIB_ROT_Y", calibRotY);
                break;
            case Round:
                calibration[0] = sharedPreferences.getFloat("DOUBLE_CALIB_X", calibration[0]);
                calibration[1] = sharedPreferences.getFloat("DOUBLE_CALIB_Y", calibration[1]);
                calibRotX = sharedPreferences.getFloat("DOUBLE_CALIB_ROT_X", calibRotX);
                calibRotY = sharedPreferences.getFloat("DOUBLE_CALIB_ROT_Y", calibRotY);
                break;
        }
    }

    // Calibrate now when paused, otherwise on the next sensor event
    public void calibrate() {
        // No sensor events are processed while paused, so the offset is captured from the last
        // values right away. They already have the old calibration subtracted, so it is added back.
        if (paused) {
            tiltAngles[0] += calibration[0];
            tiltAngles[1] += calibration[1];
            calibration[0] = tiltAngles[0];
            calibration[1] = tiltAngles[1];
            updateAngles();
            saveCalibration();
        } else {
            calibratePending = true;
        }
    }

    /**
     * Save last calibration on AppPrefs
     */
    private void saveCalibration() {
        // Keys mirror loadCalibration; in horizontal mode, inverted selects which set of keys is
        // written, so each orientation keeps its own offsets.
        SharedPreferences.Editor editor = AppPrefs.getPreferences(getContext()).edit();
        switch (mode) {
            case Vertical:
                editor.putFloat("SINGLE_MEASURE_CAL_X", calibration[0]);
                editor.putFloat("SINGLE_MEASURE_CAL_Y", calibration[1]);
                editor.putFloat("SINGLE_MEASURE_CAL_ROT_X", calibRotX);
                editor.putFloat("SINGLE_MEASURE_CAL_ROT_Y", calibRotY);
                break;
            case Horizontal:
                editor.putFloat(inverted ? "HORIZONTAL_INV_CALIB_X" : "HORIZONTAL_CALIB_X", calibration[0]);
                editor.putFloat(inverted ? "HORIZONTAL_INV_CALIB_Y" : "HORIZONTAL_CALIB_Y", calibration[1]);
                editor.putFloat(inverted ? "HORIZONTAL_INV_CALIB_ROT_X" : "HORIZONTAL_CALIB_ROT_X", calibRotX);
                editor.putFloat(inverted ? "HORIZONTAL_INV_CALIB_ROT_Y" : "HORIZONTAL_CALIB_ROT_Y", calibRotY);
                break;
            case Round:
                editor.putFloat("DOUBLE_CALIB_X", calibration[0]);
                editor.putFloat("DOUBLE_CALIB_Y", calibration[1]);
                editor.putFloat("DOUBLE_CALIB_ROT_X", calibRotX);
                editor.putFloat("DOUBLE_CALIB_ROT_Y", calibRotY);
                break;
        }
        // apply updates the in-memory preferences at once and writes to storage in the background,
        // so the caller is not blocked.
        editor.apply();
    }

    /**
     * Whether sensor updates are paused.
     */
    public boolean isPaused() {
        return paused;
    }

    public void togglePaused() {
        // While true, onSensorChanged ignores events and calibrate takes its offset at once
        // instead of waiting for the next event.
        paused = !paused;
    }
}
