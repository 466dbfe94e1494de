/*
 * Swaps the options of this filter bar when an item is picked elsewhere. If the picked name
 * matches the first online string resource, the list is loaded from one pair of resource arrays;
 * if it matches the second, from another pair; any other name leaves the list untouched. After a
 * swap, the first new item becomes the checked header and the last choice. The list view is then
 * redrawn, and OnListener.OnFresh tells the owner to refresh.
 */
package com.sybero.pbp.widget.adapters;

import android.content.Context;

import com.sybero.pbp.R;
import com.sybero.pbp.widget.model.FilterItem;

import java.util.List;

public class CapitalFilterSecondAdapter extends FilterBarAdapter implements FilterBarAdapter.OnItemSelectedListener {
	private Context mContext;

	private OnListener onListener;


	public CapitalFilterSecondAdapter(Context context, String defText, String header, String headerValue, int listNameId, int listValuesId, int activityId, OnListener onListener) {
		super(context, defText, header, headerValue, listNameId, listValuesId, activityId);
		mContext = context;
		this.onListener = onListener;

	}

	@Override
	public void onSelect(FilterItem item) {
		String itemName = item.getName();
		if(itemName.equals(mContext.getResources().getString(R.string.value_online_o1))){
			mContents.clear();
			List<FilterItem> data = FilterItem.buildItems(mContext,
					R.array.value_online_type, R.array.value_online_type_data);
			for (int i = 0; i < data.size(); i++) {
				mContents.add(data.get(i));
			}
			// At least one built item is needed, since data.get(0) and the first entry of the new
			// contents become the header and lastChoice.
			FilterItem firstItem = mContents.get(0);
			header = firstItem.getName();
			headerValue = firstItem.getId();
			firstItem.setChecked(true);
			listAdapter.notifyDataSetChanged();
			onListener.OnFresh();
			lastChoice = data.get(0);
		} else if(itemName.equals(mContext.getResources().getString(R.string.value_online_o2))){
			mContents.clear();
			List<FilterItem> data = FilterItem.buildItems(mContext,
					R.array.value_outline_type, R.array.value_outline_type_data);
			for (int i = 0; i < data.size(); i++) {
				mContents.add(data.get(i));
			}
			FilterItem firstItem = mContents.get(0);
			header = firstItem.getName();
			headerValue = firstItem.getId();
			firstItem.setChecked(true);
			listAdapter.notifyDataSetChanged();
			onListener.OnFresh();
			lastChoice = data.get(0);
		}
	}

	public interface  OnListener {
		public void OnFresh();
	}
}
