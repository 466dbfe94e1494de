/*
 * Pages deal records into a RecyclerView. addData appends a page and advances pageNo, and a footer
 * row is added while hasMore is set and the list holds at least one full page. At most one row is
 * expanded at a time: holders report through onExpand, and each bind writes the flag into the
 * row's "expand" key. resetAndGetPageNo returns to page 1 and collapses any expanded view on
 * screen.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealRecordAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> implements RecycleViewHolderFactory.DealRecordViewHolder.OnExpandListener{
	public static final String TAG = LogUtils.makeLogTag(DealRecordAdapter.class);
	
	private int expandItemPosition = -1;
	private JSONArray data = new JSONArray();

	// indicates whether has more data when scrolling down
	private boolean hasMore = true;
	
	private AtomicInteger pageNo = new AtomicInteger(1);
	@Override
	public int getItemCount() {
		int actualSize = data.length();
		// Fewer than a full page means nothing more to load. For example, with a page size of 10,
		// 7 items give 7 rows, and 20 items with hasMore give 21 rows, the last being the footer.
		if(actualSize < RecycleViewHolderFactory.MAX_ITEM_PER_PAGE || !hasMore){
			return actualSize;
		}else{
			return actualSize + 1;
		}
	}

	@Override
	public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
	}
	
	/**
	 * hasMore is set from whether data holds anything at the time of the call.
	 */
	public void resetAndGetPageNo(RecyclerView mRecyclerView){
		
		
		pageNo.set(1);
		
		if(data.length() > 0){
			hasMore = true;
		}else{
			hasMore = false;
		}
		
		expandItemPosition = -1;
		
		if(mRecyclerView != null){
			// close the expanded item view
			View view = mRecyclerView.findViewWithTag("expand");
			
			if(view != null){
				view.setTag(null);
				view.setVisibility(View.GONE);
				RecycleViewHolderFactory.DealRecordViewHolder.toggleDealRecordExpand((ViewGroup) view.getParent(), false);
			}
			
		}
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public int getPageNo() {
		return pageNo.get();
	}
	
	/**
	 * An empty page leaves pageNo unchanged; after a reset, the first non-empty page moves it from
	 * 1 to 2.
	 */
	public void addData(JSONArray newData) throws JSONException{
		if(newData.length() != 0){
			for(int i = 0 ; i < newData.length(); i++){
				data.put(newData.get(i));
			}
			pageNo.incrementAndGet();
		}
	}
	
	@Override
	public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
		
		if(!RecycleViewHolderFactory.isFooterView(hasMore, position, data)){
			JSONObject o = data.optJSONObject(position);
			
			if(o != null){
				try {
					// Stores the flag in the shared JSON object so the holder can render the row
					// expanded or collapsed.
					o.put("expand", position == expandItemPosition);
				} catch (JSONException e) {
					LogUtils.LOGE(TAG, "", e);
				}
			}
			
			holder.updateData(data.optJSONObject(position), position);
			// The cast relies on getItemViewType giving every non-footer row the deal record type.
			RecycleViewHolderFactory.DealRecordViewHolder mHolder = (RecycleViewHolderFactory.DealRecordViewHolder) holder;
			mHolder.setOnExpandListener(this);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// 0: footer view, 2: deal record item
		return RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.DEAL_RECORD_VIEWHOLDER;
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
		// Collapsing the expanded row clears the position; any other call marks the given row. For
		// example, with row 3 expanded, onExpand(5, false) sets 5.
		if(expandItemPosition == position && !expand){
			expandItemPosition = -1;
		}else{
			expandItemPosition = position;
		}
	}
}
