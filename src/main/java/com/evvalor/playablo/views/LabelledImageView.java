/*
 * Draws the view's content description as a label over whatever ImageView itself paints. onDraw
 * splits the text into one or two lines, shrinks a 14sp size until the widest line fits the width,
 * and centres the block vertically. It paints each line twice: a dark grey stroke, then a white
 * fill on top.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Stand-in art: an image button whose image is a plain shape, so it writes its content description over
 * the image as its word (white with a dark edge, readable on any shape).
 */
public class LabelledImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabelledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence label = getContentDescription();
		if (label == null) {
			return;
		}
		// Splits at the first space only, so "Start Free Trial" gives "Start" and "Free Trial".
		String[] lines = label.toString().split(" ", 2);
		if (lines.length == 1 || getWidth() > getHeight() * 2) {
			lines = new String[] {label.toString()};
		}
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		paint.setTextSize(size);
		// Scale starts at 1, so text only shrinks. For example, a 204 px view and a 250 px line
		// give (204 - 4) / 250 = 0.8.
		float scale = 1;
		for (String line : lines) {
			scale = Math.min(scale, (getWidth() - 4) / paint.measureText(line));
		}
		paint.setTextSize(size * scale);
		paint.setStrokeWidth(paint.getTextSize() / 6);
		float x = getWidth() / 2f, lineHeight = paint.descent() - paint.ascent();
		// The ascent is negative, so subtracting it moves the first baseline down. For example,
		// with height 100, lineHeight 20 and two lines, the block starts at 30.
		float y = (getHeight() - lineHeight * lines.length) / 2f - paint.ascent();
		for (String line : lines) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(line, x, y, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawText(line, x, y, paint);
			y += lineHeight;
		}
	}
}
