/*
 * Base for paged JSON lists whose subclasses supply getItemViewType. It keeps the rows, a page
 * counter starting at 1, and a hasMore flag. hasMore decides whether getItemCount counts a footer
 * slot and is passed to RecycleViewHolderFactory.isFooterView when binding; setHasMore and
 * resetAndGetPageNo change it.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SimpleRefreshAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {

    protected boolean hasMore;
    protected JSONArray data;

    protected AtomicInteger pageNo;

    public SimpleRefreshAdapter() {
        data = new JSONArray();
        hasMore = true;
        pageNo = new AtomicInteger(1);
    }

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        int actualSize = data.length();
        // A footer slot is counted only when the rows reach MAX_ITEM_PER_PAGE and hasMore is true.
        // For a limit of 10, 12 rows give 13 items, or 12 once hasMore is false.
        if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE) {
            actualSize += (hasMore ? 1 : 0);
        }
        return actualSize;
    }

    public void resetAndGetPageNo() {
        pageNo.set(1);
        // hasMore comes from the rows held at call time: on an empty list it turns the footer off
        // until setHasMore(true), while existing rows keep it on.
        hasMore = data.length() > 0;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getPageNo() {
        return pageNo.get();
    }

    public void addData(JSONArray newData) throws JSONException {
        // An empty batch changes nothing, including hasMore.
        if (newData.length() != 0) {
            for (int i = 0; i < newData.length(); ++i) {
                data.put(newData.get(i));
            }
            pageNo.incrementAndGet();
        }
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        // The footer check uses the same hasMore as getItemCount.
        if (!RecycleViewHolderFactory.isFooterView(hasMore, position, data)) {
            holder.updateData(data.optJSONObject(position), position);
        }
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
