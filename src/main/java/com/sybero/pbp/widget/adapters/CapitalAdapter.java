/*
 * Lists capital records from a JSONArray in a RecyclerView that has an empty-state row and a
 * load-more footer. getItemCount and getItemViewType agree on the extra rows. With no data there
 * is one empty-background row, and with at least MAX_ITEM_PER_PAGE rows while hasMore is set there
 * is one footer after the data. addData, setHasMore and resetAndGetPageNo drive that state.
 */
package com.sybero.pbp.widget.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybero.pbp.widget.RecycleViewHolderFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class CapitalAdapter extends RecyclerView.Adapter<RecycleViewHolderFactory.AbstractRecyleViewHolder> {

    private JSONArray data = new JSONArray();
    private boolean hasMore = true;

    private AtomicInteger pageNo = new AtomicInteger(1);

    @Override
    public RecycleViewHolderFactory.AbstractRecyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return RecycleViewHolderFactory.INSTANCE.getViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        // With no rows the count is 1, for the empty row. With MAX_ITEM_PER_PAGE rows and hasMore
        // set, it is one more than the row count. With fewer rows, or with hasMore false, it
        // equals the row count.
        int actualSize = data.length();
        if (actualSize == 0) {
            return 1;
        } else if (actualSize >= RecycleViewHolderFactory.MAX_ITEM_PER_PAGE && hasMore) {
            return actualSize + 1;
        }
        return actualSize;
    }

    public void resetAndGetPageNo() {
        // Restarts at 1, and hasMore becomes false when nothing is loaded.
        pageNo.set(1);
        hasMore = data.length() > 0;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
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
        // The footer row has no JSON object to show, so binding stops here.
        if (RecycleViewHolderFactory.isFooterView(hasMore, position, data)) {
            return;
        }
        holder.updateData(data.optJSONObject(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check runs first, so the single row shown for no data never reaches
        // isFooterView.
        if (data.length() == 0) {
            return RecycleViewHolderFactory.EMPTY_BACKGROUND_VIEWHOLDER;
        }
        if (RecycleViewHolderFactory.isFooterView(hasMore, position, data)) {
            return RecycleViewHolderFactory.FOOTER_VIEWHOLDER;
        }
        return RecycleViewHolderFactory.CAPITAL_RECORD_VIEWHOLDER;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
