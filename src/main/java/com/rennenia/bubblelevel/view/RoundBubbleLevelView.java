package com.rennenia.bubblelevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.rennenia.bubblelevel.R;

/**
 * Round level: the bubble (innerBitmap) moves from the centre toward the raised side, between the
 * level's face (outerBitmap) and its rings (ringBitmap). A π/4 tilt takes it to the end of its
 * travel. tiltAngle is the direction of the tilt in the screen plane, in degrees.
 */
public class RoundBubbleLevelView extends BubbleView
{
	Paint paint;
	int centerX;
	int centerY;
	int radius;
	float unit; // the bubble's radius
	float originX; // the bubble's centre
	float originY;
	float tiltAngle;

	Bitmap outerBitmap;
	Bitmap innerBitmap;
	Bitmap ringBitmap;
	final RectF outerRect = new RectF();
	final RectF innerRect = new RectF();

	public RoundBubbleLevelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initPaints();
		loadBitmaps();
	}

	void initPaints()
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	void loadBitmaps()
	{
		outerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round_level_outer);
		innerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round_level_bubble);
		ringBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round_level_ring);
	}

	@Override
	public void setAngles(float x, float y)
	{
		super.setAngles(x, y);

		float dx = (float) (x / QUARTER_PI);
		float dy = (float) (y / QUARTER_PI);
		float length = (float) Math.hypot(dx, dy);
		if (length > 1)
		{
			dx /= length;
			dy /= length;
		}
		float travel = radius - 2 * unit;
		originX = centerX + dx * travel;
		originY = centerY + dy * travel;
		innerRect.set(originX - unit, originY - unit, originX + unit, originY + unit);

		// Direction of the raised side: -90 when the top edge is up.
		tiltAngle = (float) Math.toDegrees(Math.atan2(Math.sin(y), Math.sin(x)));
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		super.onSizeChanged(width, height, oldw, oldh);
		centerX = width / 2;
		centerY = height / 2;
		radius = Math.min(width, height) / 2;
		unit = radius / 8f;
		outerRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		setAngles(angleX, angleY);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawBitmap(outerBitmap, null, outerRect, paint);
		canvas.drawBitmap(innerBitmap, null, innerRect, paint);
		canvas.drawBitmap(ringBitmap, null, outerRect, paint);
	}
}
