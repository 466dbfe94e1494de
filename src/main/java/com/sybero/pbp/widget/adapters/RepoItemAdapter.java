/*
 * Feeds a RecyclerView of repo rows from a JSONArray and builds holders through
 * RecycleViewHolderFactory. Paging works as in the news adapter: addData appends a non-empty batch
 * and advances the counter that getPageNo reports. No empty-state type is used, so with no rows
 * the count is 0.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class RepoItemAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {
    public static final String TAG = LogUtils.makeLogTag(DealRecordAdapter.class);

    private JSONArray data;

    private AtomicInteger pageNo;

    public RepoItemAdapter() {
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
        // For a limit of 10, 10 rows give 11 items, the last one being the footer slot.
        if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE) {
            actualSize += 1;
        }
        return actualSize;
    }

    @Override
    public void onBindViewHolder(RecycleViewHolderFactory.AbstractRecyleViewHolder holder, int position) {
        if (!RecycleViewHolderFactory.isFooterView(true, position, data)) {
            holder.updateData(data.optJSONObject(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is no empty-background branch here; a position is either the footer or a repo row.
        return (RecycleViewHolderFactory.isFooterView(true, position, data) ? RecycleViewHolderFactory.FOOTER_VIEWHOLDER : RecycleViewHolderFactory.REPO_ITEM_VIEWHOLDER);
    }

    /**
     * Returns the live array, so changes made through it reach the list once it is notified.
     */
    public JSONArray getData() {
        return data;
    }

    /**
     * Only the counter resets; the rows stay until setData replaces them.
     */
    public void resetAndGetPageNo() {
        pageNo.set(1);
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public int getPageNo() {
        return pageNo.get();
    }

    public void addData(JSONArray newData) throws JSONException {
        // An empty batch neither appends rows nor advances the page.
        if (newData.length() != 0) {
            for (int i = 0; i < newData.length(); ++i) {
                data.put(newData.get(i));
            }
            pageNo.incrementAndGet();
        }
    }
}
