/*
 * Feeds a RecyclerView with capital records held in one JSONArray. Each loaded page is appended
 * through addData, and one extra footer row is counted while more pages may follow. Only one row
 * is expanded at a time: its position is kept in expandItemPosition and written into each bound
 * record under "expand". The holder's expand callback changes that position and redraws the whole
 * list. Page numbering starts at 1, goes to 0 on reset, and rises only when a non-empty page
 * arrives.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;
import com.sybero.pbp.widget.RecycleViewHolderFactory.AbstractRecyleViewHolder;
import com.sybero.pbp.widget.RecycleViewHolderFactory.CapitalListViewHolder;
import com.sybero.pbp.widget.RecycleViewHolderFactory.DealRecordViewHolder;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapitalRecordAdapter extends RecyclerView.Adapter<AbstractRecyleViewHolder> implements
		DealRecordViewHolder.OnExpandListener {
	public static final String TAG = LogUtils.makeLogTag(DealRecordAdapter.class);
	/**
	 * -1 means no row is expanded.
	 */
	private int expandItemPosition = -1;
	private JSONArray data = new JSONArray();
	private boolean hasMore = true;
	private AtomicInteger pageNo = new AtomicInteger(1);

	@Override
	public AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
	}

	@Override
	public int getItemCount() {
		int actualSize = data.length();
		// The footer row is counted only once the data holds at least one full page and hasMore is
		// true; a shorter list shows no footer.
		if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE && hasMore) {
			actualSize += 1;
		}
		return actualSize;
	}

	public void resetAndGetPageNo(RecyclerView mRecyclerView) {
		// Sets the page to 0 but keeps the data; hasMore stays true only if rows already exist.
		pageNo.set(0);
		hasMore = data.length() > 0;
		expandItemPosition = -1;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public int getPageNo() {
		return pageNo.get();
	}

	public void addData(JSONArray newData) throws JSONException {
		// An empty page leaves both the data and the page number unchanged.
		if (newData.length() != 0) {
			for (int i = 0; i < newData.length(); i++) {
				data.put(newData.get(i));
			}
			pageNo.incrementAndGet();
		}
	}

	@Override
	public void onBindViewHolder(AbstractRecyleViewHolder holder, final int position) {
		if (!RecycleViewHolderFactory.isFooterView(hasMore, position, data)) {
			JSONObject o = data.optJSONObject(position);
			if (o != null) {
				try {
					// Every bound record gets the current expand position, overwriting the value
					// written on its previous bind.
					o.put("expand", expandItemPosition);
				} catch (JSONException e) {
					LogUtils.LOGE(TAG, "", e);
				}
			}
			holder.updateData(o, position);
			// Every non-footer holder is cast to CapitalListViewHolder, matching the
			// CAPITAL_LIST_VIEWHOLDER type that getItemViewType returns for those rows.
			RecycleViewHolderFactory.CapitalListViewHolder mHolder = (CapitalListViewHolder) holder;
			mHolder.setOnExpandListener(new CapitalListViewHolder.OnExpandListener() {
				@Override
				public void onChangeShow(int position) {
					// Tapping the expanded row collapses it, and tapping any other row moves the
					// expansion there; the full redraw rebinds every row so each record gets the
					// new "expand" value.
					if (expandItemPosition == position) {
						expandItemPosition = -1;
					} else {
						expandItemPosition = position;
					}
					notifyDataSetChanged();
				}
			});
		}
	}
	@Override
	public int getItemViewType(int position) {
		return RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.CAPITAL_LIST_VIEWHOLDER;
	}

	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		this.data = data;
	}
	public int getExpandItemPosition() {
		return expandItemPosition;
	}

	@Override
	public void onExpand(int position, boolean expand) {

		// Collapses only when the same row reports expand as false; any other call expands the
		// given position. No redraw is triggered here.
		if (expandItemPosition == position && !expand) {
			expandItemPosition = -1;
		} else {
			expandItemPosition = position;
		}

	}
}
