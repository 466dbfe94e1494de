/*
 * Feeds a RecyclerView of news rows held in one JSONArray, with view holders made by
 * RecycleViewHolderFactory. A page counter starts at 1 and advances after each non-empty batch
 * that addData appends, so getPageNo gives the next page number. resetAndGetPageNo sets the
 * counter back to 1 without touching the rows.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 新闻和新闻公告的loading适配器
 */
public class NewsItemAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {
    private JSONArray data;
    private AtomicInteger pageNo;

    public NewsItemAdapter() {
        data = new JSONArray();
        pageNo = new AtomicInteger(1);
    }

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        int actualSize = data.length();
        // One extra slot, for the footer, is counted once the row count reaches MAX_ITEM_PER_PAGE.
        // For a limit of 10, 10 rows give 11 items and 9 rows give 9.
        if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE) {
            actualSize += 1;
        }
        return actualSize;
    }

    public void resetAndGetPageNo() {
        pageNo.set(1);
    }

    public int getPageNo() {
        return pageNo.get();
    }

    public void addData(JSONArray newData) throws JSONException {
        // An empty batch leaves both the rows and the page counter unchanged.
        if (newData.length() != 0) {
            for (int i = 0; i < newData.length(); ++i) {
                data.put(newData.get(i));
            }
            pageNo.incrementAndGet();
        }
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        if (!RecycleViewHolderFactory.isFooterView(true, position, data)) {
            // The footer slot has no row to bind; optJSONObject yields null for any entry that is
            // not an object.
            holder.updateData(data.optJSONObject(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // true is always passed as hasMore, so a footer is placed whenever the factory finds one
        // for this position and data.
        return data.length() == 0 ? RecycleViewHolderFactory.EMPTY_BACKGROUND_VIEWHOLDER : (RecycleViewHolderFactory.isFooterView(true, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.NEWS_ITEM_VIEWHOLDER);
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        // This replaces the array reference, so later addData calls append into the array passed
        // here.
        this.data = data;
    }
}
