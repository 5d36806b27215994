/*
 * Draws a red line through a draggable pivot at an angle taken from the accelerometer. Each sensor
 * event is low-pass filtered, remapped to the screen's rotation, turned into a heading, offset by
 * a stored calibration and smoothed over recent samples. The result becomes tiltLine, which onDraw
 * paints along with an optional perpendicular and green guides. One state byte holds the guide
 * mode, a vertical-line flag and a lock that freezes the line; it is loaded lazily from
 * preferences and written back on each change.
 */
package com.rennenia.bubblelevel.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rennenia.bubblelevel.R;

import prefs.AppPrefs;

public class LaserView extends View implements SensorEventListener
{
	private final double twoPi = 2 * Math.PI;
	private final double tiltThreshold = 0.17453292;
	private final double maxSideTilt = 0.8796459430051422;
	private final int bufferSize = 15;
	private final double halfPi = Math.PI / 2;
	private final double pi = Math.PI;
	private final double threeHalfPi = 3 * Math.PI / 2;

	private WindowManager windowManager;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	double heading;
	/**
	 * Sin/cos pairs of the last bufferSize angles; sampleCount counts entries until the buffer is
	 * full.
	 */
	private double[][] angleHistory = new double[bufferSize][2];
	private int sampleCount;
	double relativeAngle;
	/**
	 * Starts as zeros, so lowPass takes 0.4 of the first reading.
	 */
	private float[] gravity = new float[3];
	private float[] filteredGravity;
	private float pivotX;
	private float pivotY;
	private float[] horizontalLine = new float[4];
	private float[] verticalLine = new float[4];
	private float[] tiltLine = new float[4];
	private float viewWidth;
	private float viewHeight;
	private float magnitude;
	private float maxRadius;
	private Paint linePaint;
	private float angleDegrees; //inclination in degrees
	private float absAngleDegrees; //inclination in degrees
	/**
	 * Flip state of the heading formula, toggled with hysteresis in onSensorChanged.
	 */
	private boolean flipped;
	private int displayRotation;
	private SharedPreferences prefs;
	private LaserViewListener listener;
	private float touchStartX;
	private float touchStartY;
	private float dragStartPivotX;
	private float dragStartPivotY;
	private float dragX;
	private float dragY;
	/**
	 * Heading saved as the zero point; a value of 0 also counts as uncalibrated.
	 */
	double calibrationAngle;
	private boolean calibrationPending;


	/**
	 * One row per display rotation index: the signs for x and y, then which raw axis feeds each.
	 * Row 1 gives x = -raw[1] and y = -raw[0], while z passes through unchanged.
	 */
	private static final int[][] axisSigns = {{1, -1, 0, 1}, {-1, -1, 1, 0}, {-1, 1, 0, 1}, {1, 1, 1, 0}};

	private final float[] remapAxes(float[] data)
	{
		float[] remaped = new float[3];
		int[] signs = axisSigns[displayRotation];

		remaped[0] = signs[0] * data[signs[2]];
		remaped[1] = signs[1] * data[signs[3]];
		remaped[2] = data[2];
		return remaped;
	}

	/**
	 * Bits 0–1 hold the guide mode 1–3, bit 2 the vertical-line flag and bit 3 the lock.
	 */
	private final byte supportLineMask = 0x3;
	private final byte verticalLineFlag = 0x4;
	private final byte lockedFlag = 0x8;

	// -127 marks a state not yet loaded from preferences
	private byte state = -127;

	public LaserView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initSensors();
	}

	protected SharedPreferences getPrefs()
	{
		if (prefs == null) {
			prefs = AppPrefs.getPreferences(getContext());
		}
		return prefs;
	}

	private void saveState() {
		getPrefs().edit().putInt("STATE", state).commit();
	}

	private void loadState() {
		// A missing key gives 1, meaning guide mode 1 with no flags set.
		state = (byte) getPrefs().getInt("STATE", 1);
	}

	private void setFlag(byte flag, boolean isSet)
	{
		state = (byte) (isSet ? (state | flag) : (state & ~flag));

		postInvalidate();
		saveState();
	}

	/**
	 * The stored byte is loaded on the first read, while state still holds -127.
	 */
	private boolean hasFlag(byte flag)
	{
		if (state == -127) {
			loadState();
		}
		return ((state & flag) == flag);
	}

	/**
	 * Replaces only the masked bits: 0b1011 with mask 3 and value 2 becomes 0b1010.
	 */
	private void setStateBits(byte mask, byte val)
	{
		state = (byte) ((state & (~mask)) | val);

		postInvalidate();
		saveState();
	}

	private byte maskState(byte mask)
	{
		if (state == -127) {
			loadState();
		}
		return (byte) (state & mask);
	}

	public boolean isCalibrated()
	{
		return calibrationAngle != 0;
	}

	private void initSensors()
	{
		// In the layout editor no services are fetched; only the paint is set up.
		if (!isInEditMode()) {
			windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			setBackgroundColor(Color.TRANSPARENT);
			displayRotation = windowManager.getDefaultDisplay().getRotation();

			calibrationAngle = getPrefs().getFloat("CALIB_ANGLE", 0);
		}

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setTextAlign(Align.CENTER);
		linePaint.setStrokeWidth(getResources().getDimension(R.dimen.black_stroke_width));
		linePaint.setTextSize(60f);
		linePaint.setColor(Color.BLACK);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The listener gets the angle on every draw, not on each sensor event.
		if (listener != null) {
			listener.onAngleChanged(absAngleDegrees);
		}

		byte supportLine = getSupportLineMode();

		// Mode 2 adds the horizontal green guide and mode 3 both guides; mode 1 draws neither.
		if (supportLine > 1) {
			linePaint.setColor(Color.GREEN);

			canvas.drawLine(horizontalLine[0], horizontalLine[1], horizontalLine[2],
					horizontalLine[3], linePaint);

			if (supportLine == 3) {
				canvas.drawLine(verticalLine[0], verticalLine[1], verticalLine[2], verticalLine[3],
						linePaint);
			}
		}

		linePaint.setColor(Color.RED);
		canvas.drawLine(tiltLine[0], tiltLine[1], tiltLine[2], tiltLine[3], linePaint);
		// Turning 90° about the pivot makes the optional second draw of tiltLine perpendicular to
		// the first.
		canvas.rotate(90, pivotX, pivotY);
		if (isVerticalLineEnabled()) {
			canvas.drawLine(tiltLine[0], tiltLine[1], tiltLine[2], tiltLine[3], linePaint);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Dropped events leave tiltLine at its last value.
		if (isLocked()) {
			return;
		}

		gravity = lowPass(event.values.clone(), gravity, 0.4f);
		// fix for flat position and accelerometer's axes behavior
		filteredGravity = remapAxes(gravity);
		magnitude = vectorLength(filteredGravity);
		// Both are arcsines of a gravity component over the vector length, so each lies in [-π/2,
		// π/2].
		float sinalpha = (float) Math.asin(filteredGravity[0] / magnitude);
		float cosalpha = (float) Math.asin(filteredGravity[1] / magnitude);

		// Inside the side range the heading follows sinalpha. It switches to π - sinalpha once
		// cosalpha rises above the threshold and switches back once cosalpha falls below its
		// negative; the unflipped case adds 2π to negatives. Beyond the range, cosalpha sets the
		// heading around π/2 or 3π/2, and every branch stays within 0–2π.
		if (sinalpha < maxSideTilt && sinalpha > -maxSideTilt) {
			if ((!flipped && cosalpha > tiltThreshold)
					|| (flipped && cosalpha < -tiltThreshold)) {
				flipped = !flipped;
			}
			if (flipped) {
				heading = pi - sinalpha;
			} else {
				heading = sinalpha > 0 ? sinalpha : sinalpha + twoPi;
			}
		} else {
			heading =
					sinalpha > 0 ? halfPi + cosalpha : threeHalfPi - cosalpha;
		}

		// This event's heading becomes the zero point and is saved.
		if (calibrationPending) {
			calibrationPending = false;
			calibrationAngle = heading;
			getPrefs().edit().putFloat("CALIB_ANGLE", (float) calibrationAngle).apply();
		}

		relativeAngle = heading - calibrationAngle;

		// One addition is enough because heading and calibrationAngle both lie within 0–2π.
		if (relativeAngle < 0) {
			relativeAngle += twoPi;
		}

		relativeAngle = smoothAngle(relativeAngle);

		angleDegrees = -(float) Math.toDegrees(relativeAngle);
		absAngleDegrees = Math.abs(angleDegrees);

		float sin = (float) Math.sin(relativeAngle);
		float cos = (float) Math.cos(relativeAngle);
		// The ends lie maxRadius from the pivot in both directions along the angle.
		float[] points = new float[] {
				pivotX - maxRadius * cos, pivotY - maxRadius * sin, pivotX + maxRadius * cos,
				pivotY + maxRadius * sin
		};

		tiltLine = points;
		postInvalidate();
	}

	/**
	 * Computes a circular mean: it sums the sin and cos of the newest angle and the 14 kept ones
	 * and takes atan2, so 359° and 1° average to 0°, not 180°. Until 15 samples are stored the
	 * input is returned unchanged; after that, results lie in (-π, π].
	 */
	private float smoothAngle(double value)
	{
		double sinSum = Math.sin(value);
		double cosSum = Math.cos(value);

		if (sampleCount >= bufferSize) {
			// Shifts the oldest pair out while summing the 14 that stay.
			for (int i = 1; i < bufferSize; i++) {
				angleHistory[i - 1][0] = angleHistory[i][0];
				angleHistory[i - 1][1] = angleHistory[i][1];
				sinSum += angleHistory[i][0];
				cosSum += angleHistory[i][1];
			}
			angleHistory[bufferSize - 1][0] = Math.sin(value);
			angleHistory[bufferSize - 1][1] = Math.cos(value);
			value = Math.atan2(sinSum / bufferSize, cosSum / bufferSize);
		} else {
			angleHistory[sampleCount][0] = sinSum;
			angleHistory[sampleCount][1] = cosSum;
			sampleCount++;
		}
		return (float) value;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;
		horizontalLine = new float[] {0, h / 2, w, h / 2};
		verticalLine = new float[] {w / 2, 0, w / 2, h};

		pivotX = w / 2;
		pivotY = h / 2;

		// hypotenuse
		maxRadius = (float) Math.sqrt(
				(Math.pow(2 * pivotX, 2)) + (Math.pow(2 * pivotY, 2)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			// On down, saves the pivot and the raw touch point; moves then add the whole-pixel
			// drag delta to that saved pivot.
			case MotionEvent.ACTION_DOWN: {
				dragStartPivotX = pivotX;
				dragStartPivotY = pivotY;
				touchStartX = event.getRawX();
				touchStartY = event.getRawY();
				break;
			}

			case MotionEvent.ACTION_MOVE:
				dragX = dragStartPivotX + (int) (event.getRawX() - touchStartX);
				dragY = dragStartPivotY + (int) (event.getRawY() - touchStartY);
				// Each axis moves only while strictly inside the view. The red line follows when
				// the next sensor event rebuilds tiltLine.
				if (dragX > 0 && dragX < viewWidth) {
					pivotX = dragX;
				}
				if (dragY > 0 && dragY < viewHeight) {
					pivotY = dragY;
				}
				break;
		}

		return true;
	}

	public byte getSupportLineMode()
	{
		return maskState(supportLineMask);
	}

	public void cycleSupportLineMode()
	{
		// Cycles 1 → 2 → 3 → 1; a stored 0 also steps to 1.
		byte next = (byte) (maskState(supportLineMask) + 1);
		setSupportLineMode(next <= supportLineMask ? next : 1);
	}

	private void setSupportLineMode(byte newMode)
	{
		setStateBits(supportLineMask, newMode);
	}

	public boolean isLocked()
	{
		return hasFlag(lockedFlag);
	}

	public void setIsLocked(boolean locked) {
		setFlag(lockedFlag, locked);
	}

	public boolean isVerticalLineEnabled()
	{
		return hasFlag(verticalLineFlag);
	}

	public void setIsVerticalLineEnabled(boolean isEnabled)
	{
		setFlag(verticalLineFlag, isEnabled);
	}

	public void startListening()
	{
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopListening()
	{
		sensorManager.unregisterListener(this);
	}

	public interface LaserViewListener
	{
		void onAngleChanged(float angle);
	}

	public void setListener(LaserViewListener listener) {
		this.listener = listener;
	}

	private float vectorLength(float[] a)
	{
		return (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	/**
	 * Low Pass Filter for smoothing out readings.
	 */
	private float[] lowPass(float[] input, float[] output, float smooth)
	{
		if (output == null) {
			return input;
		}
		for (int i = 0; i < input.length; i++) {
			// Moves each value a smooth fraction of the way toward the reading: with 0.4, 0 toward
			// 10 gives 4.
			output[i] = output[i] + smooth * (input[i] - output[i]);
		}
		return output;
	}

	public void requestCalibration()
	{
		// Applied by onSensorChanged, so it waits while the view is locked or not listening.
		calibrationPending = true;
	}
}
