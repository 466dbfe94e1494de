/*
 * Base RecyclerView adapter with one row per entry of a JSONArray; holders come from
 * RecycleViewHolderFactory for the view type, and each holder gets its row's object.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;

import org.json.JSONArray;

public abstract class DataRefreshOnlyAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder>{
	public static final String TAG = LogUtils.makeLogTag(DataRefreshOnlyAdapter.class);
	
	protected JSONArray data = new JSONArray();
	
	@Override
	public int getItemCount() {
		return data.length();
	}

	@Override
	public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
		
		// optJSONObject gives null for a missing or non-object entry, and the holder receives that
		// null.
		holder.updateData(data.optJSONObject(position), position);
	}

	public JSONArray getData() {
		return data;
	}

	/**
	 * Replaces the array without notifying; the caller has to refresh the view.
	 */
	public void setData(JSONArray data) {
		this.data = data;
	}
}
