package com.rennenia.bubblelevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.rennenia.bubblelevel.R;

/**
 * Tube level. The tube runs along the view's longer side, and the bubble moves along it with the
 * tilt about that side: x in a wide view, y in a tall one. The tilts are in radians, in screen
 * directions (x to the right, y down), and π/4 takes the bubble to the end of its travel.
 */
public class BubbleView extends View
{
	static final double QUARTER_PI = Math.PI / 4;

	float angleX;
	float angleY;

	private final Paint tubePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF tubeRect = new RectF();
	private final RectF bubbleRect = new RectF();

	public BubbleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		tubePaint.setColor(0xFFB8D838); // liquid
		bubblePaint.setColor(0xFFF6FBE4); // air
		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getResources().getDimension(R.dimen.black_stroke_width));
	}

	/**
	 * Tilts in radians about the screen's x and y axes.
	 */
	public void setAngles(float x, float y)
	{
		angleX = x;
		angleY = y;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float width = getWidth();
		float height = getHeight();
		boolean horizontal = width >= height;
		float length = horizontal ? width : height;
		float thickness = horizontal ? height : width;
		float inset = linePaint.getStrokeWidth();

		tubeRect.set(inset, inset, width - inset, height - inset);
		float corner = thickness / 2;
		canvas.drawRoundRect(tubeRect, corner, corner, tubePaint);
		canvas.drawRoundRect(tubeRect, corner, corner, linePaint);

		float bubbleLength = Math.min(thickness * 1.6f, length / 3);
		float bubbleThickness = thickness * 0.6f;
		float travel = (length - bubbleLength) / 2 - thickness * 0.2f;
		float offset = (float) Math.max(-1, Math.min(1, (horizontal ? angleX : angleY) / QUARTER_PI));
		float along = length / 2 + offset * travel;
		float across = thickness / 2;
		if (horizontal)
			bubbleRect.set(along - bubbleLength / 2, across - bubbleThickness / 2, along + bubbleLength / 2, across + bubbleThickness / 2);
		else
			bubbleRect.set(across - bubbleThickness / 2, along - bubbleLength / 2, across + bubbleThickness / 2, along + bubbleLength / 2);
		canvas.drawOval(bubbleRect, bubblePaint);
		canvas.drawOval(bubbleRect, linePaint);

		// Two marks one bubble length apart: a level bubble sits between them.
		for (int side = -1; side <= 1; side += 2)
		{
			float mark = length / 2 + side * bubbleLength / 2;
			if (horizontal)
				canvas.drawLine(mark, inset, mark, height - inset, linePaint);
			else
				canvas.drawLine(inset, mark, width - inset, mark, linePaint);
		}
	}
}
