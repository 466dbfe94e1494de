/*
 * Draws a vertical column of labels in equal-height rows and turns a touch's vertical position
 * into the row under it. The column is the optional head followed by the index letters. entries()
 * rebuilds that list for both onDraw and onTouchEvent, so drawing and hit-testing agree on the
 * rows. choose carries the highlighted row between the two: a touch sets it, lifting or cancelling
 * clears it, and each change redraws.
 */
package com.sybero.pbp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.sybero.pbp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical index strip of a list: the head name (for example "热门") on top, then the section
 * letters. Touching or dragging over an entry reports it to the listener, once per change.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private String headName;
	private List<String> index = new ArrayList<String>();
	/**
	 * Highlighted row in entries(), with the head as row 0 when it is set; -1 means no row is
	 * touched.
	 */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 12sp converted to pixels in init; onDraw only draws at this size or smaller.
	 */
	private float maxTextSize;
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setHeadName(String headName) {
		this.headName = headName;
		invalidate();
	}

	public String getHeadName() {
		return headName;
	}

	public void setIndex(List<String> index) {
		this.index = index;
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	/** The head name, when set, followed by the letters. */
	private List<String> entries() {
		List<String> entries = new ArrayList<String>();
		if (headName != null) {
			entries.add(headName);
		}
		if (index != null) {
			entries.addAll(index);
		}
		return entries;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<String> entries = entries();
		if (entries.isEmpty()) {
			return;
		}
		int width = getWidth();
		// Rows share the height evenly; for example, a 540px bar with a head and 26 letters gives
		// 27 rows of 20px.
		float rowHeight = (float) getHeight() / entries.size();
		int normalColor = getResources().getColor(R.color.default_font_color);
		int chosenColor = getResources().getColor(R.color.blue);
		for (int i = 0; i < entries.size(); i++) {
			String text = entries.get(i);
			// Shrinks the text so that every row, and a two-character head, fits.
			paint.setTextSize(maxTextSize);
			float textWidth = paint.measureText(text);
			float size = Math.min(maxTextSize, rowHeight * 0.8f);
			if (textWidth > width * 0.9f) {
				// Scales in proportion to the width measured at full size: text 40px wide in a bar
				// 30px wide gives maxTextSize * 27 / 40.
				size = Math.min(size, maxTextSize * width * 0.9f / textWidth);
			}
			paint.setTextSize(size);
			paint.setColor(i == choose ? chosenColor : normalColor);
			paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// Puts the middle of the glyph box, baseline + (ascent + descent) / 2 with ascent
			// negative, on the middle of row i.
			float baseline = rowHeight * i + (rowHeight - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(text, width / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<String> entries = entries();
		if (entries.isEmpty()) {
			return false;
		}
		// Maps the touch to a row by its share of the height; a drag below the view gives a row
		// past the end, which the range check below skips.
		int touched = (int) (event.getY() / getHeight() * entries.size());
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				choose = -1;
				invalidate();
				break;
			default:
				if (touched != choose && touched >= 0 && touched < entries.size()) {
					choose = touched;
					if (onTouchingLetterChangedListener != null) {
						onTouchingLetterChangedListener.onTouchingLetterChanged(entries.get(touched));
					}
					invalidate();
				}
				break;
		}
		return true;
	}
}
