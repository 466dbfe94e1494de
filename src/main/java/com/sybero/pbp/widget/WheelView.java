package com.sybero.pbp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sybero.pbp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. offset blank rows pad both ends so the first and last items can reach the
 * middle row; the view is 2 * offset + 1 rows tall and the middle row is the selection. After a
 * scroll the wheel snaps to the nearest row and reports it.
 *
 * Indexes: getSeletedIndex() counts from the first real item, while onSelected receives the index
 * in the padded list (first real item = offset).
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	private static final int SCROLL_CHECK_DELAY = 50;

	private LinearLayout views;
	private List<String> items = new ArrayList<String>();
	private int offset = 1;
	private int displayItemCount;
	private int selectedIndex = 1;
	private int itemHeight;
	private int initialY;
	private boolean pendingScroll;
	private OnWheelViewListener onWheelViewListener;

	/** Polls the scroll position until it stops, then snaps to the nearest row. */
	private Runnable scrollerTask = new Runnable() {
		@Override
		public void run() {
			int newY = getScrollY();
			if (initialY != newY) {
				initialY = newY;
				postDelayed(scrollerTask, SCROLL_CHECK_DELAY);
				return;
			}
			if (itemHeight == 0) {
				return;
			}
			int remainder = initialY % itemHeight;
			int divided = initialY / itemHeight;
			if (remainder == 0) {
				selectedIndex = divided + offset;
			} else if (remainder > itemHeight / 2) {
				smoothScrollTo(0, initialY - remainder + itemHeight);
				selectedIndex = divided + offset + 1;
			} else {
				smoothScrollTo(0, initialY - remainder);
				selectedIndex = divided + offset;
			}
			onSeletedCallBack();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Number of blank rows above and below the items; call before setItems.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items = new ArrayList<String>();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		items.addAll(list);
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		displayItemCount = offset * 2 + 1;
		selectedIndex = offset;

		views.removeAllViews();
		for (String item : items) {
			views.addView(createView(item));
		}
		refreshItemView(getScrollY());
		requestLayout();
	}

	private TextView createView(String item) {
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setGravity(Gravity.CENTER);
		tv.setText(item);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		tv.setPadding(padding, padding, padding, padding);
		if (itemHeight == 0) {
			tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = tv.getMeasuredHeight();
		}
		return tv;
	}

	/**
	 * Colours the row nearest the middle as selected.
	 */
	private void refreshItemView(int y) {
		if (itemHeight == 0) {
			return;
		}
		int position = (y + itemHeight / 2) / itemHeight + offset;
		int selectedColor = getResources().getColor(R.color.blue);
		int otherColor = getResources().getColor(R.color.filter_label_color);
		for (int i = 0; i < views.getChildCount(); i++) {
			TextView tv = (TextView) views.getChildAt(i);
			tv.setTextColor(i == position ? selectedColor : otherColor);
		}
	}

	/**
	 * Moves the wheel to the item at position (counted from the first real item).
	 */
	public void setSeletion(int position) {
		selectedIndex = position + offset;
		if (getHeight() > 0) {
			smoothScrollTo(0, position * itemHeight);
		} else {
			// Not laid out yet: ScrollView clamps the scroll to its empty size, so wait for layout.
			pendingScroll = true;
		}
	}

	public String getSeletedItem() {
		return items.get(selectedIndex);
	}

	public int getSeletedIndex() {
		return selectedIndex - offset;
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	private void onSeletedCallBack() {
		if (onWheelViewListener != null) {
			onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (itemHeight > 0 && displayItemCount > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * displayItemCount,
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingScroll) {
			pendingScroll = false;
			scrollTo(0, (selectedIndex - offset) * itemHeight);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		refreshItemView(t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			initialY = getScrollY();
			removeCallbacks(scrollerTask);
			postDelayed(scrollerTask, SCROLL_CHECK_DELAY);
		}
		return super.onTouchEvent(ev);
	}
}
