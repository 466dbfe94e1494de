/*
 * Base adapter for one entry of a filter bar. It owns the pop-up view, the list of FilterItem
 * choices, the current choice and its header text, and the listeners told about a new choice. With
 * the seven-argument constructor the items come from resource arrays and, when no header is given,
 * the first item is chosen. initPopView then shows those items in a ListView. A tap on a new item
 * updates the check marks, lastChoice, header and headerValue before each listener is called.
 * getFilterValue reports the chosen id under the adapter's name.
 */
package com.sybero.pbp.widget.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.CommonUtils;
import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterBarAdapter {
	public final static String TAG = LogUtils.makeLogTag(FilterBarAdapter.class);

	protected Context mContext;
	protected String name;
	protected String header;
	protected String headerValue;
	protected List<OnItemSelectedListener> onItemSelectedListeners;
	protected List<FilterItem> mContents;
	protected ArrayAdapter listAdapter;
	protected OnMaskClickedListener onMaskClickedListener;
	protected View popView;
	protected FilterItem lastChoice;
	/**
	 * Position given at construction, returned unchanged by getTitlePos.
	 */
	private int titlePos;



	public int getTitlePos() {
		return titlePos;
	}

	/**
	 * mContents, header and lastChoice stay unset here, so a subclass using this constructor must
	 * supply its own view and filter values.
	 */
	public FilterBarAdapter(Context mContext, String name,int pos) {
		this.mContext = mContext;
		this.name = name;
		this.titlePos = pos;
		onItemSelectedListeners = new ArrayList<OnItemSelectedListener>();
	}

	public FilterBarAdapter(Context mContext, String name, String header,
			String headerValue, int nameArr, int valueArr,int pos) {
		this.mContext = mContext;
		this.name = name;
		mContents = FilterItem.buildItems(mContext, nameArr, valueArr);
		// When no header is given, the first item becomes the default choice, checked and stored
		// as lastChoice. With a given header, lastChoice stays null until the user picks an item.
		if (CommonUtils.isBlank(header) && mContents.size() > 0) {
			FilterItem item = mContents.get(0);
			this.header = item.getName();
			this.headerValue = item.getId();
			item.setChecked(true);
			lastChoice = item;
		} else {
			this.header = header;
			this.headerValue = headerValue;
		}
		onItemSelectedListeners = new ArrayList<OnItemSelectedListener>();
		this.titlePos = pos;
	}

	public void initPopView() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.list_pop, null);
		this.popView = v;
		// The context is cast to Activity, so it must be one.
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) popView.getLayoutParams();
		// A view inflated with a null parent has no layout params, so full-size params are
		// created, or the existing ones are widened to match the parent.
		if (lparams == null) {
			lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			lparams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lparams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		popView.setLayoutParams(lparams);

		ListView mList = (ListView) popView.findViewById(R.id.content_list);
		listAdapter = new ItemAdapter(mContext, R.layout.list_item_filter, R.id.text,
				mContents);
		mList.setAdapter(listAdapter);
		mList.setOnItemClickListener(onChooseItem(listAdapter));
		popView.findViewById(R.id.mask).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onMaskClickedListener != null) {
							onMaskClickedListener.onMaskClicked();
						}
					}

				});

	}
	
	
	protected AdapterView.OnItemClickListener onChooseItem(
			ArrayAdapter listAdapter) {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FilterItem item = (FilterItem) listAdapter.getItem(position);
				// Tapping the item that is already chosen does nothing. Any other item becomes the
				// choice, and listeners hear about it only after the header fields and check marks
				// are updated.
				if (!item.equals(lastChoice)) {
					lastChoice = item;
					header = item.getName();
					headerValue = item.getId();
					// Exactly one item stays checked. For example, if A is checked and B is
					// tapped, B is set checked and A is cleared, and the list redraws.
					for (FilterItem each : mContents) {
						if (item.equals(each)) {
							each.setChecked(true);
							continue;
						}
						if (each.isChecked()) {
							each.setChecked(false);
						}
					}
					listAdapter.notifyDataSetChanged();
					for (OnItemSelectedListener listener : onItemSelectedListeners) {
						listener.onSelect(item);
					}
				}
			}

		};
	}

	public interface OnItemSelectedListener {

		public void onSelect(FilterItem item);

	}

	public interface OnMaskClickedListener {

		public void onMaskClicked();

	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void addOnItemSelectedListener(
			OnItemSelectedListener onItemSelectedListener) {
		if (onItemSelectedListener != null) {
			onItemSelectedListeners.add(onItemSelectedListener);
		}
	}

	public List<OnItemSelectedListener> getOnItemSelectedListeners() {
		return onItemSelectedListeners;
	}

	public OnMaskClickedListener getOnMaskClickedListener() {
		return onMaskClickedListener;
	}

	public void setOnMaskClickedListener(
			OnMaskClickedListener onMaskClickedListener) {
		this.onMaskClickedListener = onMaskClickedListener;
	}

	public void setPopView(View v) {
		this.popView = v;
	}

	public View getPopView() {
		return popView;
	}

	protected class ItemAdapter extends ArrayAdapter<FilterItem> {

		public ItemAdapter(Context context, int resource,
				int textViewResourceId, List<FilterItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return updateView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return updateView(position, convertView, parent);
		}

		/**
		 * getView and getDropDownView both build the row through ArrayAdapter's drop-down path,
		 * which uses the row layout passed to the constructor unless a separate drop-down resource
		 * is set.
		 */
		private View updateView(int position, View convertView, ViewGroup parent) {
			View mView = super.getDropDownView(position, convertView, parent);
			FilterItem item = getItem(position);
			TextView mTextView = (TextView) mView.findViewById(R.id.text);
			mTextView.setText(item.getName());
			View checked = mView.findViewById(R.id.checked);
			// Recycled rows may still show an old check, so an unchecked row is reset to the
			// default color and hidden mark only if its mark is visible. A freshly inflated row
			// keeps its layout defaults.
			if (item.isChecked()) {
				mTextView.setTextColor(mContext.getResources().getColor(
						R.color.blue));
				checked.setVisibility(View.VISIBLE);
			} else if (checked.getVisibility() == View.VISIBLE) {
				mTextView.setTextColor(mContext.getResources().getColor(
						R.color.default_font_color));
				checked.setVisibility(View.GONE);
			}
			return mView;
		}

	}

	public String getHeaderValue() {
		return headerValue;
	}

	public void setHeaderValue(String headerValue) {
		this.headerValue = headerValue;
	}

	/**
	 * Returns a one-entry map of the adapter's name to the chosen item's id. It requires
	 * lastChoice, which is set by the constructor's default or by a pick in the list.
	 */
	public Map<String, String> getFilterValue() {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put(name, lastChoice.getId());
		return ret;
	}

	public boolean hasCriterial() {
		return false;
	}
}
