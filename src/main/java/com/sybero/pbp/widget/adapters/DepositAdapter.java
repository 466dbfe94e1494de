/*
 * Pages deposit records into a RecyclerView the same way as the deal record list: addData appends
 * a page and advances pageNo, and a footer row follows once a full page is present and hasMore is
 * set. When data is empty, one row of the empty-background type is shown instead.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class DepositAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder>{
	
	private JSONArray data = new JSONArray();

	// indicates whether has more data when scrolling down
	private boolean hasMore = true;
	
	private AtomicInteger pageNo = new AtomicInteger(1);
	
	@Override
	public int getItemCount() {
		int actualSize = data.length();
		// An empty list still reports one row, which getItemViewType turns into the empty
		// background.
		if(actualSize == 0){
			return 1;
		}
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
	 * hasMore becomes false when nothing is loaded, so no footer appears until setHasMore changes
	 * it.
	 */
	public void resetAndGetPageNo(){
		pageNo.set(1);
		if(data.length() > 0){
			hasMore = true;
		}else{
			hasMore = false;
		}
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public int getPageNo() {
		return pageNo.get();
	}
	
	public void addData(JSONArray newData) throws JSONException{
		
		// An empty page leaves pageNo where it was.
		if(newData.length() != 0){
			for(int i = 0 ; i < newData.length(); i++){
				data.put(newData.get(i));
			}
			pageNo.incrementAndGet();
		}
	}
	
	@Override
	public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
		// Footer rows are left unbound; only record rows receive their JSON object.
		if(!RecycleViewHolderFactory.isFooterView(hasMore, position, data)){
			holder.updateData(data.optJSONObject(position), position);
		}
		
	}
	
	@Override
	public int getItemViewType(int position) {
		// 8: empty view, 0: footer view, 19: deposit item
		if(data.length() == 0){
			return RecycleViewHolderFactory.EMPTY_BACKGROUND_VIEWHOLDER;
		}else{
			return RecycleViewHolderFactory.isFooterView(hasMore, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.DEPOSIT_RECORD_VIEWHOLDER;
		}
	}

	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		this.data = data;
	}

}
