/*
 * Supplies a grid of fixed-size text buttons, one per FilterItem. Each button shows the item's
 * name and carries the item's tag, or its id when the tag is null, as the view tag. setItems swaps
 * the list and redraws it.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.CheckedTextView;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class FilterGridAdapter extends BaseAdapter {

	private List<FilterItem> items = new ArrayList<FilterItem>();
	/**
	 * Cell width in pixels, or -1 until set. At -1 it is filled from the filter_label_width
	 * dimension on first inflation.
	 */
	private int currWidth = -1;
	private Context mContext;
	
	public FilterGridAdapter(Context context, List<FilterItem> items) {
		this.items = items;
		this.mContext = context;
	}

	public void setItems(List<FilterItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Width is applied only when a new cell is inflated, so recycled cells keep the size they were
	 * given.
	 */
	public void setItemWidth(int width) {
		this.currWidth = width;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FilterItem item = items.get(position);
		TextView btn;
		if (convertView == null) {

			// Only new cells get layout params. Inflating with a null parent normally leaves none,
			// so fresh params are built from currWidth and the filter_label_height dimension.
			btn = (CheckedTextView) LayoutInflater.from(mContext).inflate(R.layout.grid_btn, null);
			AbsListView.LayoutParams lparams = (AbsListView.LayoutParams) btn.getLayoutParams();
			if (currWidth == -1) {
				currWidth = (int)mContext.getResources().getDimension(R.dimen.filter_label_width);
			}
			if (lparams == null) {
				lparams = new AbsListView.LayoutParams(currWidth,
                        (int) mContext.getResources().getDimension(R.dimen.filter_label_height));
			} else {
				lparams.width = currWidth;
				lparams.height = (int)mContext.getResources().getDimension(R.dimen.filter_label_height);
			}
			btn.setLayoutParams(lparams);

		} else {
			btn = (TextView) convertView;
		}
		String name = item.getName();
        // Names longer than six characters get the smaller word_13sp size. getDimension already
        // returns pixels, so the PX unit keeps the size from being scaled twice.
        if (name.length() > 6)
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.word_13sp));
        else
		    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.filter_item_text_size));
		btn.setText(name);
		// The id is set first and then replaced by the item's tag when the tag is non-null.
		btn.setTag(item.getId());
		if (item.getTag() != null) {
			btn.setTag(item.getTag());
		}

		return btn;
	}

}
