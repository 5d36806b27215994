package com.rennenia.bubblelevel.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rennenia.bubblelevel.R;

/**
 * TextView whose text gets a black outline, so it reads over the camera picture.
 */
public class OutlineTextView extends TextView
{
	private final float outlineWidth;
	private boolean drawing;

	public OutlineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		outlineWidth = getResources().getDimension(R.dimen.black_stroke_width);
	}

	/**
	 * The colour swaps in onDraw would otherwise request another draw.
	 */
	@Override
	public void invalidate()
	{
		if (!drawing)
			super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		drawing = true;
		ColorStateList textColors = getTextColors();
		Paint paint = getPaint();

		// The outline first, then the text on top of it.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outlineWidth);
		setTextColor(Color.BLACK);
		super.onDraw(canvas);

		paint.setStyle(Paint.Style.FILL);
		setTextColor(textColors);
		super.onDraw(canvas);
		drawing = false;
	}
}
