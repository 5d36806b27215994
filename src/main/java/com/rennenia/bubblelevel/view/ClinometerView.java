/*
 * Extends the round bubble level into a clinometer that cross-fades between two layers as the
 * device tilts. setAngles takes tilt and rotation in radians, sets both layer alphas and rebuilds
 * the pitch and roll marker paths around the inherited origin. onDraw paints the dial, then the
 * bubble layer with angles written along those paths, then, once tilted far enough, a turned level
 * bitmap with a large reading. The dial eases toward targetAngle, which rotateTarget raises by
 * quarter turns, while rotationMatrix carries its turn between frames.
 */
package com.rennenia.bubblelevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.rennenia.bubblelevel.R;

import app.level.AngleUnit;

public class ClinometerView extends RoundBubbleLevelView
{
	private final float rotationSpeed = 0.2f; // Adjust this value to change the rotation speed
	private final int maxAlpha = 255;

	private String degreeSymbol;
	private String infinitySymbol;

	private Paint largeTextPaint;
	private Paint smallTextPaint;
	private int textSize;
	private AngleUnit mode = AngleUnit.DEGREE_DEC;
	/**
	 * Both run 0–255 and setAngles keeps their sum at 255, so the bubble and level layers trade
	 * opacity.
	 */
	private int primaryAlpha;  // 0 - 255
	private int secondaryAlpha;
	private float rollDegrees;
	private float pitchDegrees;
	/**
	 * Set on every draw, so the first step of a new turn is measured from the previous frame.
	 * While it is 0, no frame has run yet and a 50 ms step is used.
	 */
	private long lastFrameTime = 0;


	private Bitmap dialBitmap;
	private Bitmap levelBitmap;
	private Matrix rotationMatrix = new Matrix();
	private float currentAngle = 0; // Keep track of the current angle
	private float targetAngle = 0; // Target angle - advanced by rotateTarget().

	private Paint pathTextPaint;
	private Path pitchTrianglePath = new Path();
	private Path pitchLinePath = new Path();

	private Path rollTrianglePath = new Path();
	private Path rollLinePath = new Path();

	/**
	 * When true, drawDial leaves out the white backing disc.
	 */
	private boolean camMode = false;
	private Rect textBounds = new Rect();

	public ClinometerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		degreeSymbol = getResources().getString(R.string.deg);
		infinitySymbol = getResources().getString(R.string.inf);
	}

	/**
	 * Steps the dial toward targetAngle by 0.2° per elapsed ms, so 16 ms gives 3.2°. When more
	 * than 45° is left the step scales up, so 90° left gives 6.4°.
	 */
	private void drawDial(Canvas canvas)
	{
		if (!camMode)
		{ // ClinometerView background transparency.
			paint.setColor(Color.WHITE);
			canvas.drawCircle(centerX, centerY, radius * 0.97f, paint);
			paint.setColor(Color.BLACK);
		}

		if (currentAngle != targetAngle)
		{
			long currentTime = System.currentTimeMillis();
			float deltaTime = lastFrameTime > 0 ? (currentTime - lastFrameTime) : 50; // default deltaTime for the first frame
			float rotationAmount = rotationSpeed * deltaTime;

			// Adjust rotation amount based on the difference between currentAngle and targetAngle
			float angleDiff = targetAngle - currentAngle;
			if (angleDiff > 45) { // Adjust this threshold as needed
				rotationAmount *= angleDiff / 45; // Adjust rotation speed
			}

			float newAngle = currentAngle + rotationAmount;

			// A step past a non-zero target is cut back so the dial lands on it exactly. With
			// target 0 the dial keeps turning until the angle passes 360, then steps back by the
			// whole currentAngle to 0.
			if ((newAngle > targetAngle && targetAngle != 0) ||
					(targetAngle == 0 && newAngle > 360))
			{
				rotationAmount = targetAngle - currentAngle;
				newAngle = currentAngle + rotationAmount;
			}

			currentAngle = newAngle;

			rotationMatrix.postRotate(-rotationAmount, centerX, centerY); // Pass pivot coordinates here
		}
		canvas.drawBitmap(dialBitmap, rotationMatrix, paint);
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Draws the large reading in the level layer's alpha. The baseline is textSize/3 below center,
	 * and the unit sign sits to its right at 1.2 × centerX.
	 */
	private void drawAngleText(Canvas canvas, float angle, int primaryAlpha)
	{
		smallTextPaint.setAlpha(primaryAlpha);
		largeTextPaint.setAlpha(primaryAlpha);
		switch (mode)
		{
			case DEGREE: {
				drawOutlinedText(canvas, "" + Math.round(angle), centerX, centerY + 2 * textSize / 6, 1, paint);
				drawOutlinedText(canvas, degreeSymbol, centerX * 1.2f, centerY, 1, paint);
				break;
			}
			case PERCENT: {
				// Grade is tan(angle) × 100, so 45° gives 100. From about 84.3°, where tan reaches
				// 10, the rounded value hits 1000 and the infinity sign is drawn instead.
				int percent = Math.round((float) Math.tan(Math.toRadians(angle)) * 100);
				if (percent < 1000)
					drawOutlinedText(canvas, "" + percent, centerX, centerY + 2 * textSize / 6, 1, paint);
				else
					drawOutlinedText(canvas, infinitySymbol, centerX, centerY + 2 * largeTextPaint.getTextSize() / 6, 1, paint);
				drawOutlinedText(canvas, "%", centerX * 1.2f, centerY * 0.95f, 1, smallTextPaint);

				break;
			}
			case DEGREE_DEC: {
				// 12.37 gives "12", and (int)123.7 % 10 = 3 gives ".3". The cast binds before %,
				// so the digit is truncated, not rounded.
				String degreeDec1 = "" + (int) angle;
				String degreeDec2 = "." + (int) (angle * 10) % 10;

				// Get rect for text bounds
				paint.getTextBounds(degreeDec1, 0, degreeDec1.length(), textBounds);
				drawOutlinedText(canvas, degreeDec1, centerX, centerY + 2 * textSize / 6, 1, paint);
				// paint centers its text and smallTextPaint starts at x. Placing the decimal half
				// the whole part's measured width right of center therefore puts it just after the
				// last digit.
				drawOutlinedText(canvas, degreeDec2, centerX + (textBounds.right - textBounds.left) / 2, centerY + 2 * textSize / 6, 1, smallTextPaint);
				drawOutlinedText(canvas, degreeSymbol, centerX * 1.2f, centerY, 1, paint);

				break;
			}
			case PERCENT_DEC: {
				float percent = (float) Math.tan(Math.toRadians(angle)) * 100;
				if (percent < 1000f)
				{
					String percentDec1 = "" + (int) percent;
					// Here % applies to the float: 45.67 gives 456.7 % 10 = 6.7, which is cast to
					// 6.
					String percentDec2 = "." + (int) (percent * 10 % 10);
					paint.getTextBounds(percentDec1, 0, percentDec1.length(), textBounds);

					drawOutlinedText(canvas, percentDec1, centerX, centerY + 2 * textSize / 6, 1, paint);
					drawOutlinedText(canvas, percentDec2, centerX + (textBounds.right - textBounds.left) / 2, centerY + 2 * textSize / 6, 1, smallTextPaint);
				} else
					drawOutlinedText(canvas, infinitySymbol, centerX, centerY + 2 * largeTextPaint.getTextSize() / 6, 1, largeTextPaint);
				drawOutlinedText(canvas, "%", centerX * 1.2f, centerY * 0.95f, 1, smallTextPaint);

				break;
			}
		}
	}

	/**
	 * Draws the text four times in white, each offset diagonally by strokeWidth pixels, then once
	 * in black on top, which outlines it. The paint ends up black with the alpha it came in with.
	 */
	private void drawOutlinedText(Canvas canvas, String text, float x, float y, int strokeWidth, Paint paint)
	{
		// Draw text outline (stroke). setColor also sets alpha, so the caller's fade is put back.
		int alpha = paint.getAlpha();
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha);
		canvas.drawText(text, x - strokeWidth, y - strokeWidth, paint);
		canvas.drawText(text, x - strokeWidth, y + strokeWidth, paint);
		canvas.drawText(text, x + strokeWidth, y - strokeWidth, paint);
		canvas.drawText(text, x + strokeWidth, y + strokeWidth, paint);

		// Draw text
		paint.setColor(Color.BLACK);
		paint.setAlpha(alpha);
		canvas.drawText(text, x, y, paint);
	}

	/**
	 * Short label for the path text, using the same unit rules as drawAngleText except that
	 * PERCENT_DEC applies no 1000 cutoff.
	 */
	private String formatAngle(float angle)
	{
		switch (mode)
		{
			case DEGREE:
			{
				return Math.round(angle) + degreeSymbol;
			}
			case PERCENT:
			{
				int percent = Math.round((float) Math.tan(Math.toRadians(angle)) * 100);
				if (percent < 1000)
					return percent + "%";
				else
					return infinitySymbol;
			}
			case DEGREE_DEC:
			{
				String degreeDec1 = "" + (int) angle;
				String degreeDec2 = "" + (int) (angle * 10) % 10;
				return degreeDec1 + "." + degreeDec2 + degreeSymbol;
			}
			case PERCENT_DEC:{
				float percent = (float) Math.tan(Math.toRadians(angle)) * 100;
				String percentDec1 = "" + (int) percent;
				String percentDec2 = "" + (int)(percent * 10 % 10);
				return percentDec1 + "." + percentDec2 + "%";
			}
		}
		return "0";
	}

	/**
	 * Fades on the larger of |tilt| and |rotation|. With 4·max/π below 0.4 (under 18°) only the
	 * bubble layer shows; above 0.6 (over 27°) only the level layer shows. At 22.5° the ratio is
	 * 0.5 and the fade 0.5, giving secondary 127 and primary 128.
	 */
	@Override
	public void setAngles(float tiltAngle, float rotation)
	{
		super.setAngles(tiltAngle, rotation);
		// Calculate max tilt based on rotation and pitch
		double maxTilt = Math.max(Math.abs(tiltAngle) * 4, Math.abs(rotation) * 4);
		double alphaPercent = maxTilt / Math.PI;
		if(alphaPercent < 0.4) // first 40% - dial
		{
			primaryAlpha = maxAlpha;
			secondaryAlpha = 0;
		}
		else if(alphaPercent > 0.6)
		{
			primaryAlpha = 0;
			secondaryAlpha = maxAlpha;
		}
		else
		{
			double fadePercent = (alphaPercent - 0.4f) / 0.2f;
			secondaryAlpha = (int) (fadePercent * maxAlpha);
			primaryAlpha = maxAlpha - secondaryAlpha;
		}

		pitchDegrees = (float) Math.abs(Math.toDegrees(tiltAngle));
		rollDegrees = (float) Math.abs(Math.toDegrees(rotation));

		// Each triangle tips 1 unit from the origin, with its base 1.5 units out and 2/3 unit
		// wide. The text line lies 3 units out and spans 4 units.
		float triangleOffset = unit * 3f/2f;
		float triangleHeight = unit / 3f; // align to center
		int lineSteps = 2;
		// Negative tilt puts the pitch marker right of the origin with its text line running
		// upward; otherwise it goes left with the line running downward. drawTextOnPath lays text
		// along the path's direction.
		if(tiltAngle < 0)
		{
			pitchTrianglePath.reset();
			pitchTrianglePath.moveTo(originX + unit, originY);
			pitchTrianglePath.lineTo(originX + triangleOffset, originY + triangleHeight);
			pitchTrianglePath.lineTo(originX + triangleOffset, originY - triangleHeight);
			pitchTrianglePath.close();

			pitchLinePath.reset();
			pitchLinePath.moveTo(originX + unit * 3, originY + unit * lineSteps);
			pitchLinePath.lineTo(originX + unit * 3, originY - unit * lineSteps);
		}
		else
		{
			pitchTrianglePath.reset();
			pitchTrianglePath.moveTo(originX - unit, originY);
			pitchTrianglePath.lineTo(originX - triangleOffset, originY + triangleHeight);
			pitchTrianglePath.lineTo(originX - triangleOffset, originY - triangleHeight);
			pitchTrianglePath.close();

			pitchLinePath.reset();
			pitchLinePath.moveTo(originX - unit * 3, originY - unit * lineSteps);
			pitchLinePath.lineTo(originX - unit * 3, originY + unit * lineSteps);
		}

		if(rotation > 0)
		{
			rollTrianglePath.reset();
			rollTrianglePath.moveTo(originX, originY - unit);
			rollTrianglePath.lineTo(originX + triangleHeight, originY - triangleOffset);
			rollTrianglePath.lineTo(originX - triangleHeight, originY - triangleOffset);
			rollTrianglePath.close();

			rollLinePath.reset();
			rollLinePath.moveTo(originX + unit * lineSteps, originY - unit * 3);
			rollLinePath.lineTo(originX - unit * lineSteps, originY - unit * 3);
		}
		else
		{
			rollTrianglePath.reset();
			rollTrianglePath.moveTo(originX, originY + unit);
			rollTrianglePath.lineTo(originX + triangleHeight, originY + triangleOffset);
			rollTrianglePath.lineTo(originX - triangleHeight, originY + triangleOffset);
			rollTrianglePath.close();

			rollLinePath.reset();
			rollLinePath.moveTo(originX - unit * lineSteps, originY + unit * 3);
			rollLinePath.lineTo(originX + unit * lineSteps, originY + unit * 3);
		}
	}

	@Override
	void initPaints() {
		super.initPaints();
		textSize = getResources().getDimensionPixelSize(R.dimen.clinometer_text_size);
		paint.setTextSize(textSize);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		largeTextPaint = new Paint();
		largeTextPaint.setTextSize(textSize * 1.5f);
		largeTextPaint.setTextAlign(Paint.Align.CENTER);
		smallTextPaint = new Paint();
		smallTextPaint.setTextSize((textSize) / 2);
		smallTextPaint.setTextAlign(Paint.Align.LEFT);

		pathTextPaint = new Paint();
		pathTextPaint.setTextSize(textSize * 1.3f);
		pathTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	void loadBitmaps()
	{
		super.loadBitmaps();
		dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.com01);
		levelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.com02);
	}

	public AngleUnit getMode() {
		return mode;
	}

	public void setMode(AngleUnit mode) {
		this.mode = mode;
	}

	/**
	 * Queues another quarter turn for drawDial to animate. The total resets to 0 once it reaches
	 * 100000000.
	 */
	public void rotateTarget()
	{
		targetAngle += 90;
		if (targetAngle >= 100000000)
			targetAngle = 0;
	}

	public void setCamMode(boolean camMode) {
		this.camMode = camMode;
	}

	public void toggleMode() {
		mode = AngleUnit.next(mode);
		postInvalidate();
	}

	/**
	 * Draws the dial first at full alpha, then the bubble layer while primaryAlpha > 0 and the
	 * level layer while secondaryAlpha > 0. In the fade band both layers are drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		paint.setAlpha(maxAlpha);
		drawDial(canvas);

		if(primaryAlpha > 0)
		{
			paint.setAlpha(primaryAlpha);
			canvas.drawBitmap(outerBitmap, null, outerRect, paint);
			canvas.drawBitmap(innerBitmap, null, innerRect, paint);
			canvas.drawBitmap(ringBitmap, null, outerRect, paint);


			// Below 1° the path text fades in by tenths: 0.37° gives (int)3.7 = 3, times 10 = 30.
			// From 1° up it uses primaryAlpha.
			int rollAlpha = (int) (10 * rollDegrees) * 10;

			pathTextPaint.setAlpha(pitchDegrees > 1 ? primaryAlpha : (int) (10 * pitchDegrees) * 10);
			canvas.drawTextOnPath(formatAngle(pitchDegrees), pitchLinePath, 0, 0, pathTextPaint);
			canvas.drawPath(pitchTrianglePath, pathTextPaint);

			pathTextPaint.setAlpha(rollDegrees > 1 ? primaryAlpha : rollAlpha);
			canvas.drawTextOnPath(formatAngle(rollDegrees), rollLinePath, 0, 0, pathTextPaint);
			canvas.drawPath(rollTrianglePath, pathTextPaint);
		}
		if(secondaryAlpha > 0)
		{
			paint.setAlpha(secondaryAlpha);
			// This turn is never undone, so the reading drawn below is turned along with the level
			// bitmap.
			canvas.rotate(90 + tiltAngle,centerX + 1, centerY + 1);
			canvas.drawBitmap(levelBitmap, null, outerRect, paint);

			// Folds the angle into 0–90, first adding a quarter turn when targetAngle is a
			// multiple of 180. With target 0, 120 gives 210, then 150, then 30; with target 90 it
			// gives 60.
			float dialAngle = tiltAngle;
			if((int) targetAngle % 180 == 0)
				dialAngle += 90;
			if (dialAngle > 180)
				dialAngle = 360 - dialAngle;
			if (dialAngle > 90)
				dialAngle = 180 - dialAngle;
			dialAngle = Math.abs(dialAngle);
			drawAngleText(canvas, dialAngle, secondaryAlpha);
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		super.onSizeChanged(width, height, oldw, oldh);
		// Scaled to the dial diameter. The new matrix holds a translation to (centerX − radius,
		// centerY − radius) and the dial's current turn.
		dialBitmap = Bitmap.createScaledBitmap(dialBitmap, 2 * radius, 2 * radius, true);
		levelBitmap = Bitmap.createScaledBitmap(levelBitmap, 2 * radius, 2 * radius, true);
		int pivotX = centerX;
		int pivotY = centerY - radius;
		// A fresh matrix drops the steps drawDial added, so the turn is set again from
		// currentAngle.
		rotationMatrix = new Matrix();
		rotationMatrix.preTranslate(pivotX - radius, pivotY);
		rotationMatrix.postRotate(-currentAngle, centerX, centerY);
	}
}
