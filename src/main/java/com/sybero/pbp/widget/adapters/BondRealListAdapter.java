/*
 * Feeds a RecyclerView from a JSONArray of bond rows, all bound through the single view type that
 * RecycleViewHolderFactory creates. addData appends a page and advances pageNo. onExpand records
 * which row is expanded, and getExpandItemPosition reports it.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class BondRealListAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> implements RecycleViewHolderFactory.DealRecordViewHolder.OnExpandListener {
    public static final String TAG = LogUtils.makeLogTag(DealRecordAdapter.class);

    public int getExpandItemPosition() {
        return expandItemPosition;
    }

    /**
     * -1 means that no row is expanded.
     */
    private int expandItemPosition = -1;
    private JSONArray data = new JSONArray();

    private boolean hasMore = true;


    /**
     * Starts at 1 and advances only when addData receives a non-empty page, so after pages 1 and 2
     * are added it reads 3.
     */
    private AtomicInteger pageNo = new AtomicInteger(1);

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {

        return data.length();
    }

    public int getPageNo() {
        return pageNo.get();
    }

    public void addData(JSONArray newData) throws JSONException {
        if (newData.length() == 0) {
            return;
        }
        for (int i = 0; i < newData.length(); i++) {
            data.put(newData.get(i));
        }
        pageNo.incrementAndGet();
    }


    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        holder.updateData(data.optJSONObject(position), position);

    }

    @Override
    public int getItemViewType(int position) {
        return RecycleViewHolderFactory.BOND_REAL_LIST_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    /**
     * Replaces the array reference, and later addData calls append to the array passed here.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public void onExpand(int position, boolean expand) {
        // Collapsing the expanded row clears the mark. Any other call, including a collapse of a
        // different row, marks the given position. No redraw is triggered here.
        if (expandItemPosition == position && !expand) {
            expandItemPosition = -1;
        } else {
            expandItemPosition = position;
        }
    }
}
